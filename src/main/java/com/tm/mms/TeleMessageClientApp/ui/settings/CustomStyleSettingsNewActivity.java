/*
 * Inflates customstyle_pref_screen after super.onCreate and adds no listeners of its own. The
 * no-title window feature is requested first, because it must precede any content.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.view.Window;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;

/**
 * Appearance settings (skin, colours, font size) from customstyle_pref_screen; the preferences in
 * it apply their own changes.
 */
public class CustomStyleSettingsNewActivity extends PreferenceActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.customstyle_pref_screen);
    }
}
