package com.tm.mms.TeleMessageClientApp.biometric_auth;

/**
 * Fingerprint prompt contract: check support, add the dialog, start scanning, or show the retry
 * dialog.
 */
public interface BiometricAuthenticationInterface {

    /**
     * Returns true if the Biometric prompt is supported
     */
    boolean isBiometricSupported();


    /**
     * Creates instance of the BIOmetric prompt
     */
    void createBiometricPrompt();


    /**
     * Shows Biometric prompt
     */
    void showBiometricPrompt();


    /**
     * Shows failed Biometric prompt
     */
    void createFailedBiometricPrompt();

}
