/*
 * Marks a stored MMS draft ready and queues it for sending. sendMessage writes the thread, size,
 * priority and send time into the message row, moves the row to the outbox, and then starts
 * TransactionService with the outbox URI and TYPE_SEND. The actual send happens later on that
 * service's worker thread, so a return of true only means the message was queued.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pdu.SendReq;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Queues a stored multimedia draft for sending through the phone's MMS service: stamps it with
 * thread, size, priority and date, moves it to the outbox and hands it to TransactionService.
 */
public class MmsMessageSender implements MessageSender
{
    private final Context mContext;
    private final Uri mMessageUri;
    private final long mMessageSize;
    private final int mPriority;

    public MmsMessageSender(Context context, Uri location, long messageSize, int priority)
    {
        mContext = context;
        mMessageUri = location;
        mMessageSize = messageSize;
        mPriority = priority;
    }

    @Override
    public boolean sendMessage(long token) throws MmsException
    {
        if (mMessageUri == null)
        {
            throw new MmsException("No message to send.");
        }
        // Capacity 4 covers the most columns written here. thread_id is put only for a positive
        // token, so a token of 0 or -1 leaves the draft's existing thread untouched.
        ContentValues values = new ContentValues(4);
        if (token > 0)
        {
            values.put("thread_id", token);
        }
        values.put("m_size", mMessageSize);
        // Any positive priority maps to high, and zero or negative maps to normal, so 3 becomes
        // PRIORITY_HIGH.
        values.put("pri", mPriority > 0 ? SendReq.PRIORITY_HIGH : SendReq.PRIORITY_NORMAL);
        // The date column holds seconds, so the milliseconds are divided by 1000.
        values.put("date", System.currentTimeMillis() / 1000);
        SqliteWrapper.update(mContext, mContext.getContentResolver(), mMessageUri, values, null, null);

        // The stamps go to the draft URI before the move, and the service is then given the URI
        // that move returns rather than the draft URI.
        Uri outbox = PduPersister.getPduPersister(mContext).move(mMessageUri, Telephony.Mms.Outbox.CONTENT_URI);
        Intent intent = new Intent(mContext, TransactionService.class);
        intent.putExtra("uri", outbox.toString());
        intent.putExtra("type", TransactionService.TYPE_SEND);
        mContext.startService(intent);
        return true;
    }
}
