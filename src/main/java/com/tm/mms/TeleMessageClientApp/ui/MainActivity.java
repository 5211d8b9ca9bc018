/*
 * Chooses between two action bar modes, keyed on FlavorConfig.supportCustomActionbar: a custom
 * layout with the title hidden, or the standard title set to the flavor's app name. The up arrow
 * is off in both modes.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import androidx.appcompat.app.ActionBar;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * The main screen of this flavor: MainActivityBase's chats page (and calls page when shown), with
 * the flavor's action bar (its custom title view, or the app name).
 */
public class MainActivity extends MainActivityBase {

    /**
     * MainActivityBase calls this once before its toolbar exists (nothing to do then), and the
     * activity base again on the first resume.
     */
    @Override
    public void handleActionBar() throws Exception {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(false);
        // Each branch sets both the title flag and the custom-view flag, so only one of the two is
        // shown whichever mode applies, even on a repeated call.
        if (FlavorConfig.instance().supportCustomActionbar()) {
            actionBar.setCustomView(R.layout.clalit_action);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        } else {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(FlavorConfig.instance().getAppName(this));
        }
    }
}
