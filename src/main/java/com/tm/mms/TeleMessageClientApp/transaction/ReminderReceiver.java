/*
 * Schedules one-shot wake-up alarms that send a message's bundle back to this receiver after a
 * number of minutes set in preferences, and passes each such broadcast on to
 * ReminderReceiverService. The normal and EMG variants differ only in their enable and interval
 * preferences and their intent action. Both keep their PendingIntent in one static field, which
 * cancelReminder uses.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

public class ReminderReceiver extends BroadcastReceiver {

	private static PendingIntent reminderPendingIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Retargets the received intent, extras included, to the service before handing it over.
		intent.setClass(context, ReminderReceiverService.class);
		ReminderReceiverService.beginStartingService(context, intent);
	}

	/**
	 * Does nothing unless the reminder preference is on. The interval is read as minutes: the
	 * default "5" becomes 300 seconds, so the alarm fires 300000 ms from now. A non-numeric value
	 * makes parseInt throw.
	 */
	public static void scheduleReminder(Context context, MessageItem message) {
		PreferenceManager
				.getDefaultSharedPreferences(context);
		if (PrefManager.getBooleanPref(context,R.string.pref_reminder_cb_key)){

			int interval = Integer.parseInt(PrefManager.getStringPref(context,R.string.pref_reminder_interval_list_key,"5")) * 60;

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, ReminderReceiver.class);
		intent.setAction("net.everythingandroid.smspopup.ACTION_REMIND");
		// The count is raised before the bundle is built, so the extras carry a count that
		// includes this reminder.
		message.incrementReminderCount();
		intent.putExtras(message.toBundle());

		// FLAG_CANCEL_CURRENT drops any earlier intent with the same action and request code 0, so
		// a new call replaces the pending reminder instead of adding a second one.
		reminderPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ (interval * 1000L), reminderPendingIntent);
		}
	}
	public static void scheduleReminderEMG(Context context, MessageItem message) {
	if (PrefManager.getBooleanPref(context,R.string.pref_emg_reminder_cb_key)){
		int interval = Integer.parseInt(PrefManager.getStringPref(context,R.string.pref_emg_reminder_interval_list_key,"5")) * 60;
			AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, ReminderReceiver.class);
				intent.setAction("net.everythingandroid.smspopup.ACTION_REMIND_EMG");
			message.incrementReminderCount();
			intent.putExtras(message.toBundle());
			reminderPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (interval * 1000L), reminderPendingIntent);
		}
	}
	public static void cancelReminder(Context context) {
		// The field is null before any schedule, after a cancel and after a process restart; any
		// reminder still pending is then found by its action.
		if (null == reminderPendingIntent) {
			cancelScheduled(context, "net.everythingandroid.smspopup.ACTION_REMIND");
			cancelScheduled(context, "net.everythingandroid.smspopup.ACTION_REMIND_EMG");
		}
		// When the field is set, only the intent it holds is cancelled. Nulling it sends the next
		// call to the lookup by action.
		if (null != reminderPendingIntent) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(reminderPendingIntent);
			reminderPendingIntent.cancel();
			reminderPendingIntent =null;
		}
	}

	private static void cancelScheduled(Context context, String action) {
		Intent intent = new Intent(context, ReminderReceiver.class);
		intent.setAction(action);
		// FLAG_NO_CREATE returns null instead of creating an intent when none matches this
		// component, action and request code 0, so the lookup itself schedules nothing.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		if (null != pi) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			pi.cancel();
		}
	}

}
