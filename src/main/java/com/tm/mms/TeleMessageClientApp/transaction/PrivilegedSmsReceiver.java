/*
 * Passes every broadcast it receives to SmsReceiver's shared handling, with the privileged flag
 * set to true.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the SMS_RECEIVED broadcast that only the system may send (the manifest requires
 * BROADCAST_SMS of the sender), so it is passed on as privileged. While the app is not the
 * default SMS app, this is how the one-time PIN SMS reaches SmsReceiverService.
 */
public class PrivilegedSmsReceiver extends SmsReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onReceiveWithPrivilege(context, intent, true);
    }
}
