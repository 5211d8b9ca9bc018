/*
 * On each broadcast, fetches the TelephonyManager and subscribes a new ChangePhoneStateListener to
 * call-state changes, so ringing can pause audio playback. onDestroy uses the stored telephony
 * field, so it needs an earlier onReceive.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver {

	TelephonyManager telephony;

	@Override
	public void onReceive(Context context, Intent intent) {
		ChangePhoneStateListener customPhoneListener = new ChangePhoneStateListener();
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void onDestroy() {
		telephony.listen(null, PhoneStateListener.LISTEN_NONE);
	}
}
