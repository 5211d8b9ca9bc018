/*
 * Shows the reminder preference screen and keeps the summaries of the reminder count and interval
 * lists matched to their stored values. The summaries are set in onResume and then refreshed by
 * onSharedPreferenceChanged. That listener is registered in onResume and unregistered in onPause,
 * so it only runs while the fragment is in the foreground. On creation it also starts an analytics
 * session, records a page view and wires the reminder switches.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.CompoundButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;

public class ReminderNotificationFragment extends PreferenceFragmentBase implements
        SharedPreferences.OnSharedPreferenceChangeListener {


    private ListPreference reminderNum;
    private ListPreference reminderInterval;
    private GoogleAnalyticsTracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google analytics initializations
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setAnonymizeIp(true);
        tracker.startNewSession("UA-XXXXXXXX-X", getActivity());
        tracker.trackPageView("/NotificationSettingsActivity");

        addPreferencesFromResource(R.xml.reminder_pref_screen);

        getActivity().setTitle(R.string.reminders);


        // These keys must match the ones tested in onSharedPreferenceChanged; findPreference
        // returns null when the screen has no such key.
        reminderNum = (ListPreference) findPreference("pref_reminder_num_list");
        reminderInterval = (ListPreference) findPreference("pref_reminder_interval_list");


        TMSwitchGeneralPreference switchPref = (TMSwitchGeneralPreference) findPreference(getString(R.string.pref_reminder_cb_key));
        setOnCheckedChanged(switchPref);

        // The sound switch is wired only when the screen contains it; the main switch is passed
        // without a check, and setOnCheckedChanged skips a null preference.
        switchPref = (TMSwitchGeneralPreference) findPreference(getString(R.string.pref_reminder_sound_cb_key));
        if (switchPref != null)
            setOnCheckedChanged(switchPref);


    }


    @Override
    public void onResume() {
        super.onResume();

        if(reminderNum != null){
            // The summary is the stored value followed by the localized word, e.g. a value of 3
            // shows "3 " plus the reminders string.
            reminderNum.setSummary(reminderNum.getValue() + " " + getString(R.string.reminders));
        }
        if(reminderInterval != null)
            reminderInterval.setSummary(getString(R.string.pref_reminder_every_x_minutes,reminderInterval.getValue()));

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Returning true accepts every change, so choosing from this list updates the
        // stored reminder count.
        reminderNum.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    // Update summaries whenever there is a change in the numbers selected
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A count of -1 shows the keep-repeating text instead of a number; the interval value is
        // formatted into the every-x-minutes string.
        if (key.equals("pref_reminder_num_list")) {
            if (reminderNum.getValue().equals("-1"))
                reminderNum.setSummary(getString(R.string.pref_reminder_keep_repeating));
            else
                reminderNum.setSummary(reminderNum.getValue() + " " + getString(R.string.reminders));
        } else if (key.equals("pref_reminder_interval_list")) {
            reminderInterval.setSummary(getString(R.string.pref_reminder_every_x_minutes, reminderInterval.getValue()));

        }
    }

    @SuppressWarnings("deprecation")
    public void setOnCheckedChanged(final TMSwitchGeneralPreference pref) {

        // Copies the state of the switch widget onto the preference, so the preference's checked
        // state follows each toggle.
        if (pref != null) {

            pref.setMyOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    pref.setChecked(isChecked);
                }
            });
        }
    }
}
