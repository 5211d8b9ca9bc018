/*
 * Shows a startup dialog at most once per app version, then opens SplashActivity and finishes
 * itself. onCreate goes straight to SplashActivity when launched back from settings; otherwise it
 * inflates the layout and lets the inner InfoScreen decide. InfoScreen reads a per-version flag
 * from the default SharedPreferences. It then either skips the dialog or shows one that cannot be
 * cancelled and whose two buttons both lead to SplashActivity. Only the negative button writes the
 * flag, so later launches of the same version skip the dialog.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class InfoScreenActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras can be absent on a normal launch, so the null check guards the flag lookup; a
        // missing key reads as false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            if (bundle.getBoolean("onReturnFromSettingsKey")) {
                startSignInActivityAndExit();
                return;
            }
        }

        // Reached only when not returning from settings; InfoScreen then either keeps this screen
        // up under its dialog or exits at once.
        setContentView(R.layout.info_screen);
        InfoScreen welcomeDialog = new InfoScreen(this);
        welcomeDialog.show();
    }

    /**
     * Starts SplashActivity and finishes this activity so it does not stay behind it; the inner
     * class has its own private copy, used by the dialog callbacks.
     */
    public void startSignInActivityAndExit() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void handleActionBar() throws Exception {
        getSupportActionBar().hide();
    }

    private class InfoScreen {

        /**
         * The preference key joins this prefix with the app's versionCode, e.g. versionCode 42
         * gives "getting_started_42", so "do not show again" lasts only until the version changes.
         */
        private String GETTING_STARTED_PREFIX = "getting_started_";
        private Activity mActivity;

        public InfoScreen(Activity activity) {
            mActivity = activity;
        }

        /**
         * Looks up this package's own info; on NameNotFoundException it prints the stack trace and
         * returns null.
         */
        private PackageInfo getPackageInfo() {

            PackageInfo pi = null;
            try {
                pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return pi;
        }

        public void show() {
            PackageInfo versionInfo = getPackageInfo();

            String gettingStartedKey = GETTING_STARTED_PREFIX + versionInfo.versionCode;
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // Defaults to true, so on a fresh install or after a version change the dialog shows
            // unless the API-level check below suppresses it.
            boolean showGettingStarted = prefs.getBoolean(gettingStartedKey, true);

            // Android 4.4 and above never shows the getting started dialog
            if (!showGettingStarted || CommonUtils.IsKitKatAndAbove()) {
                startSignInActivityAndExit();
            } else {
                String strAppName = getApplicationContext().getResources().getString(R.string.app_label);
                String strTxt = getApplicationContext().getResources().getString(R.string.app_getting_started_text);


                // The title joins the app label and versionName, e.g. label "App" and version
                // "2.1" give "App v2.1".
                String appName = strAppName + " v" + versionInfo.versionName;

                // show the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                        .setTitle(appName)
                        .setMessage(strTxt)
                        .setPositiveButton(R.string.continue_on, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startSignInActivityAndExit();
                            }
                        })
                        .setNegativeButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Stores false under the version-specific key with commit, which
                                // writes synchronously, before navigating away.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(gettingStartedKey, false);
                                editor.commit();
                                dialog.dismiss();
                                startSignInActivityAndExit();
                            }
                        });

                // Consumes every key except HOME, including BACK, so together with
                // setCancelable(false) the user can leave only through one of the two buttons.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_HOME) {
                            return false;
                        }
                        return true;
                    }
                });

                builder.setCancelable(false);

                AlertDialog dialog = builder.show();
                // Hands the shown dialog to the IdleTimeManager singleton.
                IdleTimeManager.getInstance().setDialogCallback(dialog);
            }
        }

        private void startSignInActivityAndExit() {
            Intent intent = new Intent(mActivity, SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
