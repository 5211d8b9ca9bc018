/*
 * Resets the PIN state the same way as the IP variant: empty PIN and hint, hint index 0, app
 * unlocked.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;

public class ResetPINCodeCmd extends Command {

	private static final String CLASS_NAME = "ResetPINCodeCmd";

	public ResetPINCodeCmd(Context mContext) 
	{
		super(mContext, CLASS_NAME, commandServerID.RESET_PIN);
	}

	@Override
	public void run() 
	{
		Log.d(CLASS_NAME, "Reset PIN Started");
		ServerSettings.getInstance(mContext).setPINCode(mContext, "");
		ServerSettings.getInstance(mContext).setHint(mContext, "");
		ServerSettings.getInstance(mContext).setChooseHintIndex(mContext, 0);
		ServerSettings.getInstance(mContext).setLockedApplication(mContext, false);
		Log.d(CLASS_NAME, "Reset PIN Finished");
		// Here the server confirmation goes out before the RESET_PIN_CODE broadcast, and no dialog
		// flag or settings broadcast follows.
		confirmCommand(mContext, -1);
		Intent intent = new Intent("com.tm.mms.RESET_PIN_CODE");
		mContext.sendBroadcast(intent);
	}
}
