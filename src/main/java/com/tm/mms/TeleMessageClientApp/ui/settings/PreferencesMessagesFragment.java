/*
 * Inflates the messaging settings screen from XML, then removes the entries that do not apply
 * before anything is shown. Which entries go depends on the IP-messaging flag of the CommonUtils
 * singleton, the flavor's SMS permission and whether short codes are configured. While the page is
 * in front it listens for preference changes and keeps the MMS size limit's summary in step with
 * the chosen entry.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * Messaging settings page (MainPrefsActivity.MESSAGES), the fragment form of
 * MessagingNewActivity: the same screen with the categories that do not apply removed (callback
 * in IP mode, SMS and enter-is-send otherwise, SMS when the flavor allows no SMS, short codes
 * without short-code support).
 */
public class PreferencesMessagesFragment extends PreferenceFragmentBase implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null when the inflated screen holds no entry with this key; updateSummary checks for that
     * before every use.
     */
    private ListPreference mMmsSizeLimit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.messages_prefs_screen);
        getActivity().setTitle(R.string.settings_messages_title);

        PreferenceScreen screen = getPreferenceScreen();
        CommonUtils utils = CommonUtils.getInstance(getActivity());
        // Each removal is independent of the others, and a key that is already absent changes
        // nothing, so the branches can overlap safely across XML variants.
        if (utils.getSupportIpMessaging()) {
            remove(screen, "pref_key_callback_settings");
            if (!FlavorConfig.instance().isAllowSms()) {
                remove(screen, "pref_key_sms_settings");
                remove(screen, getString(R.string.pref_key_sms_turn_on));
            }
        } else {
            remove(screen, "pref_key_sms_settings");
            remove(screen, getString(R.string.pref_enter_is_send_title_key));
        }
        if (!utils.getSupportShortCode()) {
            remove(screen, "pref_short_code_category_key");
        }
        // Looked up only after the removals, so it is null if its entry was taken off the screen
        // above.
        mMmsSizeLimit = (ListPreference) findPreference("pref_key_maximum_mms_size_limit");
    }

    /**
     * findPreference searches the whole tree, but removePreference only drops direct children of
     * the screen, so the keys passed in are expected to be top-level categories or entries.
     */
    private static void remove(PreferenceScreen screen, String key) {
        Preference preference = screen.findPreference(key);
        if (preference != null) {
            screen.removePreference(preference);
        }
    }

    @Override
    public void onResume() {
        // The summary is refreshed first because changes made while the page was paused were not
        // heard; the listener then stays registered until onPause.
        super.onResume();
        updateSummary();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no change callbacks reach the fragment while
        // it is not in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the size limit has a summary to keep up to date; every other key is ignored.
        if ("pref_key_maximum_mms_size_limit".equals(key)) {
            updateSummary();
        }
    }

    private void updateSummary() {
        // getEntry returns the visible label of the stored value, not the value itself, and is
        // null when the value matches no entry, which leaves the summary empty.
        if (mMmsSizeLimit != null) {
            mMmsSizeLimit.setSummary(mMmsSizeLimit.getEntry());
        }
    }
}
