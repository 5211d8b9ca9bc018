/*
 * Turns each TTL alarm broadcast into a queued rescan, which deletes expired messages and sets the
 * next alarm.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.logger.Log;

public class TtlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("TTLService", " TtlReceiver onReceive");
		TTLServiceIP.refreshMessage(context);
	}

}
