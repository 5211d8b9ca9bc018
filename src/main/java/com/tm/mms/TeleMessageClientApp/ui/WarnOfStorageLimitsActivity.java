/*
 * Shows an alert about storage limits by filling in the AlertActivity parameters. The positive
 * button opens the storage preferences screen, and this activity then finishes.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.settings.StoragePreferencesActivity;

/**
 * Warning about current storage limits dialog.
 */
public class WarnOfStorageLimitsActivity extends AlertActivity
        implements DialogInterface.OnClickListener {
    private static final String LOG_TAG = "WarnOfStorageLimitsActivity";

    /**
     * Compared with the which argument in onClick, which is registered as the positive button's
     * listener.
     */
    private static final int POSITIVE_BUTTON = DialogInterface.BUTTON_POSITIVE;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        AlertController.AlertParams p = mAlertParams;
        p.mTitle = getString(R.string.storage_limits_title);
        p.mMessage = getString(R.string.storage_limits_message);
        p.mPositiveButtonText = getString(R.string.storage_limits_setting);
        p.mNegativeButtonText = getString(R.string.storage_limits_setting_dismiss);
        p.mPositiveButtonListener = this;

        setupAlert();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Launches the settings screen only for the positive button; finish runs for any button
        // value that reaches this listener.
        if (which == POSITIVE_BUTTON) {
            startActivity(new Intent(this, StoragePreferencesActivity.class));
        }
        finish();
    }
}
