/*
 * Carries out the server command that switches the app between enhanced and basic mode. run stores
 * the chosen mode in ServerSettings, records when the switch happened, starts MsgTransferService,
 * and adjusts the popup mark-read preference. It then confirms the command to the server, passing
 * this object as the request callback. When that request reports success, onSuccess either
 * broadcasts a settings-changed intent to a foreground UI or stores a restart flag.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.MsgTransferService;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;

public class ChangeAppModeCmd extends Command
{
	private static final String CLASS_NAME = "ChangeAppModeCmd";
	private boolean isUpgrade;

	public ChangeAppModeCmd(Context context, boolean isUpgrade)
	{
		super(context, CLASS_NAME, commandServerID.CHANGE_TYPE);
		this.isUpgrade = isUpgrade; 
	}


	@Override
	public void run()
	{
		ServerSettings.appMode mMode;
		Log.d(CLASS_NAME, "Changing application mode Started");
		if(isUpgrade)
			mMode = ServerSettings.appMode.ENHANCED;
		else
			mMode = ServerSettings.appMode.BASIC;
		ServerSettings.getInstance(mContext).setApplicationMode(mContext, mMode);		
		Log.d(CLASS_NAME, "Going to start MsgTransferService");

		long currentTimeMills = System.currentTimeMillis();	
		// The timestamp is written on downgrade as well as upgrade, always under the
		// enhanced-mode-date key.
		PrefManager.setLongPref(mContext.getApplicationContext(), R.string.pref_enhanced_mode_date, currentTimeMills);	

		Intent intent = new Intent(mContext.getApplicationContext(), MsgTransferService.class);
		mContext.startService(intent);
		
		updateApplicationSettings(mMode);
		confirmCommand(mContext, -1);
		Log.d(CLASS_NAME, "Changing application mode Finished");
	}

	@Override
	public void onSuccess(TMRequest request, Object data)
	{
		// A visible app gets SETTINGS_CHANGED with EXTRA 1 at once; in the background the
		// is_restart_needed flag is stored instead.
		if (ActivityHelper.isAppOnForeground)
		{
			Log.d(CLASS_NAME, "App is onForeGround, show upgrade pop-up");
			Intent intent = new Intent("com.tm.mms.SETTINGS_CHANGED");
			intent.putExtra("EXTRA", 1);
			mContext.sendBroadcast(intent);
		}
		else
		{
			Log.d(CLASS_NAME, "App is on background, Set upgrade pop-up flag");
			PrefManager.setBooleanPref(mContext, R.string.is_restart_needed, true);
		}
		
		// The base call posts the CommunicateEvent after the notice is handled.
		super.onSuccess(request, data);
	}
	
	public void updateApplicationSettings(ServerSettings.appMode mode)
	{
		// Only ENHANCED turns the mark-read popup off; BASIC, UNKNOWN and any other value turn it
		// on.
		switch(mode) {
		case ENHANCED:
			Log.d("updateApplicationSettings", "ENHANCED");
			PrefManager.setBooleanPref(mContext, R.string.pref_popup_mark_read_key, false);
			break;

		case BASIC:
			Log.d("updateApplicationSettings", "BASIC");
			PrefManager.setBooleanPref(mContext, R.string.pref_popup_mark_read_key, true);
			break;
		case UNKNOWN:
			Log.d("updateApplicationSettings", "UNKNOWN");
			PrefManager.setBooleanPref(mContext, R.string.pref_popup_mark_read_key, true);
			break;
		default:
			Log.d("updateApplicationSettings", "DEFAULT");
			PrefManager.setBooleanPref(mContext, R.string.pref_popup_mark_read_key, true);
			break;
		}
	}
}
