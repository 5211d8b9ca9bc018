/*
 * Detects whether the SMS provider has the Motorola layout and adjusts SMS date queries to match.
 * checkAndSetMotorolaFlavor has to run first: it needs READ_SMS, stores the context that
 * isMotoFlavorNeeded reads, and checks the newest SMS row for a sort_index column. Once set, the
 * flag stays set for the life of the process. The other helpers choose the date column and the
 * time scale through isMotoFlavorNeeded, which also requires a mode other than ENHANCED and IP
 * messaging turned off.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;

public class AndroidFlavorUtils {
    private static String TAG = AndroidFlavorUtils.class.getSimpleName();
    private static boolean motorolaFlavor = false;
    private static boolean motorolaFlavorWasChecked = false;
    private static Context _context = null;

    /**
     * Returns the value unchanged when the Motorola flavor applies or the caller says it is
     * already in milliseconds; otherwise multiplies by 1000, so 1700 becomes 1700000.
     */
    public static long getStandardTimeStamp(long timestamp , boolean inMilliseconds) {
        long result ;
        if(isMotoFlavorNeeded() || inMilliseconds) {
            result = timestamp;
        } else {
            result = 1000 * timestamp ;
        }
        return result;
    }

    /**
     * Column to sort or filter SMS dates on: sort_index for the Motorola flavor, date otherwise.
     */
    public static String getDateQueryTableString() {
        String result ;
        if(isMotoFlavorNeeded()){
            result = "sort_index";
        } else {
            result = "date";
        }
        return result;
    }

    /**
     * Scale factor under the same conditions as getStandardTimeStamp: 1 when values are used as
     * they are, 1000 when they are multiplied.
     */
    public static int getQueryCoef(boolean inMilliseconds) {
        int result ;
        if(isMotoFlavorNeeded() || inMilliseconds){
            result = 1;
        } else {
            result = 1000;
        }
        return result;
    }

    public static boolean isMotoFlavorNeeded() {
        boolean result;
        // Until checkAndSetMotorolaFlavor has stored a context, the answer is false, even if
        // setMotorolaFlavor already raised the flag.
        if(_context == null) {
            result = false;
        } else {
            result =
                (motorolaFlavor
                    && ServerSettings.getInstance(_context).getApplicationMode() != ServerSettings.appMode.ENHANCED
                        && !CommonUtils.getInstance(_context).getSupportIpMessaging() );
        }
        return result;
    }


    public static void setMotorolaFlavor(boolean _motorolaFlavor) {
        if (_motorolaFlavor && !motorolaFlavor) {
            Log.d(TAG, "motorolaFlavor");
            motorolaFlavor = true;
        }
    }

    /**
     * Raw detection flag, without the mode and IP-messaging conditions that isMotoFlavorNeeded
     * adds.
     */
    public static boolean isNativeMotorolaFlavor() {
        return motorolaFlavor;
    }

    public static boolean isMotorolaFlavorWasChecked() {
        return motorolaFlavorWasChecked;
    }

    public static void checkAndSetMotorolaFlavor(Context context) {
        // Without READ_SMS nothing is recorded, so the "was checked" flag stays false and no
        // context is stored.
        if (CommonUtils.checkPermission(context, Manifest.permission.READ_SMS)) {
            motorolaFlavorWasChecked = true;
            _context = context;
            Cursor cursor = null;
            // Fetches only the newest SMS row, ordered by date descending with LIMIT 1 added to
            // the sort clause.
            cursor = SqliteWrapper.queryFixed(context, context.getContentResolver(),
                    Telephony.Sms.CONTENT_URI, null, null, null, "date" + " DESC " + "LIMIT " + 1);
            if (cursor != null) {
                // the "sort_index" column exists only in the Motorola SMS provider
                boolean motorolaFlavor = false;
                // With an empty SMS table the column is never probed, so the flag stays false.
                if (cursor.moveToFirst()) {
                    int _id = cursor.getColumnIndex("sort_index");
                    if (_id != -1)
                        motorolaFlavor = true;
                }
                cursor.close();
                if (motorolaFlavor && !AndroidFlavorUtils.isNativeMotorolaFlavor()) {
                    AndroidFlavorUtils.setMotorolaFlavor(true);
                }
            }
        }
    }

}
