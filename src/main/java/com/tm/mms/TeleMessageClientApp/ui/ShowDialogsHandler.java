/*
 * Shares one Handler that shows or dismisses dialogs on the looper it was created on; messages
 * carry the action code in arg1 and the Dialog in obj. Each getInstance call adds one to a count,
 * and finishWithInstance takes one off. At zero the instance is dropped, so the next getInstance
 * creates a new one.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import com.tm.logger.Log;

public class ShowDialogsHandler extends Handler {
	private static ShowDialogsHandler _instance = null;
	private static int refCounter = 0;

	public static final int SHOW_DIALOG_CODE = 1;
	public static final int DISMISS_DIALOG_CODE = 2;

	private ShowDialogsHandler() {
	}

	public static ShowDialogsHandler getInstance() {
		if (_instance == null) {
			_instance = new ShowDialogsHandler();
		}
		refCounter++;
		return _instance;
	}

	public void finishWithInstance() {
		refCounter--;
		if (refCounter == 0)
			_instance = null;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null) {
			// Any arg1 other than the two codes is ignored.
			switch (msg.arg1) {
			case SHOW_DIALOG_CODE: {
				((Dialog) msg.obj).show();
				break;
			}
			case DISMISS_DIALOG_CODE: {
				((Dialog) msg.obj).dismiss();
				break;
			}
			default: // NOP
			}
		} else
			Log.d("handleMessage", "msg.obj is null !");
	}

	public static Message createMessage(int arg, Dialog dialog) {
		Message msg = Message.obtain();
		msg.arg1 = arg;
		msg.obj = dialog;
		return msg;
	}

	public void createAndSendMessage(int arg, Dialog dialog) {
		Message msg = createMessage(arg, dialog);
		sendMessage(msg);
	}

}
