/*
 * Shows the fingerprint bottom sheet in one of two layouts and turns its lifecycle and button taps
 * into CloseDialogCAllBack calls. onCreate picks the layout from the IS_FAILED_ALERT_DIALOG_KEY
 * argument, and the failed layout adds a retry button. A pause reports onDialogClosed, cancel
 * reports onDialogCanceled and retry reports onDialogRetried.
 */
package com.tm.mms.TeleMessageClientApp.biometric_auth;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.tm.mms.TeleMessageClientApp.R;

public class FingerPrintAuthDialogFragment extends BottomSheetDialogFragment {

    private boolean isFailedDialog;
    private CloseDialogCAllBack mCallBack;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setCloseDialogCallBack must be called before the dialog is shown. The callback lives
        // only in a field and is not restored with the fragment, so a dialog restored after its
        // activity was recreated is closed; the new activity starts its own prompt.
        setRetainInstance(false);
        if (mCallBack == null) {
            dismissAllowingStateLoss();
        }
        Bundle bundle = this.getArguments();
        // Arguments must be set before the fragment is created, as both prompt methods of the
        // manager do. A missing key defaults to the failed layout.
        isFailedDialog = bundle.getBoolean(BiometricFingerPrintManager.IS_FAILED_ALERT_DIALOG_KEY, true);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view;
        // Both layouts need a cancel_button, but only the failed one needs a retry_button.
        if (isFailedDialog) {
            view = inflater.inflate(R.layout.finger_print_failed_auth_dialog, container, false);

            ((AppCompatButton) view.findViewById(R.id.retry_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field is read at tap time, so a callback set after the view is built is
                    // still used.
                    mCallBack.onDialogRetried();
                }
            });

        } else {
            view = inflater.inflate(R.layout.finger_print_auth_dialog_fragment_layout, container, false);
        }

        ((AppCompatButton) view.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mCallBack.onDialogCanceled();
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, including when the activity goes to the background, so the manager
        // stops the scan whenever the dialog leaves the foreground.
        mCallBack.onDialogClosed();
    }


    public void setCloseDialogCallBack(CloseDialogCAllBack closeDialogCallback) {
        this.mCallBack = closeDialogCallback;
    }


    public interface CloseDialogCAllBack {

        void onDialogClosed();

        void onDialogRetried();

        void onDialogCanceled();
    }
}
