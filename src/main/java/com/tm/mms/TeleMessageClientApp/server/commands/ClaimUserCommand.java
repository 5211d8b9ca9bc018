/*
 * Handles the claim-user server command. run asks TMDialogManager for a dialog keyed by the
 * command's local id, 0x08, and then posts a CommunicateEvent on the default EventBus. No
 * confirmation request is sent to the server.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateEvent;
import com.tm.mms.TeleMessageClientApp.utils.TMDialogManager;

import org.greenrobot.eventbus.EventBus;

public class ClaimUserCommand extends Command {

	private static final String CLASS_NAME = "ClaimUserCommand";

	public ClaimUserCommand(Context mContext) {
		super(mContext, CLASS_NAME, commandServerID.CLAIM_USER);
	}

	@Override
	public void run() {
		Log.d(CLASS_NAME, "Claim user Started");
		//Show CLAIM user dialog
		TMDialogManager.ShowDialog(mContext, Command.commandServerID.CLAIM_USER.getID());
		Log.d(CLASS_NAME, "Claim user Finished");
		EventBus.getDefault().post(new CommunicateEvent());
	}
}
