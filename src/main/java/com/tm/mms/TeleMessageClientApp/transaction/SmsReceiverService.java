/*
 * Handles the SMS and cell-broadcast intents from SmsReceiver as queued work. Each intent is
 * decoded into SmsMessage parts. Before sign-in is active, a regular SMS goes only to the
 * no-default-app state's PIN check, and broadcasts are dropped. After sign-in, the current
 * messaging state returns the stored message's id string. A split-message search then starts, or,
 * for a broadcast, the CMAS data decoded from the intent is attached to that message id.
 * SmsReceiver.finishStartingService runs in finally for every intent, whatever its outcome.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASDataStorage;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASObject;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.messagingstate.IMessagingState;
import com.tm.mms.TeleMessageClientApp.messagingstate.NoDefaultMessagingState;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Handles the SMS and cell-broadcast intents SmsReceiver passes on. Before sign-in an SMS is only
 * checked for the sign-up PIN. After sign-in the messaging state finds the stored message, split
 * messages are looked for, and CMAS alert data is kept for the stored broadcast message.
 */
public class SmsReceiverService extends JobIntentService
{
    private static final String TAG = "SmsReceiverService";
    private static final int JOB_ID = 1908;

    public static void scheduleJob(Context context, Intent intent)
    {
        enqueueWork(context, SmsReceiverService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        try
        {
            String action = intent.getAction();
            if (action == null)
            {
                return;
            }
            // The received and the deliver actions are handled in the same way.
            if (action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION) || action.equals(Telephony.Sms.Intents.SMS_DELIVER_ACTION))
            {
                handleSmsReceived(intent, false);
            } else if (action.contains("CB_RECEIVED"))
            {
                handleSmsReceived(intent, true);
            } else
            {
                Log.d(TAG, "ignoring action " + action);
            }
        } finally
        {
            SmsReceiver.finishStartingService();
        }
    }

    private void handleSmsReceived(Intent intent, boolean broadcast)
    {
        SmsMessage[] msgs;
        try
        {
            // A malformed intent can make the decoder throw; such an intent is logged and dropped.
            msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } catch (RuntimeException e)
        {
            Log.e(TAG, "cannot read the messages of " + intent, e);
            return;
        }
        // Only the first part supplies the service centre address and the displayed originating
        // address.
        if (msgs == null || msgs.length == 0 || msgs[0] == null)
        {
            return;
        }
        SmsMessage first = msgs[0];
        String smsc = first.getServiceCenterAddress();
        IMessagingState state = DefaultMessagingManager.getInstance(this).getMessagingState();

        // The default is false, so until sign-in is recorded insertSmsMessage is never reached.
        if (!PrefManager.getBooleanPref(this, R.string.signin_is_activated_key, false))
        {
            // The PIN check needs the no-default-app state; in any other state a pre-sign-in SMS
            // is ignored.
            if (!broadcast && state instanceof NoDefaultMessagingState)
            {
                ((NoDefaultMessagingState) state).checkForPasswordAndSignupUserIP(this, first, smsc);
            }
            return;
        }

        // The returned string starts with the message id followed by a space, for example "1207
        // 33". Null means the message was not found in the store.
        String msgAndThreadId = state.insertSmsMessage(this, msgs, first.getDisplayOriginatingAddress(), smsc);
        if (msgAndThreadId == null)
        {
            Log.w(TAG, "the received message was not found in the message store");
            return;
        }
        if (broadcast)
        {
            // "1207 33" gives message id 1207. A first field that is not numeric would throw
            // NumberFormatException here.
            keepCmasData(intent, Long.parseLong(msgAndThreadId.split(" ")[0]));
        } else
        {
            SplitMessageService.startService(this, SplitMessageService.SEARCH_MESSAGES);
        }
        CommonUtils.sendObserverEvent(this);
    }

    private void keepCmasData(Intent intent, long msgId)
    {
        Object[] data = SMSPduDataManager.getData(intent);
        // Alert data is kept only when the decoded data holds a CMASObject at CMAS_INDEX; other
        // broadcasts get none.
        if (data != null && data[SMSPduDataManager.CMAS_INDEX] instanceof CMASObject)
        {
            CMASObject cmas = (CMASObject) data[SMSPduDataManager.CMAS_INDEX];
            cmas.setMessageId(msgId);
            // The arrival time is when this device processed the message, not a time taken from
            // the broadcast.
            cmas.setArrivalDate(System.currentTimeMillis());
            CMASDataStorage.getInstance().addCmasMsgToDataStorage(cmas, this);
        }
    }
}
