/*
 * Routing activity with no screen of its own. onCreate reads the stored sign-in flag and builds
 * the next intent: either from the flavor configuration, which receives the incoming intent, or
 * for LoginActivity. It then starts that intent and finishes itself.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.os.Bundle;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * Start routing: a signed-in user goes to the flavor's main screen (keeping the incoming extras it
 * copies, such as onReturnFromSettingsKey), anyone else to sign in. It shows nothing itself.
 */
public class SplashActivity extends ActivityBase {

    private static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next;
        // The flag defaults to false, so a missing preference routes to sign-in.
        if (PrefManager.getBooleanPref(this, R.string.signin_is_activated_key, false)) {
            Log.d(TAG, "signed in, main screen");
            next = FlavorConfig.instance().createIntentFroActiveUser(this, getIntent(), true);
        } else {
            Log.d(TAG, "not signed in, login");
            next = new Intent(this, LoginActivity.class);
        }
        startActivity(next);
        // Finishing right after starting the next screen keeps this activity out of the back
        // stack, so Back never lands on an empty screen.
        finish();
    }

    @Override
    public void handleActionBar() throws Exception {
        // getSupportActionBar() returns null when the theme has no action bar, hence the check
        // before hiding it.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
}
