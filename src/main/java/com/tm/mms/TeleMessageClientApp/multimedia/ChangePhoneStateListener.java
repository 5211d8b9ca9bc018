/*
 * Pauses the shared TmAudioMediaPlayer when the phone starts ringing, but only when
 * isHoldMediaPlayer() is true and the instance reports it is playing. Other call states are
 * ignored.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class ChangePhoneStateListener extends PhoneStateListener{

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			if ((TmAudioMediaPlayer.isHoldMediaPlayer()) && (TmAudioMediaPlayer.getInstance().isPlaying()))
			{
				TmAudioMediaPlayer.getInstance().pause();
			}
		}
	}
}
