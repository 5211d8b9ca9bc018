/*
 * Turns an alarm broadcast into a reminder job. The int extra selects START_SERVICE, which is also
 * used when the extra is absent; any other value selects SCHEDULE_NEXT, both mapped to
 * ReminderService's codes.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION = "action";
	public static final int START_SERVICE = 0;
	public static final int SCHEDULE_NEXT = 1;

	@Override
	public void onReceive(Context context, Intent intent) {

		int action = intent.getIntExtra(ACTION, START_SERVICE);

		if(action == START_SERVICE)
			ReminderService.startService(context, ReminderService.START_SERVICE);
		else
			ReminderService.startService(context, ReminderService.SCHEDULE_NEXT);
	}

}
