/*
 * Shows the privacy settings screen and manages the address-book privacy switch; turning it on
 * goes through a privacy dialog from ArchiveManager instead of being saved directly. The fragment
 * registers with the default EventBus in onCreate and unregisters in onDestroy. Between those
 * calls, a PrivacyEvent on the main thread sets both the stored flag and the switch according to
 * whether contacts permission is granted. onPopupFinish, the IPrivacy callback passed to
 * showPrivacyDialog, resyncs the switch with the stored value. Each creation starts an analytics
 * session and records a page view.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.CompoundButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.archive.ArchiveManager;
import com.tm.mms.TeleMessageClientApp.archive.IPrivacy;
import com.tm.mms.TeleMessageClientApp.archive.PrivacyEvent;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreferencesPrivacyFragment extends PreferenceFragmentBase implements SharedPreferences.OnSharedPreferenceChangeListener, IPrivacy {

    /**
     * Singleton analytics instance, assigned in onCreate before the screen is inflated.
     */
    private GoogleAnalyticsTracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGoogleAnalyticsTracker();
        addPreferencesFromResource(R.xml.pref_privacy_screen);
        getActivity().setTitle(R.string.pref_category_privacy_configuration);
        initPreferenceKeys();
        // Registered last, so the switch already exists by the time findPreference runs in
        // onMessageEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; without it, the bus would keep delivering
        // events to a destroyed fragment.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Sets two hooks on one switch: the widget listener copies the new state and opens the dialog
     * when it is turned on. The change listener sends enabling through the dialog and stores
     * disabling at once.
     */
    void initPreferenceKeys() {
        final TMSwitchGeneralPreference _checkAB = (TMSwitchGeneralPreference) findPreference(getResources().getString(R.string.pref_enable_ab_privacy));
        if (_checkAB != null) {
            _checkAB.setMyOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _checkAB.setChecked(isChecked);
                    if (isChecked) {
                        ArchiveManager.getInstance(getActivity()).showPrivacyDialog(getActivity(),PreferencesPrivacyFragment.this);
                    }

                }
            });
            _checkAB.setOnPrefChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue must be a Boolean; any other type throws on the cast, and null
                    // throws on unboxing in the if below.
                    Boolean _value = (Boolean) newValue;
                    // Enabling goes through the privacy dialog; disabling is stored directly
                    if (_value) {
                        ArchiveManager.getInstance(getActivity()).showPrivacyDialog(getActivity(),PreferencesPrivacyFragment.this);
                    } else {
                        PrefManager.setBooleanPref(getActivity(), R.string.pref_enable_ab_privacy, _value);
                        return true;
                    }
                    // Both branches accept the change; when enabling, the final stored value is
                    // left to the dialog flow and its callbacks.
                    return true;
                }
            });
        }
    }

    private void initGoogleAnalyticsTracker() {
        tracker = GoogleAnalyticsTracker.getInstance();
        // Set before the session starts, so it applies to that session's page views.
        tracker.setAnonymizeIp(true);
        tracker.startNewSession("UA-XXXXXXXX-X", getActivity());
        tracker.trackPageView("/PrivacySettingsActivity");
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only logs the changed key at debug level; no state is touched.
        Log.d("PreferencesMessagesFragment", key);
    }

    @Override
    public void onPopupFinish() {
        TMSwitchGeneralPreference _checkAB = (TMSwitchGeneralPreference) findPreference(getResources().getString(R.string.pref_enable_ab_privacy));
        if (_checkAB != null) {
            // Reads the stored flag with a default of false, so if nothing was saved the switch
            // shows off.
            _checkAB.setChecked(PrefManager.getBooleanPref(getContext(), R.string.pref_enable_ab_privacy, false));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PrivacyEvent event) {
        TMSwitchGeneralPreference _checkAB = (TMSwitchGeneralPreference) findPreference(getResources().getString(R.string.pref_enable_ab_privacy));
        // Address book privacy stays enabled only if contacts permission was granted
        if (CommonUtils.checkPermission(getContext(), Manifest.permission.READ_CONTACTS)) {
            PrefManager.setBooleanPref(getContext(), R.string.pref_enable_ab_privacy, true);
            _checkAB.setChecked(true);
        } else {
            PrefManager.setBooleanPref(getContext(), R.string.pref_enable_ab_privacy, false);
            _checkAB.setChecked(false);
        }
    }



}
