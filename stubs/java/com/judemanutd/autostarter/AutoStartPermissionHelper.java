// A small stand-in for judemanutd's AutoStarter library, which is not served by any registry here.
// It knows no vendor autostart screens, so it answers "not available" for every device.
package com.judemanutd.autostarter;

import android.content.Context;

public class AutoStartPermissionHelper {
    private static final AutoStartPermissionHelper INSTANCE = new AutoStartPermissionHelper();

    public static AutoStartPermissionHelper getInstance() {
        return INSTANCE;
    }

    public boolean isAutoStartPermissionAvailable(Context context) {
        return false;
    }

    /** Returns whether a vendor autostart screen was opened: never, here. */
    public boolean getAutoStartPermission(Context context) {
        return false;
    }
}
