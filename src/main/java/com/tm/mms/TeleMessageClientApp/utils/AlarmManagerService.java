/*
 * Broadcast receiver that only logs, under the DOZE tag, that it fired, along with the device's
 * idle, power-save and interactive states at that moment.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.tm.logger.Log;

public class AlarmManagerService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // PowerManager.isDeviceIdleMode exists only from API level 23 onward.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        Log.d("DOZE","AlarmManagerService onReceive ");
        Log.d("DOZE","isDeviceIdleMode() ="+pm.isDeviceIdleMode()+ "  isPowerSaveMode = "+pm.isPowerSaveMode() +" isInteractive = " +pm.isInteractive());

    }
}
