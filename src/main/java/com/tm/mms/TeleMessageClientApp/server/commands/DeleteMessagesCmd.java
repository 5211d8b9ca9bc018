/*
 * Carries out the delete-messages server command. run deletes everything behind the conversations
 * URI with no selection, then tells the user and confirms the command to the server.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class DeleteMessagesCmd extends Command {

	private static final String CLASS_NAME = "DeleteMessagesCommand";
		
	public DeleteMessagesCmd(Context mContext) {
		super(mContext, CLASS_NAME, commandServerID.DELETE_MESSAGES);
	}
	
	@Override
	public void run() { 
		Log.d(CLASS_NAME, "Start to delete messages from DB");
		Uri uri = UriDeclarationsMsg.TMThreads.CONVERSATIONS_CONTENT_URI;
		SqliteWrapper.delete(mContext, mContext.getContentResolver(), uri, null, null);
		
		// A visible app gets a SETTINGS_CHANGED broadcast with EXTRA 3 now; otherwise the
		// show_delete_pop_up flag is stored so the notice can be raised later.
		if (ActivityHelper.isAppOnForeground)
		{
			Log.d(CLASS_NAME, "App is onForeGround, show Delete messages pop-up");
			Intent intent = new Intent("com.tm.mms.SETTINGS_CHANGED");
			intent.putExtra("EXTRA", 3);
			mContext.sendBroadcast(intent);
		}
		else
		{
			Log.d(CLASS_NAME, "App is on background, Set Delete messages pop-up flag");
			PrefManager.setBooleanPref(mContext, R.string.show_delete_pop_up, true);
		}
		
		Log.d(CLASS_NAME, "Finish to delete messages from DB");
		// Confirmation, with status -1, comes only after the delete and the notice.
		confirmCommand(mContext, -1);
	}

}
