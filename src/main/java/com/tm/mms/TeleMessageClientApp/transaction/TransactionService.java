/*
 * Runs each start on one worker thread, so transactions never overlap, and stops that start's id
 * when it finishes. A send loads the request from the outbox row and calls
 * MmsMessageSenderNew.dispatch. A failure to load or dispatch is written to the pending-messages
 * table as a permanent error. The platform's result comes back later to MmsSentReceiver, which
 * deletes the encoded file, then moves a successful message to the sent box or records the failure
 * the same way, and notifies observers.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pdu.SendReq;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carries out native multimedia transactions one at a time, given the message "uri" and the
 * transaction "type": TYPE_SEND sends an outbox message through the platform MMS service;
 * TYPE_RETRIEVE asks for the download of a message that is only announced. Retrieval needs the
 * carrier's WAP message decoder, which this app does not have, so the message is marked as failed
 * to download and the chat stops waiting for it.
 */
public class TransactionService extends Service
{
    private static final String TAG = "TransactionService";

    public static final int TYPE_RETRIEVE = 1;
    public static final int TYPE_SEND = 2;
    /**
     * The action of the broadcast that dispatch builds for MmsSentReceiver; both sides must use
     * this constant.
     */
    public static final String ACTION_MMS_SENT = "com.tm.mms.TeleMessageClientApp.clalit.transaction.MMS_SENT";

    /** "st" value of a message whose download failed for good. */
    private static final int STATUS_PERMANENT_FAILURE = 0x87;
    /**
     * Values that markSendFailed writes into the pending-messages row: the MMS protocol, the
     * send-request message type and the generic permanent error type.
     */
    private static final int PROTO_TYPE_MMS = 1;
    private static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    private static final int ERR_TYPE_GENERIC_PERMANENT = 10;

    /**
     * With a single thread, starts are queued and handled in order, and no two handlers touch the
     * providers at once.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        final String uriString = intent == null ? null : intent.getStringExtra("uri");
        final int type = intent == null ? -1 : intent.getIntExtra("type", -1);
        // A null intent, or one without a uri, stops the service straight away.
        if (TextUtils.isEmpty(uriString))
        {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        mWorker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    handle(type, Uri.parse(uriString));
                } finally
                {
                    // Stopping by start id keeps the service alive while later starts are still
                    // queued.
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handle(int type, Uri uri)
    {
        if (type == TYPE_SEND)
        {
            try
            {
                // RuntimeException is caught as well, so a bad row or a provider error becomes a
                // recorded failure instead of escaping the task.
                SendReq req = PduPersister.getPduPersister(this).load(uri);
                MmsMessageSenderNew.dispatch(this, req, uri);
            } catch (MmsException | RuntimeException e)
            {
                Log.e(TAG, "cannot send " + uri, e);
                markSendFailed(this, uri);
            }
        } else if (type == TYPE_RETRIEVE)
        {
            Log.w(TAG, "retrieving carrier multimedia messages is not supported; " + uri + " marked as failed");
            ContentValues values = new ContentValues(1);
            values.put("st", STATUS_PERMANENT_FAILURE);
            SqliteWrapper.update(this, getContentResolver(), uri, values, null, null);
            // Observers are notified only after the update, so anything that reads the row sees
            // the new status.
            CommonUtils.sendObserverEvent(this);
        } else
        {
            Log.w(TAG, "unknown transaction type " + type + " for " + uri);
        }
    }

    /**
     * Records a permanent send error for the message, which the failed-send notification counts.
     */
    static void markSendFailed(Context context, Uri uri)
    {
        ContentValues values = new ContentValues(6);
        values.put("proto_type", PROTO_TYPE_MMS);
        // msg_id is the URI's row id passed through CommonUtils.revertOffsetID. parseId throws if
        // the URI does not end in a numeric segment.
        values.put("msg_id", CommonUtils.revertOffsetID(ContentUris.parseId(uri)));
        values.put("msg_type", MESSAGE_TYPE_SEND_REQ);
        values.put("err_type", ERR_TYPE_GENERIC_PERMANENT);
        values.put("retry_index", 0);
        values.put("due_time", 0);
        SqliteWrapper.insert(context, context.getContentResolver(), Telephony.MmsSms.PendingMessages.CONTENT_URI, values);
        MessagingNotification.updateSendFailedNotification(context);
    }

    @Override
    public void onDestroy()
    {
        // shutdown lets a queued transaction finish but accepts no new ones.
        mWorker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Told by the platform MMS service how a send ended: the message moves to the sent box, or is
     * recorded as failed. The encoded copy is deleted either way.
     */
    public static class MmsSentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String uriString = intent.getStringExtra("uri");
            String file = intent.getStringExtra("file");
            // The file is deleted before the uri check, so it is removed even when the uri extra
            // is missing.
            if (file != null && !new File(file).delete())
            {
                Log.w(TAG, "cannot delete " + file);
            }
            if (TextUtils.isEmpty(uriString))
            {
                return;
            }
            Uri uri = Uri.parse(uriString);
            // Only RESULT_OK counts as sent; any other code from the platform is recorded as a
            // failure.
            if (getResultCode() == Activity.RESULT_OK)
            {
                try
                {
                    PduPersister.getPduPersister(context).move(uri, Telephony.Mms.Sent.CONTENT_URI);
                } catch (MmsException e)
                {
                    // A failed move is only logged: the message stays in the outbox and no failure
                    // row is written.
                    Log.e(TAG, "cannot move " + uri + " to sent", e);
                }
            } else
            {
                Log.w(TAG, "sending " + uri + " failed with result " + getResultCode());
                markSendFailed(context, uri);
            }
            CommonUtils.sendObserverEvent(context);
        }
    }
}
