package com.tm.mms.TeleMessageClientApp.pref;

import android.preference.Preference;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Change listener that reports each preference change as an analytics event (category, action,
 * label, value) and lets the change through.
 */
public class TrackerPreference implements Preference.OnPreferenceChangeListener {
    private final String _category;
    private final String _action;
    private final String _label;
    private final int _value;

    public TrackerPreference(String category, String action, String label, int value) {
        _category = category;
        _action = action;
        _label = label;
        _value = value;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        GoogleAnalyticsTracker.getInstance().trackEvent(_category, _action, _label, _value);
        return true;
    }
}
