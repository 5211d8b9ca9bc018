/*
 * Trims one conversation to a configured number of newest unlocked messages.
 * deleteOldMessagesByThreadId checks the auto-delete switch and maps an offset thread id back to
 * its store id. deleteMessagesForThread then finds the date of the first message past the limit
 * and deletes every unlocked message dated at or before it. The SMS and MMS subclasses only supply
 * the uri, the selection and the arguments for one thread, and the base class builds the query and
 * the delete around them. Each recycler is a lazily created singleton holding its limit key and
 * its default.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.settings.PreferencesMainActivity;

/**
 * Keeps each conversation within the message limit of the storage settings when auto-delete is
 * on: the oldest unlocked messages beyond the limit are deleted. One recycler for SMS, one for
 * MMS; limits are stored as decimal strings under pref_key_sms/mms_delete_limit. Threads with an
 * offset id live in the app's IP store (IP parameter, offset removed).
 */
public abstract class Recycler {
    private static final String TAG = "Recycler";

    private static final int DEFAULT_SMS_LIMIT = 500;
    private static final int DEFAULT_MMS_LIMIT = 50;

    private static Recycler sSmsRecycler;
    private static Recycler sMmsRecycler;

    /**
     * A string resource id naming the preference, not the key text itself; PrefManager resolves
     * it.
     */
    private final int mLimitKey;
    private final int mDefaultLimit;

    Recycler(int limitKey, int defaultLimit) {
        mLimitKey = limitKey;
        mDefaultLimit = defaultLimit;
    }

    public static synchronized Recycler getSmsRecycler() {
        if (sSmsRecycler == null) {
            sSmsRecycler = new SmsRecycler();
        }
        return sSmsRecycler;
    }

    public static synchronized Recycler getMmsRecycler() {
        if (sMmsRecycler == null) {
            sMmsRecycler = new MmsRecycler();
        }
        return sMmsRecycler;
    }

    public static boolean isAutoDeleteEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PreferencesMainActivity.AUTO_DELETE, false);
    }

    public int getMessageLimit(Context context) {
        String stored = PrefManager.getStringPref(context, mLimitKey, null);
        if (stored != null) {
            try {
                // trim lets " 200 " parse. Text that still fails to parse is logged and the
                // default is used. A negative limit makes moveToPosition fail below, so nothing is
                // deleted.
                return Integer.parseInt(stored.trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad message limit: " + stored);
            }
        }
        return mDefaultLimit;
    }

    public void setMessageLimit(Context context, int limit) {
        PrefManager.setStringPref(context, mLimitKey, Integer.toString(limit));
    }

    public void deleteOldMessagesByThreadId(Context context, long threadId) {
        // Non-positive ids and a disabled setting return before any query.
        if (threadId <= 0 || !isAutoDeleteEnabled(context)) {
            return;
        }
        boolean ip = CommonUtils.isOffsetID(threadId);
        // IP-store threads are queried with the offset removed, and the IP parameter is added to
        // the uri below.
        long storeThreadId = ip ? CommonUtils.revertOffsetID(threadId) : threadId;
        deleteMessagesForThread(context, storeThreadId, ip, getMessageLimit(context));
    }

    /** The messages of one thread of the store (IP or native) and the selection that limits them. */
    protected abstract Uri threadUri(long threadId);

    protected abstract String threadSelection();

    protected abstract String[] threadArgs(long threadId);

    private void deleteMessagesForThread(Context context, long threadId, boolean ip, int keep) {
        Uri uri = threadUri(threadId);
        if (ip) {
            uri = CommonUtils.appendIPParameter(uri);
        }
        String[] args = threadArgs(threadId);
        Cursor cursor = null;
        long newestToDelete;
        // Query and delete exceptions are not caught here and reach the caller.
        try {
            // Sorted newest first, so position keep is the newest message that falls outside the
            // limit.
            cursor = SqliteWrapper.query(context, context.getContentResolver(), uri,
                    new String[]{"date"}, threadSelection(), args, "date DESC");
            // Example: with keep 500 and 503 matching rows, position 500 (the 501st newest) gives
            // the cut-off date and rows 500 to 502 are deleted. With 500 rows or fewer nothing
            // happens. A keep of 0 makes the newest message the cut-off, so every unlocked message
            // is deleted.
            if (cursor == null || cursor.getCount() <= keep || !cursor.moveToPosition(keep)) {
                return;
            }
            newestToDelete = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String[] deleteArgs = new String[args.length + 1];
        System.arraycopy(args, 0, deleteArgs, 0, args.length);
        // The cut-off date goes last, matching the '?' that the delete appends after the thread's
        // own selection.
        deleteArgs[args.length] = Long.toString(newestToDelete);
        int deleted = SqliteWrapper.delete(context, context.getContentResolver(), uri,
                threadSelection() + " AND date<=?", deleteArgs);
        Log.v(TAG, "deleted " + deleted + " old messages of thread " + threadId);
    }

    /**
     * The thread id is already in the conversation uri, so the selection carries only the lock
     * filter and no arguments.
     */
    private static class SmsRecycler extends Recycler {
        SmsRecycler() {
            super(R.string.pref_key_sms_delete_limit, DEFAULT_SMS_LIMIT);
        }

        @Override
        protected Uri threadUri(long threadId) {
            return ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId);
        }

        @Override
        protected String threadSelection() {
            return "locked=0";
        }

        @Override
        protected String[] threadArgs(long threadId) {
            return new String[0];
        }
    }

    /**
     * Queries the whole MMS table and limits it by thread_id in the selection, so its only
     * argument is the thread id.
     */
    private static class MmsRecycler extends Recycler {
        MmsRecycler() {
            super(R.string.pref_key_mms_delete_limit, DEFAULT_MMS_LIMIT);
        }

        @Override
        protected Uri threadUri(long threadId) {
            return Telephony.Mms.CONTENT_URI;
        }

        @Override
        protected String threadSelection() {
            return "thread_id=? AND locked=0";
        }

        @Override
        protected String[] threadArgs(long threadId) {
            return new String[]{Long.toString(threadId)};
        }
    }
}
