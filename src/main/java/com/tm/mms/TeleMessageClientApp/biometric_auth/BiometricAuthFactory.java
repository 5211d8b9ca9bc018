/*
 * Gives out the fingerprint prompt through a lazily created singleton. Its getBiometricPrompt
 * returns a BiometricFingerPrintManager on API 23 (M) and above, and null otherwise.
 * ShowBiometricCallBack is how the manager reports results back to the screen that asked for the
 * prompt.
 */
package com.tm.mms.TeleMessageClientApp.biometric_auth;

import android.content.Context;
import android.os.Build;

public class BiometricAuthFactory {

    private static BiometricAuthFactory mInstance = null;

    private BiometricAuthFactory() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static BiometricAuthFactory getInstance() {
        if (mInstance == null) {
            mInstance = new BiometricAuthFactory();
        }
        return mInstance;
    }


    /**
     * Returns true if the current Android OS version supports fingerprint authentication
     * else returns false
     */
    public static boolean isSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns the biometric prompt instance, or null if not supported
     */
    public BiometricAuthenticationInterface getBiometricPrompt(Context context, ShowBiometricCallBack myCallBack) {
        // Below M the caller gets null and must check for it.
        if (isSupported()) {
            return new BiometricFingerPrintManager(context, myCallBack);
        } else
            return null;
    }


    public interface ShowBiometricCallBack {
        void onSuccessShowBiometric();

        void onFailureShowBiometric(boolean showFailedAlert);

        void onCancelButtonClicked();

        void onRetryButtonClicked();
    }


}
