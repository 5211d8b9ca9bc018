/*
 * Builds the contacts settings screen and wires its sync switch. Turning the switch on asks
 * SiblingRequestManager to fetch sibling data if needed; turning it off resets the server contact
 * database and tab through ServerContactUtils. onCreate starts an analytics session, loads the XML
 * screen and then looks up the switch. The change listener only logs the key.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.CompoundButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.ServerContactUtils;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

public class PreferencesContactsFragment extends PreferenceFragmentBase 
					implements
						SharedPreferences.OnSharedPreferenceChangeListener 
{
	

	private GoogleAnalyticsTracker tracker;

	protected TMSwitchGeneralPreference _syncContact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initGoogleAnalyticsTracker();
		addPreferencesFromResource(R.xml.contacts_prefs_screen);

		getActivity().setTitle(R.string.contacts);
		initPreferenceKeys();
	}

	@SuppressWarnings("deprecation")
	void initPreferenceKeys() {

		// The switch starts from the stored flag, falling back to the flavor's sibling default.
		// Its toggle callback and its preference-change callback run the same on and off actions,
		// so a change from either path triggers a fetch or a reset.
		_syncContact = (TMSwitchGeneralPreference) findPreference(getResources().getString(R.string.pref_sibling_update));
		if(null != _syncContact)
		{
			_syncContact.setDefaultValue(FlavorConfig.instance().getSiblingDefault());
			boolean isChecked = PrefManager.getBooleanPref(getActivity(), R.string.pref_sibling_update,FlavorConfig.instance().getSiblingDefault());
			_syncContact.setChecked(isChecked );
			_syncContact.setMyOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					_syncContact.setChecked(isChecked);
					Log.d("_syncContact", "isChecked = " + isChecked);
					if(isChecked){
						SiblingRequestManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).executeGetSiblingRequestIfNeeded(false);
					}
					else{
						ServerContactUtils.resetContactDBandTab(getActivity());
					}
				}
			});
			_syncContact.setOnPrefChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning true lets the preference store the new value.
					_syncContact.setChecked((Boolean)newValue);
					boolean isChecked = (Boolean)newValue;
					if(isChecked){
						SiblingRequestManager.getInstance(getActivity()).executeGetSiblingRequestIfNeeded(false);
					}
					else{
						ServerContactUtils.resetContactDBandTab(getActivity());
					}
					return true;
				}
			});
		}
	}

	/**
	 * Same session setup as the chats screen: IP anonymization on, a new session, and one page
	 * view each time the fragment is created.
	 */
	private void initGoogleAnalyticsTracker() {
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setAnonymizeIp(true);
		
		tracker.startNewSession("UA-XXXXXXXX-X" , getActivity());
		tracker.trackPageView("/AutoForwardSettingsActivity");	
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d("PreferencesMessagesFragment", key);
	}

	
}
