/*
 * Wipes local conversations on a server command and reports itself as DELETE_MESSAGES. run first
 * raises dialog flag 4 and notifies a foreground UI. It then deletes each group conversation one
 * at a time while building a NOT IN clause from their thread ids, and bulk-deletes every other
 * thread with that clause. Finally it asks GoogleApiInstance to delete the backup and confirms to
 * the server.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.backup_and_restore.GoogleApiInstance;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DialogManager;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class WipeMessagesCmd extends Command {

	private static final String CLASS_NAME = "WipeMessagesCmd";

	public WipeMessagesCmd(Context mContext) {
		super(mContext, CLASS_NAME, commandServerID.DELETE_MESSAGES);
	}

	@Override
	public void run() { 
		Log.d(CLASS_NAME, "deleting messages, groups and contacts");

		DialogManager.turnOnFlag(mContext, 4);
		if (ActivityHelper.isAppOnForeground)
		{
			Log.d(CLASS_NAME, "App is onForeGround, show Delete messages pop-up");
			Intent intent = new Intent("com.tm.mms.SETTINGS_CHANGED");
			intent.putExtra("EXTRA", 12);
			mContext.sendBroadcast(intent);
		}
		// delete the group conversations and collect their thread ids to exclude from the bulk delete below
		Uri uri = TMAppContentProvider.TM_GROUPS_CONTENT_URI;
		Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri,
				new String[]{"thread_id"},null, null, null);

		StringBuilder where = new StringBuilder();
		where.append("thread_id NOT IN (");
		while(cursor != null && cursor.moveToNext()){
			where.append(" ' ");
			where.append(CommonUtils.revertOffsetID(cursor.getLong(0)) + "");
			where.append(" ' ");
			where.append(",");

			Conversation conv = Conversation.get(mContext, cursor.getLong(0), true);

			ThreadsStorage.deleteConversation(mContext, conv, false);
		}
		// Only the trailing comma is removed. With group ids x and y the clause reads "thread_id
		// NOT IN ( ' x ' , ' y ' )"; with no group rows it reads "thread_id NOT IN ()".
		if (where.lastIndexOf(",") > -1)
		{
			where.deleteCharAt(where.lastIndexOf(","));
		}
		where.append(")");

		// The cursor is closed only after the loop, because each row is read twice inside it.
		if(cursor != null){
			cursor.close();
		}

		Uri uriThread = UriDeclarationsMsg.TMThreads.CONVERSATIONS_CONTENT_URI;

		int result = SqliteWrapper.delete(mContext, mContext.getContentResolver(),CommonUtils.appendIPParameter(uriThread), where.toString(), null);		
		Log.d(CLASS_NAME, "deleted " + result + " threads, 0 groups, 0 contacts and 0 group contacts");
		Log.d(CLASS_NAME, "Finish to delete messages from DB");

		// The backup is deleted before the server confirmation is sent.
		GoogleApiInstance.INSTANCE.getGoogleApiInstance(mContext).deleteBackUpInThread();
		confirmCommand(mContext, -1);
	}

}
