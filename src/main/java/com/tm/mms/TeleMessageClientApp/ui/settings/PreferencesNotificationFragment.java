/*
 * Inflates the notification settings screen and, depending on the host activity's intent, keeps
 * the notification half, only the reminder half (retitled as reminders), or both when no "from"
 * extra was sent. While the page is in front it listens to every preference change and rewrites
 * the summaries of the LED colour, reminder count and reminder interval lists, so the text under
 * each list always shows the stored choice.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.tm.mms.TeleMessageClientApp.R;

/**
 * Notification settings page (MainPrefsActivity.NOTIFICATION), the fragment form of
 * NotificationSettingsActivity. The host's "from" extra picks the half to show: "notfication"
 * drops the reminder category, any other value keeps only the reminders.
 */
public class PreferencesNotificationFragment extends PreferenceFragmentBase implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each may be null when its key is not on the screen, for example after its category was
     * removed in onCreate; every use checks for null first.
     */
    private ListPreference mLedColor;
    private ListPreference mReminderNum;
    private ListPreference mReminderInterval;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.notification_pref_screen);
        getActivity().setTitle(R.string.settings_notifications_title);

        PreferenceScreen screen = getPreferenceScreen();
        // A null extra skips both branches, so the full screen with both halves remains.
        String from = getActivity().getIntent().getStringExtra("from");
        if (from != null) {
            // The comparison is exact, so any other value, including another spelling, takes the
            // reminders-only branch.
            if (from.equals("notfication")) {
                remove(screen, getString(R.string.pref_reminder_category_key));
            } else {
                getActivity().setTitle(R.string.reminders);
                remove(screen, getString(R.string.pref_notification_title));
                remove(screen, getString(R.string.pref_key_enable_notifications));
                remove(screen, getString(R.string.pref_group_notification_title));
            }
        }
        mLedColor = (ListPreference) findPreference("pref_blink_led_color_list");
        mReminderNum = (ListPreference) findPreference("pref_reminder_num_list");
        mReminderInterval = (ListPreference) findPreference("pref_reminder_interval_list");
    }

    /**
     * Keys that are not found are ignored, so a screen variant without one of them does not fail.
     */
    private static void remove(PreferenceScreen screen, String key) {
        Preference preference = screen.findPreference(key);
        if (preference != null) {
            screen.removePreference(preference);
        }
    }

    @Override
    public void onResume() {
        // Summaries are recomputed on resume because changes made while paused were missed; the
        // listener is then registered until onPause.
        super.onResume();
        updateSummaries();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key refreshes all three summaries, which is cheap and always covers the key that
        // changed.
        updateSummaries();
    }

    private void updateSummaries() {
        if (mLedColor != null) {
            mLedColor.setSummary(mLedColor.getEntry());
        }
        // A list with no stored value keeps the summary given in XML.
        if (mReminderNum != null && mReminderNum.getValue() != null) {
            // "-1" means the reminder repeats without limit.
            mReminderNum.setSummary("-1".equals(mReminderNum.getValue())
                    ? getString(R.string.pref_reminder_keep_repeating)
                    : mReminderNum.getValue() + " " + getString(R.string.reminders));
        }
        if (mReminderInterval != null && mReminderInterval.getValue() != null) {
            // The stored value fills the placeholder of the format string; for example a stored
            // "5" is inserted as the number of minutes.
            mReminderInterval.setSummary(getString(R.string.pref_reminder_every_x_minutes, mReminderInterval.getValue()));
        }
    }
}
