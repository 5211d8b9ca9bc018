/*
 * Builds the screen only from the advanced_pref_screen XML. The title feature is dropped before
 * super.onCreate, because requestWindowFeature must run before any content is added.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.view.Window;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;

/**
 * Advanced settings screen of the main settings list (advanced_pref_screen).
 */
public class AdvancedSettingsActivity extends PreferenceActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.advanced_pref_screen);
    }
}
