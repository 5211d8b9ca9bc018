package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Turns the parameters an AlertActivity collected into an AlertDialog.
 */
public class AlertController {

    /** What the dialog shows; a button without text is left out. */
    public static class AlertParams {
        public CharSequence mTitle;
        public CharSequence mMessage;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;
        public boolean mCancelable = true;

        public void apply(AlertDialog.Builder builder) {
            builder.setTitle(mTitle);
            builder.setMessage(mMessage);
            if (mPositiveButtonText != null) {
                builder.setPositiveButton(mPositiveButtonText, mPositiveButtonListener);
            }
            if (mNegativeButtonText != null) {
                builder.setNegativeButton(mNegativeButtonText, mNegativeButtonListener);
            }
            builder.setCancelable(mCancelable);
        }
    }
}
