/*
 * On each start, a background thread checks the server settings and acts only in enhanced mode. It
 * copies the phone's inbox SMS dated from the stored enhanced-mode start onward into the app's own
 * store, with any leading bracketed tag stripped, and deletes each original once its copy is
 * inserted. Observers and the new-message indicator are refreshed only when at least one message
 * moved. The thread stops its own start id when it ends, whether the transfer worked, was skipped
 * or threw.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.regex.Pattern;

/**
 * Started when the server changes the application mode. In enhanced mode the SMS that reached the
 * phone's own inbox since enhanced mode began are copied into the app's secure store (without the
 * ported-number prefix) and removed from the phone's inbox. Basic mode has nothing to transfer.
 */
public class MsgTransferService extends Service
{
    private static final String TAG = "MsgTransferService";

    /**
     * Messages relayed from a ported number start with the relay's tag in square brackets, for
     * example "[TM] Hello".
     */
    private static final Pattern PORTED_PREFIX = Pattern.compile("^\\s*\\[[^\\]]*\\]\\s*");

    /**
     * The body without a leading ported-number tag; other bodies are returned unchanged.
     */
    public static String getMsgBodyWithoutPortedPrefix(String body)
    {
        if (body == null)
        {
            return null;
        }
        // Only a match at the very start is removed, together with the whitespace around it, so "
        // [TM]  Hi [x]" becomes "Hi [x]". A tag later in the text, or an unclosed "[TM Hi", is
        // kept.
        return PORTED_PREFIX.matcher(body).replaceFirst("");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        // The content provider queries, inserts and deletes run off the main thread, so
        // onStartCommand returns at once.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ServerSettings settings = ServerSettings.getInstance(MsgTransferService.this);
                    if (settings != null && settings.getApplicationMode() == ServerSettings.appMode.ENHANCED)
                    {
                        transferInbox();
                    }
                } catch (RuntimeException e)
                {
                    Log.e(TAG, "transfer failed", e);
                } finally
                {
                    // stopSelf(startId) stops the service only if no later start has arrived, so
                    // overlapping mode changes each finish their own run.
                    stopSelf(startId);
                }
            }
        }, TAG).start();
        // If the process dies, the transfer is not redone until the next mode change starts the
        // service again.
        return START_NOT_STICKY;
    }

    private void transferInbox()
    {
        // The default of 0 means there is no stored start date, so the query "date >= 0" selects
        // every inbox message.
        long since = PrefManager.getLongPref(this, R.string.pref_enhanced_mode_date, 0);
        ContentResolver resolver = getContentResolver();
        // The phone's own inbox (android.provider.Telephony), read and emptied without store mapping.
        Cursor c = SqliteWrapper.queryFixed(this, resolver, android.provider.Telephony.Sms.Inbox.CONTENT_URI,
                new String[] { "_id", "address", "body", "date", "read" }, "date >= ?",
                new String[] { String.valueOf(since) }, "date ASC");
        // A null cursor is treated as nothing to move.
        if (c == null)
        {
            return;
        }
        int moved = 0;
        try
        {
            while (c.moveToNext())
            {
                String address = c.getString(1);
                // Messages without a sender address stay in the phone's inbox.
                if (TextUtils.isEmpty(address))
                {
                    continue;
                }
                // The date and read state are copied as they are, and the body loses its ported
                // prefix. The target URI carries whatever CommonUtils.appendIPParameter adds.
                Uri inserted = Telephony.Sms.addMessageToUri(this, resolver, CommonUtils.appendIPParameter(Telephony.Sms.Inbox.CONTENT_URI),
                        address, getMsgBodyWithoutPortedPrefix(c.getString(2)), null, c.getLong(3), c.getInt(4) != 0,
                        false, -1L);
                // The original is deleted only after its copy was inserted, so a failed insert
                // leaves it in the phone's inbox for the next run.
                if (inserted == null)
                {
                    continue;
                }
                // Column 0 is the original row's _id, so deleting by it from the general SMS URI
                // removes exactly the row that was just copied.
                SqliteWrapper.deleteFixed(this, resolver, android.provider.Telephony.Sms.CONTENT_URI, "_id = ?",
                        new String[] { String.valueOf(c.getLong(0)) });
                moved++;
            }
        } finally
        {
            c.close();
        }
        Log.d(TAG, "transferred " + moved + " messages");
        if (moved > 0)
        {
            CommonUtils.sendObserverEvent(this);
            MessagingNotification.updateNewMessageIndicator(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
