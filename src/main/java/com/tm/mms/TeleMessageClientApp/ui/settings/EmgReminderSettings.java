/*
 * Shows the emergency reminder preference screen and keeps the summaries of its two lists,
 * reminder count and minutes between reminders, matched to their stored values. onCreate loads the
 * screen from XML and looks up both lists. onResume writes their first summaries and registers
 * this activity as a shared-preference listener, and onPause unregisters it, so summaries are only
 * rebuilt while the screen is in the foreground. onSharedPreferenceChanged rebuilds the summary of
 * whichever list changed.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;

public class EmgReminderSettings extends PreferenceActivityBase implements
		OnSharedPreferenceChangeListener {

	private ListPreference reminderInterval;
	private ListPreference reminderNum;
	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before any content is set, so this comes ahead of
		// super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		this.tracker = GoogleAnalyticsTracker.getInstance();
		this.tracker.setAnonymizeIp(true);
		this.tracker.startNewSession("UA-00000000-0", this);
		this.tracker.trackPageView("/EmgSettingsActivity");

		addPreferencesFromResource(R.xml.emgreminder_pref_screen);

		// Both keys must exist in emgreminder_pref_screen, because onResume and the change handler
		// use these fields without null checks.
		this.reminderNum = (ListPreference) findPreference("pref_emg_reminder_num_list");
		this.reminderInterval = (ListPreference) findPreference("pref_emg_reminder_interval_list");

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The summary is the raw value plus the localized reminds text, so a value of "3" shows as
		// "3 " followed by that text.
		this.reminderNum.setSummary(reminderNum.getValue() + " "
				+ this.getString(R.string.pref_reminder_reminds));
		this.reminderInterval
				.setSummary(reminderInterval.getValue()
						+ " "
						+ this.getString(R.string.pref_reminder_minutes_between));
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
		Log.d("aaaaaaaaaaaaaaa", key);

		// A count of "-1" is shown as the keep-repeating text rather than as a number, and changes
		// to any other key are ignored.
		if (key.equals("pref_emg_reminder_num_list")) {
			if (reminderNum.getValue().equals("-1")) {
				reminderNum
						.setSummary(this.getString(R.string.pref_reminder_keep_repeating));
			} else {
				reminderNum.setSummary(reminderNum.getValue() + " "
						+ this.getString(R.string.pref_reminder_reminds));
			}

		} else if (key.equals("pref_emg_reminder_interval_list")) {
			reminderInterval
					.setSummary(reminderInterval.getValue()
							+ " "
							+ this.getString(R.string.pref_reminder_minutes_between));
		}
	}

}
