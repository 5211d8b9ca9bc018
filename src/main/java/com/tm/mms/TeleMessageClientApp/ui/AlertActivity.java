package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;

/**
 * An activity that is only a dialog (use a translucent theme). Subclasses fill mAlertParams in
 * onCreate and call setupAlert(); the activity finishes when the dialog goes away.
 */
public class AlertActivity extends Activity {

    protected AlertController.AlertParams mAlertParams;
    protected AlertDialog mAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlertParams = new AlertController.AlertParams();
    }

    protected void setupAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mAlertParams.apply(builder);
        mAlert = builder.create();
        mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        mAlert.show();
        IdleTimeManager.getInstance().setDialogCallback(mAlert);
    }

    @Override
    protected void onDestroy() {
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.setOnDismissListener(null);
            mAlert.dismiss();
        }
        super.onDestroy();
    }
}
