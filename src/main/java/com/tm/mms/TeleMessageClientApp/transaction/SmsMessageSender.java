/*
 * Sends one text to several addresses. SmsManager divides the body once, and then each address
 * that is not empty after separators are stripped gets either a single text send or a multipart
 * send. No sent or delivery intents are passed, so true is returned as soon as the sends are
 * handed over, with no report of their outcome. The token and priority appear only in the log.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;

import java.util.ArrayList;

/**
 * Sends a text as a plain SMS to each recipient through the phone's SMS service, split into parts
 * when it is too long for one. The platform records the sent text in the phone's own store.
 */
public class SmsMessageSender implements MessageSender
{
    private static final String TAG = "SmsMessageSender";

    protected final Context mContext;
    protected final String[] mDests;
    protected final String mMessageText;
    protected final String mDisplayText;
    protected final long mThreadId;
    protected final int mPriority;

    /**
     * @param msgText     the text that is sent
     * @param displayText the text the conversation shows for it (the sent text without additions)
     */
    public SmsMessageSender(Context context, String[] dests, String msgText, String displayText, long threadId,
            int priority)
    {
        mContext = context;
        mDests = dests;
        mMessageText = msgText;
        mDisplayText = displayText;
        mThreadId = threadId;
        mPriority = priority;
    }

    @Override
    public boolean sendMessage(long token) throws MmsException
    {
        // An empty body, or no recipients at all, is refused before anything is sent.
        if (TextUtils.isEmpty(mMessageText) || mDests == null || mDests.length == 0)
        {
            throw new MmsException("Null message body or dest.");
        }
        SmsManager smsManager = SmsManager.getDefault();
        // The text is divided once and reused for every recipient; a text that fits in one SMS
        // gives a single part.
        ArrayList<String> parts = smsManager.divideMessage(mMessageText);
        for (String dest : mDests)
        {
            // Visual separators are removed, so "555-0123" becomes "5550123". An address that
            // reduces to nothing is skipped without stopping the loop.
            String address = PhoneNumberUtils.stripSeparators(dest);
            if (TextUtils.isEmpty(address))
            {
                continue;
            }
            Log.d(TAG, "sending " + parts.size() + " part(s) in thread " + token + ", priority " + mPriority);
            // Multipart is used only when division produced more than one part; otherwise the
            // undivided text is sent.
            if (parts.size() > 1)
            {
                smsManager.sendMultipartTextMessage(address, null, parts, null, null);
            } else
            {
                smsManager.sendTextMessage(address, null, mMessageText, null, null);
            }
        }
        return true;
    }
}
