/*
 * Lists messages whose locked column is 1, newest first, either across all threads or within one
 * local thread. The user can select messages to delete, copy, forward or star. A CursorAdapter
 * binds each row as a chat bubble built from a MessageItem, and one shared selection list decides
 * which toolbar actions show and how bubbles are highlighted. The list is rebuilt in onResume,
 * after a lock change, and when a DeleteEvent arrives over EventBus, which is registered only
 * between onResume and onPause. With nothing selected, a tap opens that message's conversation and
 * closes this screen; a long press, or any tap while selecting, toggles selection.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ColumnsMap;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DeleteEvent;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ViewStaredMessageActivity extends MessageListActionsActivity {
    private static final String TAG = "ViewStaredMessageActivity";

    /**
     * Intent extra keys read in onCreate; a missing value becomes -1. Only the local thread id
     * decides the query scope in getLockedMessages.
     */
    public static final String THREAD_ID = "tid";
    public static final String LOCAL_THREAD_ID = "ltid";

    private ListView _staredMessageListView;
    private RelativeLayout _noStaredLayout;
    private StaredCursorAdapter _adapter;
    private long _threadId;
    private long _locatThreadId;
    private ProgressDialog _dialog;

    long _clickTime;
    long _pressDuration;
    /**
     * Messages the user has picked. The adapter's click handlers and the menu both use this list,
     * and every reload clears it because the new adapter starts with unselected bubbles.
     */
    List<MessageItem> _selectedMessageItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_stared_message);

        // The toolbar id comes from another package's generated R class, not this package's R.
        mToolbar = (Toolbar) findViewById(com.tm.mms.TeleMessageClientApp.clalit.R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The launching intent must carry extras, because getExtras() is dereferenced directly
        // here.
        _threadId = getIntent().getExtras().getLong(THREAD_ID, -1L);
        _locatThreadId = getIntent().getExtras().getLong(LOCAL_THREAD_ID, -1L);
        _staredMessageListView = (ListView) findViewById(R.id.stared_message_list);
        _noStaredLayout = (RelativeLayout) findViewById(R.id.no_stared);

        _selectedMessageItems = new ArrayList<>();
    }


    @Override
    protected void onResume() {
        super.onResume();
        loadListOfMessages();
        // EventBus is registered only while the screen is in front, so DeleteEvents posted while
        // it is paused are not received. The reload at the top of onResume picks up those changes.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Re-queries locked messages into a new adapter instead of swapping the cursor, so each reload
     * also drops the selection and scrolls back to the top. When the cursor has no rows, the
     * empty-state layout replaces the list, and the menu is rebuilt so selection-only actions hide
     * again.
     */
    public void loadListOfMessages() {
        _adapter = new StaredCursorAdapter(this, getLockedMessages());
        _selectedMessageItems.clear();
        _staredMessageListView.setAdapter(_adapter);
        _staredMessageListView.setSelectionFromTop(0, 0);

        if (_adapter.getCount() > 0) {
            _staredMessageListView.setVisibility(View.VISIBLE);
            _noStaredLayout.setVisibility(View.GONE);
        } else {
            _staredMessageListView.setVisibility(View.GONE);
            _noStaredLayout.setVisibility(View.VISIBLE);
        }

        invalidateOptionsMenu();
        // Resets the bar tint to the unselected look, to match the selection just cleared.
        tintSystemBars(false);
    }

    public void deleteMessage() {
        // The manager gets a copy of the selection, so a later reload that clears
        // _selectedMessageItems does not change the list being deleted.
        DeleteMesseageManager manager = new DeleteMesseageManager(this, new ArrayList<>(_selectedMessageItems));
        manager.startDeleteMessages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.stared_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility follows the selection count. With none selected, all four actions hide. With
        // one, delete and star show, copy shows only for SMS, and forward shows only if
        // FlavorConfig allows it. With two or more, only delete shows.
        if (_selectedMessageItems.size() == 0) {
            menu.findItem(R.id.stared_menu_delete).setVisible(false);
            menu.findItem(R.id.stared_menu_copy).setVisible(false);
            menu.findItem(R.id.stared_menu_forward).setVisible(false);
            menu.findItem(R.id.stared_menu_star_message).setVisible(false);
        }
        else if (_selectedMessageItems.size() == 1) {
            menu.findItem(R.id.stared_menu_delete).setVisible(true);
            menu.findItem(R.id.stared_menu_copy).setVisible(_selectedMessageItems.get(0).isSms());
            menu.findItem(R.id.stared_menu_forward).setVisible(FlavorConfig.instance().isAllowForward());
            menu.findItem(R.id.stared_menu_star_message).setVisible(true);
            tintSystemBars(true);
        }
        else {
            menu.findItem(R.id.stared_menu_delete).setVisible(true);
            menu.findItem(R.id.stared_menu_copy).setVisible(false);
            menu.findItem(R.id.stared_menu_forward).setVisible(false);
            menu.findItem(R.id.stared_menu_star_message).setVisible(false);
            tintSystemBars(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Single-item actions use element 0. The prepared menu offers them only when exactly one
        // message is selected, so the list is not empty here.
        if (id == R.id.stared_menu_star_message) {
            // Calls lockMessage with false for the selected message; afterMessageLocked,
            // overridden below, then rebuilds the list on the UI thread.
            lockMessage(_selectedMessageItems.get(0), false);
        }
        else if (id == R.id.stared_menu_delete) {
            deleteMessage();
        }
        else if (id == R.id.stared_menu_copy) {
            copyTextMessage(_selectedMessageItems.get(0));
        }
        else if (id == R.id.stared_menu_forward) {
            forward(null, _selectedMessageItems.get(0));
            finish();
        }
        else if (id == android.R.id.home) {
            finish();
        }

        // Rebuilds the menu after any item so visibility matches the selection as it stands now.
        invalidateOptionsMenu();

        return super.onOptionsItemSelected(item);
    }

    public Cursor getLockedMessages(){
        Uri uri;
        // Without a local thread id, the query covers the whole threads Uri; with one, that id is
        // appended so only that thread's rows return. _threadId does not affect the choice: for
        // example, _threadId 5 with _locatThreadId -1 still queries all threads.
        if(_threadId==-1 && _locatThreadId==-1){
            uri=  Telephony.Threads.CONTENT_URI;
        }else if(_locatThreadId==-1){
            uri=  Telephony.Threads.CONTENT_URI;
        }else{
            uri =ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI,_locatThreadId);
        }

        // Selects only rows with locked=1, ordered by date from newest to oldest.
        return SqliteWrapper.query(getApplicationContext(), getContentResolver(),
                uri, UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION, "locked=1", null, "date DESC");
    }

    /**
     * Binds each locked-message row into a chat-bubble item view and holds the click and
     * long-click handling that edits the activity's selection. It keeps its own reference to the
     * cursor, which getCount reads directly.
     */
    public class StaredCursorAdapter extends CursorAdapter {
        ColumnsMap mColumnsMap;
        Cursor cursor;

        public StaredCursorAdapter(Context mContext, Cursor c) {
            super(mContext, c, 0);
            // The column map is built once from this cursor and reused for every row, so the
            // projection must stay the same for the adapter's lifetime.
            mColumnsMap = new ColumnsMap(c);
            this.cursor = c;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return inflater.inflate(R.layout.chat_list_stared_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView senderName = (TextView) view.findViewById(R.id.sender_name1);
            LinkifiedTextView messageText = (LinkifiedTextView) view
                    .findViewById(R.id.message_text);
            messageText.setActivity(ViewStaredMessageActivity.this);
            TextView sectionDate = (TextView) view.findViewById(R.id.section_date1);
            // Builds a MessageItem from the current row. If that throws MmsException, msgItem
            // stays null and the null check below skips all binding for this row.
            String msgType = cursor.getString(mColumnsMap.mColumnMsgType);
            MessageItem msgItem = null;
            try {
                msgItem = new MessageItem(context, msgType, cursor, mColumnsMap, null);
            } catch (MmsException e) {
                e.printStackTrace();
            }

            String sentDate = cursor.getString(cursor
                    .getColumnIndexOrThrow("date"));
            if (msgItem != null) {
                String message = msgItem.getmBody(), contactName = msgItem.getmContact();
                messageText.setText(message);
                messageText.setTextColor(Color.BLACK);

                // For group and broadcast messages, the conversation name is appended after a ▶
                // separator, giving "Sender ▶ Group". An empty name leaves just the sender.
                if (msgItem.isGroupMessage() || msgItem.isBroadcastMessage() || msgItem.isBroadcastMultimedia()) {
                    Conversation conv = Conversation.get(ViewStaredMessageActivity.this,msgItem.getThreadId(), false);
                    String groupName = conv.getName();
                    if(!groupName.isEmpty()){
                        contactName = contactName + " " + '\u25B6' + " " + groupName;
                    }
                }

                senderName.setText(contactName);
                Long dateMills = Long.parseLong(sentDate);

                // The header shows "today" or a date, taken from the timestamp after
                // getStandardTimeStamp adjusts it. The time label further down formats the raw
                // value.
                sectionDate.setText(showDate(dateMills, msgItem.isSms()));

                // Only messages the user sent get the blue bubble and a status indicator; received
                // ones get the white bubble. The cast requires every inflated row to be a
                // ChatListItemBase.
                if (msgItem.isSentFromMe()) {
                    view.findViewById(R.id.chat_bubble_layout)
                            .setBackgroundResource(R.drawable.blue_bubble_s);
                    ((ChatListItemBase) view).setStatusIndicator(msgItem);
                }
                else {
                    view.findViewById(R.id.chat_bubble_layout)
                            .setBackgroundResource(R.drawable.white_bubble_s);
                }

                String timeStamp = android.text.format.DateUtils.formatDateTime(context, dateMills, android.text.format.DateUtils.FORMAT_SHOW_TIME);
                TextView sentDateTextView = (TextView) view.findViewById(R.id.sentDateTV);
                sentDateTextView.setText(timeStamp);

                // For MMS rows, audio attachments inflate the audio view and hide the play-media
                // button, and any other type inflates the general MMS view. A NullPointerException
                // during audio inflation is only logged, so one bad row does not break the list.
                if (msgItem.isMms()) {
                    ChatListItemBase chatListItem = (ChatListItemBase) view;
                    chatListItem.setMessageItem(msgItem);
                    // attachment type 3 is audio
                    if (msgItem.mAttachmentType == 3) {
                        try {
                            ((ChatListItemBase) view).inflateAudioView();
                            view.findViewById(R.id.chat_list_item)
                                    .findViewById(R.id.multimedia_play_media)
                                    .setVisibility(View.GONE);
                        } catch (NullPointerException e) {
                            Log.e(TAG, "infalteAudioView: ", e);
                        }
                    }
                    else {
                        chatListItem.inflateMmsView();
                    }
                    // The multimedia view may be missing after inflation, so the click listener is
                    // attached only when it is found. A click hands off to the item's
                    // onclickMultimedia.
                    if(view.findViewById(R.id.chat_list_item)
                            .findViewById(R.id.multimedia_view) != null) {
                        view.findViewById(R.id.chat_list_item)
                                .findViewById(R.id.multimedia_view)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        chatListItem.onclickMultimedia();
                                    }
                                });
                    }
                    // When CommonUtils.isLocationMessage accepts the body, the text view is hidden
                    // so only the attachment view shows.
                    if (CommonUtils.isLocationMessage(msgItem.getmBody())) {
                        messageText.setVisibility(View.GONE);
                    }
                    else {
                        messageText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    ((ChatListItemBase) view).removeMmsView();
                    messageText.setVisibility(View.VISIBLE);
                }

                // msgItem is assigned twice and so cannot be captured by the anonymous listeners;
                // this final copy can.
                MessageItem finalMsgItem = msgItem;

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no selection, a tap opens the conversation at this message and
                        // closes this screen. Once anything is selected, taps toggle selection the
                        // same way a long press does.
                        if(_selectedMessageItems.size() == 0) {

                            Conversation conv = Conversation.get(ViewStaredMessageActivity.this,
                                    finalMsgItem.getThreadId(), false);
                            openThread(conv, finalMsgItem);

                            ViewStaredMessageActivity.this.finish();
                        }
                        else {
                            handleSelectPress(v, finalMsgItem);
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        handleSelectPress(v, finalMsgItem);

                        return true;
                    }
                });

                // Reuses the shared chat item layout, so its clock, avatar, inner section date,
                // unread indicator, label and inner sender name are hidden; this row shows its own
                // sender name and date instead.
                view.findViewById(R.id.chat_list_item)
                        .findViewById(R.id.clock_icon).setVisibility(View.GONE);
                view.findViewById(R.id.chat_list_item)
                        .findViewById(R.id.avatarOuterLayout).setVisibility(View.GONE);
                view.findViewById(R.id.chat_list_item)
                        .findViewById(R.id.section_date).setVisibility(View.GONE);
                view.findViewById(R.id.chat_list_item)
                        .findViewById(R.id.unread_indicator_layout).setVisibility(View.GONE);
                view.findViewById(R.id.chat_list_item)
                        .findViewById(R.id.label_text).setVisibility(View.GONE);
                view.findViewById(R.id.chat_list_item)
                        .findViewById(R.id.sender_name).setVisibility(View.GONE);
            }
        }

        /**
         * Toggles the message in the selection and switches the clicked bubble between its pressed
         * and normal drawables, blue for sent and white for received. Membership depends on
         * MessageItem equality through List.contains. Clearing the last selection resets the bar
         * tint, and the menu is rebuilt every time to match the new count.
         */
        public void handleSelectPress(View v, MessageItem msgItem) {
            if (_selectedMessageItems.contains(msgItem)) {
                _selectedMessageItems.remove(msgItem);
                if (msgItem.isSentFromMe()) {
                    v.findViewById(R.id.chat_bubble_layout)
                            .setBackgroundResource(R.drawable.balloon_blue_s);
                }
                else {
                    v.findViewById(R.id.chat_bubble_layout)
                            .setBackgroundResource(R.drawable.balloon_white_s);
                }
            }
            else {
                _selectedMessageItems.add(msgItem);
                if (msgItem.isSentFromMe()) {
                    v.findViewById(R.id.chat_bubble_layout)
                            .setBackgroundResource(R.drawable.balloon_blue_s_press);
                }
                else {
                    v.findViewById(R.id.chat_bubble_layout)
                            .setBackgroundResource(R.drawable.balloon_white_s_press);
                }
            }

            if (_selectedMessageItems.size() == 0) {
                ViewStaredMessageActivity.this.tintSystemBars(false);
            }
            ViewStaredMessageActivity.this.invalidateOptionsMenu();
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }


        protected void openThread(Conversation conv,MessageItem msgItem) {
            // Opens the conversation positioned at this message, with 208 passed to createIntent
            // as is. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing compose screen forward
            // instead of stacking a new one.
            Intent intent = ComposeMessageActivity.createIntent(ViewStaredMessageActivity.this, conv,msgItem.getMessageId(),208);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Adjusts the raw date with getStandardTimeStamp, then returns the localized "today" string
     * for the current day. Other days this year get a date without the year, and earlier years get
     * a date with the year. For example, a message from last March shows its year, while one from
     * earlier this month does not.
     */
    private String showDate(long dateMills,boolean isSms) {
        Calendar today = Calendar.getInstance();
        Calendar tmpCalendar = Calendar.getInstance();

        long timeStamp = AndroidFlavorUtils.getStandardTimeStamp(dateMills,isSms);

        tmpCalendar.setTimeInMillis(timeStamp);

        if (DateUtils.isSameDay(tmpCalendar, today)) {
            return getString(R.string.today);
        }
        else {
            Calendar tmpCal = Calendar.getInstance();

            tmpCal.setTimeInMillis(timeStamp);
            int sentYear = tmpCal.get(Calendar.YEAR);

            tmpCal.setTimeInMillis(System.currentTimeMillis());
            int currentYear = tmpCal.get(Calendar.YEAR);

            return getDisplayDate(timeStamp, (currentYear == sentYear) ? android.text.format.DateUtils.FORMAT_SHOW_DATE : android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR);
        }
    }

    private String getDisplayDate(long timeInMillis, int flags) {
        return android.text.format.DateUtils.formatDateTime(getBaseContext(), timeInMillis, flags);
    }

    @Override
    public void handleActionBar() throws Exception {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.bookmarked);
        }
        changeBackButtonColor("#000000");
    }

    @Override
    public int getBackgroundId() {
        // Supplies this screen's background drawable through the base class's override.
        return R.drawable.star_messages_background;
    }

    @Override
    public void showFirstDialog(boolean isFromMessageList) {
        // Forwards the first selected message directly instead of showing a dialog, so at least
        // one message must be selected.
        forward(null, _selectedMessageItems.get(0));
    }

    @Override
    protected void afterMessageLocked() {
        // The reload is posted to the UI thread because it replaces the list adapter and rebuilds
        // the menu, which must happen on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadListOfMessages();
            }
        });
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Any failure to start an activity, such as no app being able to open a document, becomes
        // a toast instead of a crash.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            CommonUtils.makeToast(this, null, R.string.cant_open_document);
            e.printStackTrace();
        }
    }

    /**
     * Delivered on the main thread, so the list is rebuilt directly whenever a DeleteEvent is
     * posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeleteEvent event) {
        loadListOfMessages();
    }

}
