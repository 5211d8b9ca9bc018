/*
 * Holds the MMS settings as static values: whether MMS is on, the SMS-part count at which text
 * becomes MMS, and the e-mail gateway. Only the enabled flag is read from the device.
 */
package com.tm.mms.TeleMessageClientApp;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tm.logger.Log;

/**
 * MMS settings of the device, read once at start. MMS needs a phone radio, so it is enabled only
 * where the device has telephony. No SMS-to-e-mail gateway is configured for this build.
 */
public class MmsConfig {
    private static final String TAG = "MmsConfig";

    /** A text needing this many SMS parts or more is sent as MMS. */
    private static final int SMS_TO_MMS_TEXT_THRESHOLD = 4;

    /**
     * Stays true until init runs, so a read before init reports MMS as enabled even on a device
     * without telephony.
     */
    private static boolean sMmsEnabled = true;

    public static void init(Context context) {
        sMmsEnabled = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        Log.v(TAG, "MmsConfig.init: mms enabled " + sMmsEnabled);
    }

    public static boolean getMmsEnabled() {
        return sMmsEnabled;
    }

    public static int getSmsToMmsTextThreshold() {
        return SMS_TO_MMS_TEXT_THRESHOLD;
    }

    /** The SMS-to-e-mail gateway number, or null when there is none. */
    public static String getEmailGateway() {
        return null;
    }
}
