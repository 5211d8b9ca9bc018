// A small stand-in for thelittlefireman's AppKillerManager library, which is not served by any
// registry here. It knows no vendor power-saving screens, so no action is available on any device.
package com.thelittlefireman.appkillermanager.managers;

import android.app.Activity;
import android.content.Context;

public class KillerManager {
    public enum Actions {
        ACTION_POWERSAVING
    }

    public static boolean isActionAvailable(Context context, Actions action) {
        return false;
    }

    /** Returns whether a vendor power-saving screen was opened: never, here. */
    public static boolean doActionPowerSaving(Activity activity) {
        return false;
    }
}
