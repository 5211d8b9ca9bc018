/*
 * Builds the messaging settings screen and trims it to the device's features. onCreate loads the
 * XML and removes the callback category when IP messaging is supported; otherwise it removes the
 * SMS settings and enter-is-send categories. It also drops the short-code category when short
 * codes aren't supported. onResume syncs the SMS-on checkbox with the messaging state on KitKat
 * and later, sets the MMS size summary and registers the change listener, which onPause
 * unregisters. Toggling SMS-on opens the platform's default-SMS-app change screen or the wireless
 * settings, or else sets IP-only mode directly.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.messagingstate.IMessagingState;
import com.tm.mms.TeleMessageClientApp.pref.MinLengthEditTextPreference;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class MessagingNewActivity extends PreferenceActivityBase implements
        OnSharedPreferenceChangeListener {

    /**
     * The callback fields are assigned only in onCreate's non-IP branch, so they stay null when IP
     * messaging is supported.
     */
    protected MinLengthEditTextPreference _setCallbackNumberPref;

    protected CheckBoxPreference _allowCallback;
    protected CheckBoxPreference _smsTurnOn;
    private ListPreference priority;
    private ListPreference mmsSizeLimit;// to support mms size
    // limit
    private GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before content is set, so this comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        this.tracker = GoogleAnalyticsTracker.getInstance();
        this.tracker.setAnonymizeIp(true);
        this.tracker.startNewSession("UA-00000000-0", this);
        this.tracker.trackPageView("/MessagingNewActivity");

        addPreferencesFromResource(R.xml.messages_prefs_screen);

        // This flag decides which categories onCreate removes and whether the callback fields get
        // assigned.
        boolean isIP = CommonUtils.getInstance(this.getBaseContext()).getSupportIpMessaging();

        if (isIP) {
            PreferenceCategory callbackCategory = (PreferenceCategory) findPreference("pref_key_callback_settings");
            this.getPreferenceScreen().removePreference(callbackCategory);
        } else {
            PreferenceCategory smsSettingsCat = (PreferenceCategory) findPreference("pref_key_sms_settings");
            this.getPreferenceScreen().removePreference(smsSettingsCat);
            _setCallbackNumberPref = (MinLengthEditTextPreference) findPreference(getString(R.string.pref_key_set_callback_number));
            _allowCallback = (CheckBoxPreference) findPreference(this
                    .getString(R.string.pref_key_send_callback));
            // The callback number gets a minimum length of 10 through MinLengthEditTextPreference.
            _setCallbackNumberPref.setMinLength(10);
            // The enter-is-send category is looked up by the pref_enter_is_send_title_key string.
            PreferenceCategory functionalitySettingsCat = (PreferenceCategory) findPreference(this
                    .getString(R.string.pref_enter_is_send_title_key));
            this.getPreferenceScreen().removePreference(functionalitySettingsCat);
        }
        if (!CommonUtils.getInstance(this).getSupportShortCode()) {
            PreferenceCategory shortCodeCat = (PreferenceCategory) findPreference("pref_short_code_category_key");
            this.getPreferenceScreen().removePreference(shortCodeCat);
        }
        mmsSizeLimit = (ListPreference) findPreference("pref_key_maximum_mms_size_limit");
        _smsTurnOn = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_key_sms_turn_on));
        // show_enable_sms defaults to true. When it is false the checkbox is disabled and
        // unchecked, and because the listener is only registered in onResume, this unchecking
        // doesn't start the default-app flow.
        boolean showIt = PrefManager.getBooleanPref(getApplicationContext(), R.string.show_enable_sms, true);
        _smsTurnOn.setEnabled(showIt);
        if (!showIt) {
            _smsTurnOn.setChecked(false);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On KitKat and later the checkbox mirrors allowAppActivation. It is set before the
        // listener is registered below, so the sync itself doesn't trigger the SMS-on handling.
        if (CommonUtils.IsKitKatAndAbove()) {
            IMessagingState stat = DefaultMessagingManager.getInstance(getApplicationContext()).getMessagingState();
            _smsTurnOn.setChecked(stat.allowAppActivation());
        }
        // The summary shows the entry label, not the stored raw value.
        mmsSizeLimit.setSummary(mmsSizeLimit.getEntry());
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

        if (key.equals("pref_key_maximum_mms_size_limit")) {
            mmsSizeLimit.setSummary(mmsSizeLimit.getEntry());
        } else if (key.equals("pref_key_set_callback_number")) {
            // This branch depends on the non-IP setup in onCreate, the only place the callback
            // number field is assigned.
            _setCallbackNumberPref.setSummary(_setCallbackNumberPref.getText());
        } else if (key.equals(getResources().getString(R.string.pref_key_sms_turn_on))) {
            // A missing SMS-on value is read as true.
            boolean doSet = sharedPreferences.getBoolean(key, true);
            IMessagingState stat = DefaultMessagingManager.getInstance(getApplicationContext()).getMessagingState();
            String packageName = getPackageName();
            // Turning SMS on while the app is not activated asks the platform to make this package
            // the default SMS app, with request code 1.
            if (doSet && !stat.allowAppActivation()) {//We want to set the default messaging app that is now not default
                Intent intent =
                        new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                        packageName);
                startActivityForResult(intent, 1);

            } else {
                // In every other case on Android 6 and higher, which covers turning off and
                // turning on while already activated, the chooser opens with no package extra and
                // request code 2.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // On Android 6 and higher, open the default messaging app chooser without a package
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    startActivityForResult(intent, 2);
                } else {
                    // Below Android 6, turning SMS off while activated on KitKat or later sets
                    // show_once and opens the wireless settings with request code 2.
                    if (!doSet && CommonUtils.IsKitKatAndAbove() && stat.allowAppActivation()) {//We want to remove default messaging and show it
                        PrefManager.setBooleanPref(getApplicationContext(), R.string.show_once, true);
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivityForResult(intent, 2);
                    } else {//no need to set default
                        // Otherwise IP-only mode is set to the opposite of the checkbox, so
                        // checked gives false and unchecked gives true.
                        CommonUtils.getInstance(this.getApplicationContext()).setOnlyIpMessaing(this, !doSet);
                    }
                }
            }
        }
    }

}
