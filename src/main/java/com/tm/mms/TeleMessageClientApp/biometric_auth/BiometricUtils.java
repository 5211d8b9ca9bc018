package com.tm.mms.TeleMessageClientApp.biometric_auth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * Static checks for fingerprint availability and for the user's opt-in stored in preferences.
 */
public class BiometricUtils {


    /**
     * Returns true if BIOmetric prompt can be shown to user.
     */
    public static boolean isBiometricPromptEnabled() {
        // Strictly above API 26, i.e. API 27 (Android 8.1) and up.
        return (Build.VERSION.SDK_INT > 26);
    }


    /**
     * Returns true if user enabled us biometric auth
     *
     * @param context
     */
    public static boolean isEnabledByUser(Context context) {
        // Defaults to false until the user turns it on.
        return PrefManager.getBooleanPref(context, R.string.use_biometric_auth_key, false);
    }


    /**
     * Sets state to user enabled biometric auth
     *
     * @param context
     */
    public static void setEnabledByUser(Context context, boolean state) {
        PrefManager.setBooleanPref(context, R.string.use_biometric_auth_key, state);

    }


    /**
     * Returns true if android version is 6.0 or higher
     */
    public static boolean isSdkVersionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns true if hardware has finger print sensor
     *
     * @param context
     */
    public static boolean isHardwareSupported(Context context) {
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    /**
     * @param context
     * @return true if finger print is available else returns false
     */
    public static boolean isFingerprintAvailable(Context context) {
        return FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
    }

    /**
     * @param context
     * @return true if permission is granted for finger print usage
     */
    public static boolean isPermissionGranted(Context context) {
        // USE_FINGERPRINT is a normal permission, granted at install when declared in the
        // manifest.
        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true if fingerprint scanner is available, fingerprints are enrolled and permission for fingerprint scanning is granted
     *
     * @param context
     */
    public static boolean isAvailable(Context context) {
        // The version is checked first, so the fingerprint calls run only where the API exists.
        // All four checks must hold.
        return isSdkVersionSupported() && isHardwareSupported(context) && isFingerprintAvailable(context) && isPermissionGranted(context);
    }

    /**
     * Returns true if fingerprint scanner is present and permission for fingerprint scanning is granted
     *
     * @param context
     */
    public static boolean isSupported(Context context) {
        // Like isAvailable, but does not require an enrolled fingerprint.
        return isSdkVersionSupported() && isHardwareSupported(context) && isPermissionGranted(context);
    }
}
