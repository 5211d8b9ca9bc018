/*
 * Forces POPUP under PREF_NAME in the launching intent before super.onCreate, replacing any value
 * the caller sent.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;

/**
 * Pop-up settings opened from the main settings list: the pop-up page of MainPrefsActivity on its
 * own.
 */
public class PopupSettingsActivity extends MainPrefsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(PREF_NAME, POPUP);
        super.onCreate(savedInstanceState);
    }
}
