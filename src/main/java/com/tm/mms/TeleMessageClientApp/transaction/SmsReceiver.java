/*
 * Receives SMS broadcasts and hands them to SmsReceiverService as scheduled jobs. onReceive always
 * goes through onReceiveWithPrivilege with privileged=false. That method drops SMS_RECEIVED
 * intents unless the call is privileged, retargets the intent at SmsReceiverService, attaches the
 * broadcast result code and schedules it under a shared lock. finishStartingService releases the
 * static wake lock, if one is held, under that same lock.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.tm.logger.Log;

/**
 * Simple Receiver of SMS messages. this class receives sms intents and passes them
 * to Jobservice to handle those messages
 */

public class SmsReceiver extends BroadcastReceiver {
    static final Object mStartingServiceSync = new Object();
    static PowerManager.WakeLock mStartingService;
    String TAG = "SmsReceiver";
    private static SmsReceiver sInstance;

    /**
     * Lazily creates the shared instance on the first call; later calls return the same object.
     */
    public static SmsReceiver getInstance() {
        if(sInstance == null)
        {
            sInstance = new SmsReceiver();
        }
        return sInstance;
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("SmsReceiver class", "On onReceive");

        onReceiveWithPrivilege(context, intent, false);
    }

    public void onReceiveWithPrivilege(final Context context, Intent intent, boolean privileged) {

        final String action = intent.getAction();

        // Cell broadcast actions are only logged here; they then continue through the same path as
        // any other action.
        if("Telephony.Sms.Intents.SMS_EMERGENCY_CB_RECEIVED_ACTION".contentEquals(action) ||
                "Telephony.Sms.Intents.SMS_CB_RECEIVED_ACTION".contentEquals(action)) {
            Log.d(TAG,
                    "onReceiveWithPrivilege: caught a CB intent, action is " + action);
        }

        Log.d("TMSmsReceiverService", "onReceiveWithPrivilege privileged=" + privileged);
        // Only a privileged call forwards SMS_RECEIVED; every other action goes on whatever the
        // flag is.
        if (!privileged && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            return;
        }
        intent.setClass(context, SmsReceiverService.class);
        // The receiver's result code travels with the intent as the "result" extra, so the
        // scheduled job carries it.
        intent.putExtra("result", getResultCode());
        beginStartingService(context, intent);
    }

    public static void beginStartingService(Context context, Intent intent) {

        // Scheduling shares mStartingServiceSync with finishStartingService, so the two never run
        // at the same time.
        synchronized (mStartingServiceSync) {
            SmsReceiverService.scheduleJob(context, intent);
            }
        }


    public static void finishStartingService() {
        synchronized (mStartingServiceSync) {
            // The null check makes the call harmless when no wake lock is held.
            if (mStartingService != null) {
                mStartingService.release();
            }
        }
    }
}
