/*
 * Reuses the messaging settings screen that MessagingNewActivity builds and removes entries from
 * it. The whole reassembly category goes, along with the MMS priority, auto retrieval and roaming
 * retrieval items inside the MMS category. super.onCreate must load the screen before these
 * lookups run.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.tm.mms.TeleMessageClientApp.R;

public class IPMessagingNewActivity extends MessagingNewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceCategory reassemblySettings = (PreferenceCategory)findPreference("pref_key_reassembly_settings");
        this.getPreferenceScreen().removePreference(reassemblySettings);

        PreferenceCategory mmsSettings = (PreferenceCategory)findPreference("pref_key_mms_settings");
        Preference mmsPriority = findPreference(getString(R.string.pref_priority_mms_key));
        // These items are removed through their MMS category rather than the root screen, because
        // removePreference only looks among a group's direct children.
        mmsSettings.removePreference(mmsPriority);
        Preference mmsAutoRetrieval = findPreference("pref_key_mms_auto_retrieval");
        mmsSettings.removePreference(mmsAutoRetrieval);
        Preference alowMMSRetrievalDuringRoaming = findPreference("pref_key_mms_retrieval_during_roaming");
        mmsSettings.removePreference(alowMMSRetrievalDuringRoaming);

    }


}
