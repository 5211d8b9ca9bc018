/*
 * Shows, for one sent message, which recipients read it, which only received it and which have
 * neither, built from three queries on the message status table. reload runs the queries, adds
 * three section header rows and hands a merged cursor to the adapter. The adapter reports taps
 * through onClick, which changes a section flag and reloads. sendBroadcastStatusUpdate posts a
 * refresh broadcast, and handleBackgroundEvent answers it with a reload when the message id
 * matches.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.ListView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMMsgStatusContactsMergeCursor;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;

/**
 * Delivery details of one sent IP message (extra "msg_id", the server message id that the status
 * table uses): who read it, who only received it and who it was only sent to. Each section shows
 * at most 50 contacts until its "complete list" row is tapped; the sent section opens on demand.
 * The screen refreshes when TMGetFolderUpdateRequest reports new statuses for the message.
 */
public class MessageStatusDetailsActivity extends ActivityBase implements CursorMsgStatusContactsAdapter.IAdapterListner {

    public static final String EXTRA_MSG_ID = "msg_id";
    private static final String EXTRA_STATUS = "status";
    private static final int SECTION_LIMIT = 50;

    /**
     * -1 when the intent has no msg_id extra.
     */
    private long mMsgId;
    /**
     * The read and delivered sections only ever expand, while the sent section toggles; see
     * onClick.
     */
    private boolean mShowCompleteRead;
    private boolean mShowCompleteDelivered;
    private boolean mShowSentContacts;
    private CursorMsgStatusContactsAdapter mAdapter;

    /**
     * Tells an open details screen that the statuses of msgId changed (status: 3 all read, 2 all
     * received, 0 otherwise).
     */
    public static void sendBroadcastStatusUpdate(Context context, long msgId, int status) {
        Bundle data = new Bundle();
        data.putLong(EXTRA_MSG_ID, msgId);
        data.putInt(EXTRA_STATUS, status);
        Intent intent = new Intent(IActivity.BACKGROUND_EVENT);
        // Limited to this app's package. The receiver here compares only the message id, not the
        // status.
        intent.setPackage(context.getPackageName());
        intent.putExtra(IActivity.EXTRA, IActivity.REFRESH_MSG_STATUS_DETAILS);
        intent.putExtra(IActivity.EXTRA_DATA, data);
        context.sendBroadcast(intent);
    }

    /** Time for today's dates, date and time otherwise; empty for no date. */
    public static String getDisplayDate(Context context, long millis) {
        if (millis <= 0) {
            return "";
        }
        if (DateUtils.isToday(millis)) {
            return DateFormat.getTimeFormat(context).format(millis);
        }
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMsgId = getIntent().getLongExtra(EXTRA_MSG_ID, -1);
        ListView list = new ListView(this);
        list.setDivider(null);
        // Starts with no cursor; reload supplies the first one.
        mAdapter = new CursorMsgStatusContactsAdapter(this, null, 0, this);
        list.setAdapter(mAdapter);
        setContentView(list);
        reload();
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            // Detaches the merged cursor from the list before teardown.
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    private void reload() {
        String id = String.valueOf(mMsgId);
        // The three selections split rows by date: a read date above 0 means read, otherwise a
        // delivered date above 0 means received, otherwise only sent. Read and received rows are
        // newest first; sent rows are ordered by device_value.
        Cursor read = query("msg_id=? AND msg_status_read_date>0", id, "msg_status_read_date DESC");
        Cursor delivered = query("msg_id=? AND msg_status_read_date<=0 AND msg_status_delivered_date>0", id, "msg_status_delivered_date DESC");
        Cursor sent = query("msg_id=? AND msg_status_read_date<=0 AND msg_status_delivered_date<=0", id, "device_value");
        // If any query fails, the ones that succeeded are closed and the list keeps its previous
        // cursor.
        if (read == null || delivered == null || sent == null) {
            closeAll(read, delivered, sent);
            return;
        }
        int total = read.getCount() + delivered.getCount() + sent.getCount();

        MatrixCursor headers = new MatrixCursor(TMMsgStatusContactsMergeCursor.PROJECTION_STATUS_TITLES);
        // Each header carries its section count and the total minus the counts so far. E.g. 10
        // recipients with 4 read, 3 received and 3 sent give read 4 and 6, received 3 and 3, sent
        // 3 and 0.
        headers.addRow(new Object[]{0, getString(R.string.read), read.getCount(), total - read.getCount(),
                TMMsgStatusContactsMergeCursor.READ_TITLE_CURSOR});
        headers.addRow(new Object[]{1, getString(R.string.delivered), delivered.getCount(),
                total - read.getCount() - delivered.getCount(), TMMsgStatusContactsMergeCursor.DELIVERD_TITLE_CURSOR});
        headers.addRow(new Object[]{2, getString(R.string.sent), sent.getCount(), 0,
                TMMsgStatusContactsMergeCursor.SENT_TO_TITLE_CURSOR});

        // Example: 120 readers show 50 rows until the read section's complete-list row is tapped,
        // then all 120.
        int readToShow = mShowCompleteRead ? read.getCount() : Math.min(SECTION_LIMIT, read.getCount());
        int deliveredToShow = mShowCompleteDelivered ? delivered.getCount() : Math.min(SECTION_LIMIT, delivered.getCount());
        // The sent section shows no contacts until its header is tapped.
        int sentToShow = mShowSentContacts ? sent.getCount() : 0;
        // The last argument is the row total: 3 headers plus the shown contacts, e.g. 3 + 50 + 3 +
        // 0 = 56.
        TMMsgStatusContactsMergeCursor merged = TMMsgStatusContactsMergeCursor.joinMsgStatusCursors(read, delivered, sent,
                headers, readToShow, deliveredToShow, sentToShow, 3 + readToShow + deliveredToShow + sentToShow);
        mAdapter.setMergeCursor(merged);
        mAdapter.changeCursor(merged);
    }

    private Cursor query(String selection, String msgId, String order) {
        return getContentResolver().query(TMAppContentProvider.TM_MESSAGE_STATUS_PATH_CONTENT_URI, null,
                selection, new String[]{msgId}, order);
    }

    private static void closeAll(Cursor... cursors) {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The adapter reports taps on a section's "complete list" row or on the sent header. */
    @Override
    public void onClick(int viewType) {
        if (viewType == CursorMsgStatusContactsAdapter.CONTACT_VIEW_TYPE_READ) {
            mShowCompleteRead = true;
        } else if (viewType == CursorMsgStatusContactsAdapter.CONTACT_VIEW_TYPE_DELIVERED) {
            mShowCompleteDelivered = true;
        } else {
            // Any other view type, the sent header included, toggles the sent list open or closed.
            mShowSentContacts = !mShowSentContacts;
        }
        // Requeries rather than reusing the old cursors, so new statuses are picked up as well.
        reload();
    }

    public boolean isShowCompleteListReadClicked() {
        return mShowCompleteRead;
    }

    public boolean isShowCompleteListDeliveredClicked() {
        return mShowCompleteDelivered;
    }

    public boolean isShowSentContacts() {
        return mShowSentContacts;
    }

    @Override
    public boolean registerBackgroundEvent() {
        return true;
    }

    @Override
    public void handleBackgroundEvent(int message, Bundle data) {
        if (message == IActivity.REFRESH_MSG_STATUS_DETAILS
                && (data == null || data.getLong(EXTRA_MSG_ID, mMsgId) == mMsgId)) {
            reload();
        }
    }

    @Override
    public void handleActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.msg_status_details_title);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like back.
        onBackPressed();
        return true;
    }
}
