/*
 * Handles the claim-secure-user server command. run asks TMDialogManager to show a dialog and then
 * posts a CommunicateEvent on the default EventBus. Unlike the mode and PIN commands, it never
 * calls confirmCommand, so nothing goes back to the server.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateEvent;
import com.tm.mms.TeleMessageClientApp.utils.TMDialogManager;

import org.greenrobot.eventbus.EventBus;

public class ClaimSecureUserCommand extends Command {

	private static final String CLASS_NAME = "ResetPINCodeCmd";

	public ClaimSecureUserCommand(Context mContext) {
		super(mContext, CLASS_NAME, commandServerID.CLAIM_SECURE_USER);
	}

	@Override
	public void run() {
		Log.d(CLASS_NAME, "Claim user Started");
		
		// Show CLAIM user dialog
		TMDialogManager.ShowDialog(mContext, 256);
		
		Log.d(CLASS_NAME, "Claim user Finished");
		EventBus.getDefault().post(new CommunicateEvent());
	}
	
}
