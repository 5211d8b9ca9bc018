/*
 * Clears the stored PIN and hint, sets the hint index to 0, and unlocks the app. It then
 * broadcasts RESET_PIN_CODE and, last of all, confirms the RESET_PIN command to the server.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DialogManager;

public class IPResetPINCodeCmd extends Command {

	private static final String CLASS_NAME = "ResetPINCodeCmd";

	public IPResetPINCodeCmd(Context mContext) 
	{
		super(mContext, CLASS_NAME, commandServerID.RESET_PIN);
	}

	@Override
	public void run() 
	{
		Log.d(CLASS_NAME, "IP Reset PIN Started");
		ServerSettings.getInstance(mContext).setPINCode(mContext, "");
		ServerSettings.getInstance(mContext).setHint(mContext, "");
		// The hint index goes back to 0 together with the emptied PIN and hint strings.
		ServerSettings.getInstance(mContext).setChooseHintIndex(mContext, 0);
		ServerSettings.getInstance(mContext).setLockedApplication(mContext, false);
		Log.d(CLASS_NAME, "IP Reset PIN Finished");
		Intent intent = new Intent("com.tm.mms.RESET_PIN_CODE");
		mContext.sendBroadcast(intent);
		// If PIN protection is still enabled after the reset, dialog flag 2 is raised. A
		// foreground app also gets SETTINGS_CHANGED with EXTRA 13; in the background only the flag
		// is left.
		if (CommonUtils.isPincodeEnabled(mContext))
		{
			DialogManager.turnOnFlag(mContext, 2);
			if (ActivityHelper.isAppOnForeground)
			{
				intent = new Intent("com.tm.mms.SETTINGS_CHANGED");
				intent.putExtra("EXTRA", 13);
				mContext.sendBroadcast(intent);
			}
		}
		confirmCommand(mContext, -1);
	}
}
