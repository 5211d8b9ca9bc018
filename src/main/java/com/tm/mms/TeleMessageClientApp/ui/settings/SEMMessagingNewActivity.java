/*
 * Messaging settings screen that, after the base class builds it, adds a TrackerPreference change
 * listener to the SMS reassembly checkbox and removes the MMS settings category when MmsConfig
 * reports MMS disabled.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.tm.mms.TeleMessageClientApp.MmsConfig;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.TrackerPreference;

public class SEMMessagingNewActivity extends MessagingNewActivity {
    private static final String TAG="MessagingPreferenceActivity";
    
    // Preference keys
    private static final String MMS_SETTINGS = "pref_key_mms_settings";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The reassembly key must resolve to a CheckBoxPreference in the inherited screen, or the
        // cast below fails.
        Preference reassemblyPref = findPreference(getString(R.string.pref_key_reassembly_sms));
        ((CheckBoxPreference)reassemblyPref).setOnPreferenceChangeListener(new TrackerPreference(TAG, "Message reassembly enable change", "", -1));
        
        //Remove MMS Category if MMS is disabled
        if(!MmsConfig.getMmsEnabled()) {
            // removePreference on the screen only removes a direct child, so the category must sit
            // at the top level.
            PreferenceCategory mmsPref = (PreferenceCategory) findPreference(MMS_SETTINGS);
            getPreferenceScreen().removePreference(mmsPref);
        }
    }
}
