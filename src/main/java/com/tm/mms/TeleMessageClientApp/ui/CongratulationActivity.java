/*
 * A full-screen greeting with its action bar hidden. The start button and the back key both go
 * through done. done writes two completion flags, asks FlavorConfig for the follow-up Intent,
 * starts it in a fresh task and finishes this screen.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * Shown once after the first sign in. Leaving it (button or back) marks it done
 * (congratulationactivity_done, CLOSED_CONGATULATION_ACTIVITY_PREF) and opens the flavor's next
 * screen.
 */
public class CongratulationActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congratulation);
        findViewById(R.id.congratulation_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    /**
     * Back does not just close the screen. It completes it the same way the button does, so
     * leaving by back also sets the flags and opens the next screen.
     */
    @Override
    public void onBackPressed() {
        done();
    }

    private void done() {
        PrefManager.setBooleanPref(this, R.string.congratulationactivity_done, true);
        // The same fact is stored twice: in the PrefManager preference and under a raw key in the
        // default shared preferences. Code that reads either store sees the screen as done.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("CLOSED_CONGATULATION_ACTIVITY_PREF", true).apply();
        Intent next = FlavorConfig.instance().createIntentFromCongratulationActivity(this);
        // NEW_TASK together with CLEAR_TASK removes this screen and everything below it from the
        // back stack, so back from the next screen cannot return here.
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(next);
        finish();
    }

    @Override
    public void handleActionBar() throws Exception {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
}
