/*
 * Deletes messages once their time-to-live has passed. The static entry points act only in
 * ENHANCED mode and enqueue an intent carrying an operation code, which onHandleWork passes to
 * handleOperation. Each message's expiry is stored, in server time, as a row of the
 * message-configuration table. A refresh walks those rows from the earliest, deletes the expired
 * messages and sets one wake-up alarm for the first row still pending; when that alarm fires,
 * AlarmReceiver enqueues another refresh. The static fields keep the scheduled alarm across work
 * items, so inserts and deletes can decide whether to reschedule.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMgObj;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class TTLService extends JobIntentService {

    private static final String TAG = "TTLService";
    public static final String MSG_ID = "MSG_ID";
    public static final String MSG_IDS = "MSG_IDS";
    public static final String THREAD_ID = "THREAD_ID";
    public static final String TTLService_OPERATION = "ttl_operation";

    //ttl_operation data types
    public static final int DELETE_MESSAGE = 1;
    public static final int REFRESH_MESSAGES = 2;
    public static final int INSERT_NEW_MESSAGE = 3;
    public static final int DELETE_ALL_MESSAGES = 4;

    /**
     * Every work item for this service is enqueued under this one job id.
     */
    static final int JOB_ID = 1333;
    /**
     * The alarm set by the last refresh, or null when no alarm is pending; each refresh and
     * cancelPreviosAlarm clear it.
     */
    private static PendingIntent _pendingIntent;
    /**
     * Set to each row a refresh visits, so after an alarm is set it names that alarm's message;
     * DELETE_MESSAGE compares deleted ids against it.
     */
    private static long _messageID;
    /**
     * Expiry, in server time, of the last row a refresh visited; when an alarm is set, this is
     * that alarm's expiry.
     */
    public static long _firstTtd;

    static void  enqueueWork(Context context, Intent work) {
        enqueueWork(context, TTLService.class, JOB_ID, work);
    }

    /**
     * A row is queued only when the configured TTL is positive; with a TTL of 0 or less nothing is
     * enqueued.
     */
    public static void insertNewMessage(Context context, long msgId, long threadId) {
        if (ServerSettings.getInstance(context).getApplicationMode() == ServerSettings.appMode.ENHANCED && ServerSettings.getInstance(context).getTTLMs() > 0) {
            Intent intent = new Intent(context, TTLService.class);
            intent.putExtra(TTLService_OPERATION, INSERT_NEW_MESSAGE);
            intent.putExtra(MSG_ID, msgId);
            intent.putExtra(THREAD_ID, threadId);
            enqueueWork(context, intent);
        }
    }

    public static void startService(Context context) {
        if (ServerSettings.getInstance(context).getApplicationMode() == ServerSettings.appMode.ENHANCED) {
            Intent intent = new Intent(context, TTLService.class);
            intent.putExtra(TTLService_OPERATION, REFRESH_MESSAGES);
            enqueueWork(context, intent);
        }
    }

    public static void deleteMessage(Context context, long [] msgIds) {
        if (ServerSettings.getInstance(context).getApplicationMode() == ServerSettings.appMode.ENHANCED) {
            Intent intent = new Intent(context, TTLService.class);
            intent.putExtra(TTLService_OPERATION, DELETE_MESSAGE);
            intent.putExtra(MSG_IDS, msgIds);
            enqueueWork(context, intent);
        }
    }

    public static void deletAllMessage(Context context) {
        if (ServerSettings.getInstance(context).getApplicationMode() == ServerSettings.appMode.ENHANCED) {
            Intent intent = new Intent(context, TTLService.class);
            intent.putExtra(TTLService_OPERATION, DELETE_ALL_MESSAGES);
            enqueueWork(context, intent);
        }
    }

    public TTLService() {
        super();
    }

    private void handleOperation(int operation, long msgId, long [] msgIds, long threadId) {
        switch (operation) {
            case INSERT_NEW_MESSAGE:
                // The received time comes from the server-based clock; the first call blocks this
                // worker until the time request completes.
                long timeReceived = ServerTimeUtil.get(this).getServerTime();
                long ttl = ServerSettings.getInstance(this).getTTLMs();
                // Example: a server time of 1,000,000 ms and a TTL of 60,000 ms give a ttd_date of
                // 1,060,000.
                long expirationDate = timeReceived + ttl;

                ContentValues values = new ContentValues();
                values.put("message_id", msgId);
                values.put("received_date", timeReceived);
                values.put("ttl", ttl);
                values.put("ttd_date", expirationDate);
                values.put("thread_id", threadId);
                SqliteWrapper.insert(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, values);

                boolean addAlarm = false;
                // An existing alarm is replaced only when this message expires before the one the
                // alarm was set for; when no alarm is pending, a refresh always runs.
                if(_pendingIntent != null) {
                    if(_firstTtd > expirationDate) {
                        cancelPreviosAlarm();
                        addAlarm = true;
                    }
                } else addAlarm = true;

                // Running a refresh, instead of setting an alarm directly, also removes any rows
                // that have already expired.
                if(addAlarm) handleOperation(REFRESH_MESSAGES, 0, null, 0);
                break;

            case REFRESH_MESSAGES:
                Cursor cursor = SqliteWrapper.query(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI,
                        null, null, null, "ttd_date ASC");

                // Both are reset before the walk, so if every row has expired no alarm is recorded
                // as pending.
                _messageID = 0;
                _pendingIntent = null;
                while (cursor != null && cursor.moveToNext()) {
                    _firstTtd = cursor.getLong(cursor.getColumnIndex("ttd_date"));
                    // delta is measured on the server-based clock. Example: a ttd_date of
                    // 1,060,000 at a server time of 1,000,000 gives 60,000 ms.
                    long delta = _firstTtd - ServerTimeUtil.get(this).getServerTime();
                    _messageID = cursor.getInt(cursor.getColumnIndex("message_id"));
                    // An expired row is removed and its message deleted, and the loop then moves
                    // on to the next-earliest row.
                    if (delta <= 0) {
                        String where = "message_id = " + _messageID;
                        SqliteWrapper.delete(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, where, null);
                        handleDeleteMessage(_messageID);
                    } else {
                        // The alarm uses the elapsed-since-boot clock, so changes to the device's
                        // wall clock do not move it.
                        long scheduledTime = SystemClock.elapsedRealtime() + delta;
                        Intent intent = new Intent(this, AlarmReceiver.class);
                        intent.putExtra(TTLService_OPERATION, REFRESH_MESSAGES);
                        // Every refresh builds the same broadcast intent with request code 2, so
                        // the PendingIntent matches any earlier one and set replaces that earlier
                        // alarm.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 2, intent, PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        _pendingIntent = pendingIntent;
                        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduledTime, _pendingIntent);
                        // Rows are sorted by ttd_date ascending, so the first row still in the
                        // future is the earliest and one alarm covers all the rest.
                        break;
                    }
                }
                if (cursor != null) cursor.close();
                break;

            case DELETE_MESSAGE:
                boolean deleteAlarm = false;
                // The rows for each id are removed; the alarm needs moving only when one of these
                // ids is the message it was set for.
                for(Long purgeMsgId: msgIds) {
                    String where = "message_id = " + purgeMsgId;
                    SqliteWrapper.delete(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, where, null);
                    if(_messageID == purgeMsgId) {
                        deleteAlarm = true;
                    }
                }

                if(deleteAlarm) {
                    // Cancelling and then refreshing moves the alarm to the next-earliest
                    // remaining row.
                    cancelPreviosAlarm();
                    handleOperation(REFRESH_MESSAGES, 0, null, 0);
                }
                break;
            case DELETE_ALL_MESSAGES:
                // The alarm is cancelled first, so no alarm is left pending once the table is
                // emptied.
                cancelPreviosAlarm();
                int i = SqliteWrapper.delete(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, null, null);
                Log.e(TAG, "DELETE_ALL_MESSAGES  i = "+ i);
                break;

        }
    }

    /**
     * Receives the alarm and enqueues the refresh: a plain service start does not reach the work
     * of a JobIntentService.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // startService enqueues the refresh only in ENHANCED mode, so an alarm that fires in
            // any other mode does nothing.
            startService(context);
        }
    }

    /**
     * Clearing _pendingIntent makes the next insert treat the schedule as empty and run a refresh.
     */
    private void cancelPreviosAlarm() {
        if(_pendingIntent != null) {
            AlarmManager mag = (AlarmManager) getSystemService(ALARM_SERVICE);
            mag.cancel(_pendingIntent);
            _pendingIntent = null;
        }
    }

    /**
     * Deletes the expired SMS on the main thread. If the SMS's thread holds a split message that
     * contains it, every part's SMS row, configuration row and priority entry are removed.
     * Otherwise only this message's SMS row and priority entry are removed. The new-message
     * indicator is updated in either case.
     */
    private void handleDeleteMessage(long messageId)
    {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "handleDeleteMessage messageId = "+ messageId);
                boolean isDeleted = false;
                int i = -1;
                Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
                String[] proj = new String[]{"thread_id"};
                Cursor cursor = SqliteWrapper.query(TTLService.this, TTLService.this.getContentResolver(), uri,
                        proj, null, null, null);
                // If the SMS row no longer exists, the cursor is empty and the single-message path
                // below still runs.
                if(cursor != null && cursor.moveToNext()) {
                    long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                    SplitMgObj splitMgObj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(threadId, messageId, TTLService.this);
                    if(splitMgObj != null) {
                        isDeleted = true;
                        for (long msgid : splitMgObj.getMessagesIds()) {
                            String where = "message_id = " + msgid;
                            uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgid);
                            i = SqliteWrapper.delete(TTLService.this, TTLService.this.getContentResolver(), uri, null, null);
                            Log.e(TAG, "handleDeleteMessage splitMsgObj delete sms  i = " + i + "messageId = " + messageId);
                            SqliteWrapper.delete(TTLService.this, TTLService.this.getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, where, null);
                            PriorityStorage.deletePriorityByMsgId(msgid, TTLService.this);
                        }
                    }
                }
                if(cursor != null) cursor.close();
                // Here uri still points at this message, because it is reassigned only inside the
                // split-message loop.
                if(!isDeleted) {
                    i = SqliteWrapper.delete(TTLService.this, TTLService.this.getContentResolver(), uri, null, null);
                    Log.e(TAG, "handleDeleteMessage delete sms  i = " + i + "messageId = " + messageId);
                    PriorityStorage.deletePriorityByMsgId(messageId, TTLService.this);
                }

                MessagingNotification.updateNewMessageIndicator(TTLService.this);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Missing extras default to 0, and MSG_IDS is null unless a delete request supplied it.
        long msgID = intent.getLongExtra(MSG_ID, 0);
        long threadId = intent.getLongExtra(THREAD_ID, 0);
        handleOperation(intent.getIntExtra(TTLService_OPERATION, 0), msgID, intent.getLongArrayExtra(MSG_IDS), threadId);
    }
}
