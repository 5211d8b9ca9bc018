/*
 * Shows the notification settings screen, trimmed according to the "from" extra, and keeps the
 * summaries of the LED color, reminder count and reminder interval lists matched to their stored
 * values. onCreate loads the XML, removes categories based on "from", attaches a tracking listener
 * to the enable checkbox and looks up the three lists. Any of these lookups can return null once
 * its preference has been removed, which is why onResume checks each one. The change listener is
 * registered in onResume and unregistered in onPause.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.TMListPreference;
import com.tm.mms.TeleMessageClientApp.pref.TrackerPreference;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;

public class NotificationSettingsActivity extends PreferenceActivityBase implements
        OnSharedPreferenceChangeListener {

    private ListPreference reminderInterval;
    private ListPreference reminderNum;
    private TMListPreference ledColor;
    private GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        this.tracker = GoogleAnalyticsTracker.getInstance();
        this.tracker.setAnonymizeIp(true);
        this.tracker.startNewSession("UA-00000000-0", this);
        this.tracker.trackPageView("/NotificationSettingsActivity");

        addPreferencesFromResource(R.xml.notification_pref_screen);

        // With no extra the full screen stays. "notfication" removes the reminder category, and
        // any other value removes the notification title category, the enable checkbox and the
        // group notification category.
        String intentExreaValue = getIntent().getStringExtra("from");
        if (intentExreaValue != null) {
            if (intentExreaValue.equals("notfication")) {
                PreferenceCategory reminder = (PreferenceCategory) findPreference(this
                        .getString(R.string.pref_reminder_category_key));
                this.getPreferenceScreen().removePreference(reminder);
            } else {
                PreferenceScreen prefScreen = this.getPreferenceScreen();
                PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_notification_title));
                prefScreen.removePreference(category);

                prefScreen.removePreference((CheckBoxPreference) findPreference(this
                        .getString(R.string.pref_key_enable_notifications)));
                PreferenceCategory reminder = (PreferenceCategory) findPreference(this
                        .getString(R.string.pref_group_notification_title));
                this.getPreferenceScreen().removePreference(reminder);


            }
        }

        // The lookup returns null when the branch above removed the checkbox, and the null check
        // skips the tracker in that case.
        CheckBoxPreference enableNotification = (CheckBoxPreference) findPreference("pref_key_enable_notifications");
        if (enableNotification != null)
            enableNotification
                    .setOnPreferenceChangeListener(new TrackerPreference(
                            "NotificationPreferenceActivity",
                            "Notifications enable change", "", -1));

        this.ledColor = (TMListPreference) findPreference("pref_blink_led_color_list");
        this.reminderNum = (ListPreference) findPreference("pref_reminder_num_list");
        this.reminderInterval = (ListPreference) findPreference("pref_reminder_interval_list");

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each list may be missing from a trimmed screen, so each summary is set only when its
        // lookup found the preference.
        if (this.ledColor != null)
            this.ledColor.setSummary(ledColor.getValue());
        if (this.reminderNum != null)
            this.reminderNum.setSummary(reminderNum.getValue() + " " + "reminders");
        if (this.reminderInterval != null)
            this.reminderInterval.setSummary(reminderInterval.getValue() + " " + "minutes between intervals");
        this.getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        this.getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        if (key.equals("pref_blink_led_color_list")) {
            this.ledColor.setSummary(ledColor.getValue());
        } else if (key.equals("pref_reminder_num_list")) {
            // A count of "-1" is shown as "Keep Repeating" instead of a number.
            if (reminderNum.getValue().equals("-1")) {
                reminderNum.setSummary("Keep Repeating");
            } else {
                reminderNum.setSummary(reminderNum.getValue() + " "
                        + "reminders");
            }

        } else if (key.equals("pref_reminder_interval_list")) {
            // An interval value of "10" shows as "10 minutes between intervals".
            reminderInterval
                    .setSummary(reminderInterval.getValue()
                            + " "
                            + "minutes between intervals");
        }
    }
}
