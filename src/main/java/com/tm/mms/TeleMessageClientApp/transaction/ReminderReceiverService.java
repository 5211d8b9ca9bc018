/*
 * Queues reminder intents as background work. For each one it reads the preference that belongs to
 * its action, either the regular reminder or the emergency one, and alerts again about unread
 * messages only when that preference is on. Unknown actions are logged and dropped.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import java.util.ArrayList;

/**
 * Handles the reminder alarms that ReminderReceiver gets for an unread message: while the
 * reminder setting is still on, the unread notifications alert again.
 */
public class ReminderReceiverService extends JobIntentService
{
    private static final String TAG = "ReminderReceiverService";
    /**
     * Every enqueue of this service uses this same id, as JobIntentService requires;
     * SmsReceiverService uses 1908.
     */
    private static final int JOB_ID = 1907;
    private static final String ACTION_REMIND = "net.everythingandroid.smspopup.ACTION_REMIND";
    private static final String ACTION_REMIND_EMG = "net.everythingandroid.smspopup.ACTION_REMIND_EMG";

    public static void beginStartingService(Context context, Intent intent)
    {
        enqueueWork(context, ReminderReceiverService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        String action = intent.getAction();
        boolean enabled;
        if (ACTION_REMIND.equals(action))
        {
            // Both reminder settings default to off, so reminders do nothing until they are turned
            // on.
            enabled = PrefManager.getBooleanPref(this, R.string.pref_reminder_cb_key, false);
        } else if (ACTION_REMIND_EMG.equals(action))
        {
            enabled = PrefManager.getBooleanPref(this, R.string.pref_emg_reminder_cb_key, false);
        } else
        {
            Log.w(TAG, "unknown action " + action);
            return;
        }
        if (enabled)
        {
            MessagingNotification.updateNewMessageIndicator(this, true, false, true, new ArrayList<Long>(), false);
        }
    }
}
