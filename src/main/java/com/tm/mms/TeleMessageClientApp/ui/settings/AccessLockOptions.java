/*
 * Writes SECURITY under PREF_NAME into the launching intent before super.onCreate, so whatever
 * super.onCreate reads under that key is SECURITY, overriding any value the caller sent.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;

/**
 * Access lock (PIN) options opened from the main settings list: the security page of
 * MainPrefsActivity on its own.
 */
public class AccessLockOptions extends MainPrefsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(PREF_NAME, SECURITY);
        super.onCreate(savedInstanceState);
    }
}
