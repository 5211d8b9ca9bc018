/*
 * Builds up to two rows in code. The first is a non-selectable status row whose summary shows
 * CommonUtils.getVoiceCallFlag as it was when the page was created. The second appears only when
 * hasEnterpriseNumber is true, and opens MultipleEnterpriseNumbersActivity for a result.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.MultipleEnterpriseNumbersActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Calls page (MainPrefsActivity.CALLS, shown with the calls tab): whether this account may place
 * calls through the app, and its enterprise numbers when it has any.
 */
public class PreferencesCallsFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.settings_calls_title);
        PreferenceScreen screen = createScreen();

        boolean voiceCall = CommonUtils.getVoiceCallFlag(getActivity());
        // The flag is read once in onCreate, so a change made elsewhere shows only after the page
        // is recreated. A null action plus setSelectable(false) makes the row display-only.
        addEntry(screen, getString(R.string.settings_calls_voice),
                getString(voiceCall ? R.string.settings_enabled : R.string.settings_disabled), null)
                .setSelectable(false);
        if (CommonUtils.hasEnterpriseNumber(getActivity())) {
            addEntry(screen, getString(R.string.settings_enterprise_numbers), null,
                    activityOpener(MultipleEnterpriseNumbersActivity.class));
        }
    }
}
