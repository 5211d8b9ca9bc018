/*
 * Builds its screen in code through the base class's createScreen: a checkbox, and a
 * MinLengthEditTextPreference that depends on it, so the number is disabled while sending is off.
 * The summary starts as the stored number, and the change listener keeps it current, showing
 * nothing when the value trims to empty. The listener itself accepts every change; the minimum
 * length is configured on the preference.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.MinLengthEditTextPreference;

/**
 * Callback settings page (MainPrefsActivity.CALLBACK, opened from the chats page): whether a
 * callback number goes with sent messages, and the number itself (at least 10 digits, as in
 * MessagingNewActivity). Values are stored under the same keys the messaging screens use.
 */
public class PreferencesCallbackFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.settings_callback_title);
        PreferenceScreen screen = createScreen();

        CheckBoxPreference sendCallback = new CheckBoxPreference(getActivity());
        sendCallback.setKey(getString(R.string.pref_key_send_callback));
        sendCallback.setTitle(R.string.settings_callback_send);
        screen.addPreference(sendCallback);

        final MinLengthEditTextPreference number = new MinLengthEditTextPreference(getActivity());
        number.setKey(getString(R.string.pref_key_set_callback_number));
        number.setTitle(R.string.settings_callback_number);
        number.setDialogTitle(R.string.settings_callback_number);
        number.setMinLength(10);
        screen.addPreference(number);
        // Called after addPreference, so the checkbox key can be found on this screen.
        number.setDependency(sendCallback.getKey());
        number.setSummary(number.getText());
        number.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = newValue == null ? "" : newValue.toString().trim();
                // Input of only spaces trims to empty, and the summary is set to null, which
                // clears the summary line instead of showing blanks.
                preference.setSummary(TextUtils.isEmpty(value) ? null : value);
                return true;
            }
        });
    }
}
