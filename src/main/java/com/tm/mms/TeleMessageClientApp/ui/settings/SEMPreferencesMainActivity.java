/*
 * Builds the main settings screen from its XML and wires each entry to open its sub-screen through
 * startActivityForResult with request code 500. Some entries depend on device and server state.
 * The emgReminder entry is removed unless short codes are supported, and the whole secure category
 * is removed unless the server is in enhanced mode. In enhanced mode the TTL and PIN enforcement
 * entries show their values as right-hand text, and the access lock entry opens its options only
 * when the PIN code is enforced; otherwise it is removed.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.TMPreference;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class SEMPreferencesMainActivity extends PreferencesMainActivity  {

	
	@Override
	protected void initialize() {
		// Loaded first because every findPreference call below looks up keys from this XML.
		addPreferencesFromResource(R.xml.preferences_main_sem);
		
		findPreference(getString(R.string.pref_notification_settings_new))
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(SEMPreferencesMainActivity.this, NotificationSettingsActivity.class);
				startActivityForResult(i, 500);
				// Returning false leaves the default click handling in place; every sub-screen
				// uses the same request code 500, so results cannot be told apart by code.
				return false;
			}
		});

        Preference emgReminderPreference = findPreference(getString(R.string.pref_emgreminder_settings));
        // Without short-code support the entry is removed from its notification category, so no
        // listener is attached to it.
        if(!CommonUtils.getInstance(this).getSupportShortCode()){
            PreferenceCategory notificationCateogry = (PreferenceCategory)findPreference(getString(R.string.preferences_main_notification_settings_key));
            notificationCateogry.removePreference(emgReminderPreference);
        }
        else{
            emgReminderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(SEMPreferencesMainActivity.this, EmgReminderSettings.class);
                    startActivityForResult(i, 500);
                    return false;
                }
            });
        }


		findPreference(getString(R.string.pref_forward_settings))
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(SEMPreferencesMainActivity.this, SEMAutoForwardSettingsActivity.class);
				startActivityForResult(i, 500);
				return false;
			}
		});
		
		findPreference(getString(R.string.pref_storage_settings))
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(SEMPreferencesMainActivity.this, StoragePreferencesActivity.class);
				startActivityForResult(i, 500);
				return false;
			}
		});


        findPreference(getString(R.string.pref_customtheme_settings))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(SEMPreferencesMainActivity.this, CustomStyleSettingsNewActivity.class);
                        startActivityForResult(i, 500);
                        return false;
                    }
                });

		PreferenceCategory secureCategory = (PreferenceCategory)findPreference(getString(R.string.preferences_main_secure_key));
		if (ServerSettings.getInstance(this).isEnhancedMode()) {
		
			TMPreference ttl = (TMPreference) findPreference(getString(R.string.pref_ttl_settings));
			long timeToLive = ServerSettings.getInstance(this).getTTLMs(); 
			// Milliseconds become whole hours by integer division, then days; a whole number of
			// days is shown in days, otherwise in hours. E.g. 36 h gives 1.5 days, shown as "36
			// hours"; 48 h gives "2 days"; 24 h gives "1 day"; a zero or negative TTL gives
			// "unlimited".
			if (ServerSettings.getInstance(this).getTTLMs() > 0) {
			    long hours = timeToLive / (60 * 60 * 1000);
			    double days = hours / ((double)24);
			    int int_days = (int)days;
			    if ((days - int_days) > 0) {
			        if (hours > 1) {
			            ttl.setRightText((int) hours + " hours");
			        }
			        else {
			            ttl.setRightText("1 hour");
			        }
			    }
			    else {
                    if (days > 1) {
                        ttl.setRightText(int_days + " days");
                    }
                    else {
                        ttl.setRightText("1 day");
				    }
			    }
			}
			else {
				ttl.setRightText("unlimited");
			}
			Preference preference = findPreference(getString(R.string.pref_enforce_pinlock_settings));
			TMPreference tempPref = (TMPreference)preference;
			// The same PIN-enforcement flag decides below whether the access lock entry stays.
			String valueText = ServerSettings.getInstance(this).isEnforcePINCode()? "enabled" : "disabled";
            tempPref.setRightText(valueText);
            Preference accessLockPreference = findPreference(getString(R.string.security_access_lock_key));
            if (ServerSettings.getInstance(this).isEnforcePINCode()) {
                accessLockPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(SEMPreferencesMainActivity.this, AccessLockOptions.class);
                        startActivityForResult(i, 500);
                        return false;
                    }
                });
            }
            else {
                // Without PIN enforcement the access lock entry is removed from the secure
                // category, so it is neither shown nor wired.
                secureCategory.removePreference(accessLockPreference);
            }


		} else {
			getPreferenceScreen().removePreference(secureCategory);
		}
		
		
	}
	

}
