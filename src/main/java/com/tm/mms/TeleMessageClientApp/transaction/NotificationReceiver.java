/*
 * Dispatches notification button broadcasts. A reply reads the typed text from RemoteInput under
 * "key_text_reply" and enqueues a send through NotificationIntentSender. A read enqueues
 * mark-as-read for the thread. Every other action, including the call actions defined here, is
 * passed to WebRtcHelper together with those action names so it can match them.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

public class NotificationReceiver extends BroadcastReceiver
{
    public static final String read = "com.tm.mms.TeleMessageClientApp.webRtc.util.read";
    public static final String reply = "com.tm.mms.TeleMessageClientApp.webRtc.util.reply";
    public static final String answerAction = "com.tm.mms.TeleMessageClientApp.webRtc.util.answerAction";
    public static final String hangupAction = "com.tm.mms.TeleMessageClientApp.webRtc.util.hangupAction";
    public static final String speakerAction = "com.tm.mms.TeleMessageClientApp.webRtc.util.speakerAction";
    public static final String muteAction = "com.tm.mms.TeleMessageClientApp.webRtc.util.muteAction";
    public static final String callAgain = "com.tm.mms.TeleMessageClientApp.webRtc.util.callAgain";
    public static final String rejectAction = "com.tm.mms.TeleMessageClientApp.webRtc.util.rejectAction";

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if (reply.equals(action))
        {
            final Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput != null)
            {
                final String text = remoteInput.getCharSequence("key_text_reply").toString();
                final long threadId = intent.getLongExtra("id", 0);
                // A missing id (read as 0) or an empty text drops the reply without enqueuing
                // anything.
                if (threadId > 0 && !TextUtils.isEmpty(text))
                {
                    NotificationIntentSender.startEventService(context, text, threadId);
                }
            }
        } else if (read.equalsIgnoreCase(action))
        {
            final long threadId = intent.getLongExtra("id", 0);
            if (threadId > 0)
            {
                NotificationIntentSender.startReadService(context, threadId);
            }
        } else
        {
            // A null action also ends up here, as neither comparison above matches it.
            WebRtcHelper.checkWebRtcAction(context, action, answerAction, hangupAction, speakerAction, muteAction, callAgain, rejectAction, intent);
        }
    }
}
