/*
 * Runs fingerprint authentication together with its bottom-sheet dialog for an activity.
 * createBiometricPrompt adds the scanning dialog. showBiometricPrompt listens only if hardware,
 * enrolled fingerprints and a secure lock screen are all present, and each scan outcome stops
 * listening, dismisses the dialog and reports to ShowBiometricCallBack. The dialog's pause cancels
 * the scan, and its buttons forward cancel or retry to the caller.
 */
package com.tm.mms.TeleMessageClientApp.biometric_auth;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.DialogFragment;

import com.tm.logger.Log;

@RequiresApi(api = Build.VERSION_CODES.M)
public class BiometricFingerPrintManager extends FingerprintManagerCompat.AuthenticationCallback implements BiometricAuthenticationInterface, FingerPrintAuthDialogFragment.CloseDialogCAllBack {

    public static String IS_FAILED_ALERT_DIALOG_KEY = "IS_FAILED_ALERT_DIALOG_KEY";
    private static final String TAG = "BiometricFingerPrintManager";
    /**
     * Set when the dialog pauses and never reset here. A later authentication error is then
     * reported with showFailedAlert false.
     */
    boolean mSelfCancelled = false;
    private Context mContext;
    /**
     * Single use: stopListening cancels it and then clears the field.
     */
    private CancellationSignal mCancellationSignal = new CancellationSignal();
    private BiometricAuthFactory.ShowBiometricCallBack mCallBack;
    /**
     * Holds only the latest dialog; creating another replaces the reference without dismissing the
     * old one.
     */
    private DialogFragment mDdalogFragment;

    BiometricFingerPrintManager(Context context, BiometricAuthFactory.ShowBiometricCallBack Callback) {
        this.mContext = context;
        this.mCallBack = Callback;
    }

    /**
     * @see BiometricUtils#isAvailable(Context)
     */
    @Override
    public boolean isBiometricSupported() {
        return BiometricUtils.isAvailable(mContext) && BiometricUtils.isEnabledByUser(mContext);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void createBiometricPrompt() {
        // mContext must be an AppCompatActivity, because the dialog is added through its support
        // fragment manager even after state is saved.
        mDdalogFragment = new FingerPrintAuthDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_FAILED_ALERT_DIALOG_KEY, false);
        mDdalogFragment.setArguments(args);
        ((FingerPrintAuthDialogFragment) mDdalogFragment).setCloseDialogCallBack(this);
        ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(mDdalogFragment, "dialog").commitAllowingStateLoss();

    }


    @Override
    public void showBiometricPrompt() {

        boolean haveHardware = false;
        if (FingerprintManagerCompat.from(mContext).isHardwareDetected()) {
            haveHardware = true;
        }
        boolean fingerPrintHasEnrolled = false;

        if (FingerprintManagerCompat.from(mContext).hasEnrolledFingerprints()) {
            fingerPrintHasEnrolled = true;
        }

        KeyguardManager myKeyguardManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            myKeyguardManager = mContext.getSystemService(KeyguardManager.class);
        }


        // If any check fails, nothing listens and no callback fires, while the dialog stays open.
        if (haveHardware && fingerPrintHasEnrolled && myKeyguardManager.isKeyguardSecure()) {
            // Uses no crypto object and no flags. The shared signal lets stopListening end the
            // scan.
            FingerprintManagerCompat.from(mContext).authenticate(null, 0, mCancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {

                    super.onAuthenticationError(errMsgId, errString);
                    Log.d(TAG, "onAuthenticationError" + errString);
                    stopListening();
                    dismissDialog();
                    // After onDialogClosed, mSelfCancelled is true, so an error caused by that
                    // cancel shows no failed alert.
                    mCallBack.onFailureShowBiometric(!mSelfCancelled);

                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

                    super.onAuthenticationHelp(helpMsgId, helpString);
                    Log.d(TAG, "onAuthenticationHelp" + helpString);
                    stopListening();
                    dismissDialog();
                    // A help hint is treated as a failure and ends the scan.
                    mCallBack.onFailureShowBiometric(true);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {

                    super.onAuthenticationSucceeded(result);
                    Log.d(TAG, "onAuthenticationSucceeded" + result.toString());
                    // Each outcome stops the scan and dismisses the dialog before notifying the
                    // caller, who may then open the failed prompt.
                    stopListening();
                    dismissDialog();
                    mCallBack.onSuccessShowBiometric();
                }

                @Override
                public void onAuthenticationFailed() {

                    super.onAuthenticationFailed();
                    Log.d(TAG, "onAuthenticationFailed");
                    stopListening();
                    dismissDialog();
                    mCallBack.onFailureShowBiometric(true);
                }
            }, null);
        }
    }


    /**
     * Shows the dialog for a failed authentication, with a retry button.
     */
    @Override
    public void createFailedBiometricPrompt() {
        mDdalogFragment = new FingerPrintAuthDialogFragment();
        Bundle args = new Bundle();
        // True selects the failed layout with its retry button, under a different tag.
        args.putBoolean(IS_FAILED_ALERT_DIALOG_KEY, true);
        mDdalogFragment.setArguments(args);
        ((FingerPrintAuthDialogFragment) mDdalogFragment).setCloseDialogCallBack(this);
        ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(mDdalogFragment, "dialog1").commitAllowingStateLoss();

    }


    /**
     * Stop Listening for scanned biometrics
     */
    public void stopListening() {

        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            // Cleared so that repeated calls, from an outcome and from the dialog's pause, cancel
            // only once.
            mCancellationSignal = null;
        }
    }

    private void dismissDialog() {
        if (mDdalogFragment != null) {
            mDdalogFragment.dismissAllowingStateLoss();
            // Cleared so that a second dismiss, from a button and then an outcome, does nothing.
            mDdalogFragment = null;
        }
    }

    /**
     * On Bottom Sheet dialog dismissed
     */
    @Override
    public void onDialogClosed() {
        // Set before stopListening so that any error callback produced by the cancel sees it.
        mSelfCancelled = true;
        stopListening();
    }

    /**
     * On Bottom Sheet dialog cancelled
     */
    @Override
    public void onDialogCanceled() {
        dismissDialog();
        mCallBack.onCancelButtonClicked();

    }

    /**
     * On Bottom Sheet dialog Retried
     */
    @Override
    public void onDialogRetried() {
        dismissDialog();
        mCallBack.onRetryButtonClicked();
    }
}
