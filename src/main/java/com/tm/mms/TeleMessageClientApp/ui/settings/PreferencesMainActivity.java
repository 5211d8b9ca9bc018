/*
 * Main settings screen. onCreate starts an analytics session, wires preference clicks that open
 * the messaging, security, quick-text, advanced and popup screens, and removes the theme
 * preference when the account lacks theme support. Sub-screens are started with request code 500,
 * and the back key finishes with result 500. onDestroy sends queued analytics events and ends the
 * session.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class PreferencesMainActivity extends PreferenceActivityBase {
    /**
     * Empty hook called from onCreate after the tracker is set up.
     */
    protected void initialize()
    {
    }
    
    /**
     * Preference keys exposed as public string constants.
     */
    public static final String MUTE_GROUP_NOTIFICATION = "pref_group_mute";
    public static final String PRIORITY = "pref_key_mms_priority";
    public static final String AUTO_RETRIEVAL = "pref_key_mms_auto_retrieval";
    public static final String RETRIEVAL_DURING_ROAMING
                                      = "pref_key_mms_retrieval_during_roaming";
    public static final String EXPIRY_TIME = "pref_key_mms_expiry";
    
    public static final String NOTIFICATION_RINGTONE = "pref_key_ringtone";
    public static final String REMINDER_RINGTONE = "pref_key_ringtone_reminder";
    public static final String EMG_REMINDER_RINGTONE= "pref_key_ringtone_emg_reminder";
    
    public static final String GROUP_NOTIFICATION_ENABLED = "pref_group_notificatione";
    
    public static final String NOTIFICATION_ENABLED = "pref_key_enable_notifications";
    public static final String AUTO_DELETE = "pref_key_auto_delete";
    
    public static final String EMG_NOTIFICATION_VIBRATE="pref_key_emg_vibrate";
    
    private Preference _quickTextSettingsPref;
    
    private GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle icicle) {
      // Requested before super.onCreate because a window feature must be requested before any
      // content view is set.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(icicle);
      
      tracker = GoogleAnalyticsTracker.getInstance();
         
      tracker.setAnonymizeIp(true); 
      
      // Start the tracker in manual dispatch mode...

      tracker.startNewSession("UA-XXXXXXXX-X", this);
      
     
      initialize();
      
      findPreference(getString(R.string.pref_messages_settings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent it=CommonUtils.getFactroy().getMessagingActivityIntent(PreferencesMainActivity.this);
			{
				// Request code 500 is used for every sub-screen launched with
				// startActivityForResult here.
				startActivityForResult(it, 500);
			}
			// Returning false leaves the click to the preference's default handling.
			return false;
		}
	});
      
      Preference securityPref = findPreference(getString(R.string.pref_security_settings)); 
      
      // The security entry is optional on this screen, so the listener is attached only if it
      // exists.
      if (securityPref != null) {
  	      securityPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
  			
  			@Override
    		public boolean onPreferenceClick(Preference preference) {
    			Intent it=new Intent(PreferencesMainActivity.this, AccessLockOptions.class);
    			{
    				startActivityForResult(it, 500);
    			}
    			return false;
    		}
    	  });
    	}
      
      _quickTextSettingsPref = findPreference(getString(R.string.pref_key_quick_text_settings));
      
      _quickTextSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    tracker.trackEvent("MessagingPreferenceActivity", 
                    "Quicktext click", "", -1);
		    
			Intent newIntent = new Intent(PreferencesMainActivity.this, QuickTextSettingsActivity.class);
			// A negative request code means no result is expected; startActivityIfNeeded launches
			// only when the target is not this activity.
			startActivityIfNeeded(newIntent, -1);
			return false;
		}
	});
      
      findPreference(getString(R.string.pref_advanced_settings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    
			Intent advSet=new Intent(PreferencesMainActivity.this,AdvancedSettingsActivity.class);
			startActivityForResult(advSet, 500);
			
			return false;
		}
	});
      
      findPreference(getString(R.string.pref_popup_settings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
  		
  			@Override
  			public boolean onPreferenceClick(Preference preference) {
  				Intent popupSetIntent=new Intent(PreferencesMainActivity.this, PopupSettingsActivity.class);
  				{
  				    startActivityForResult(popupSetIntent, 500);
  				}
  			    return false;
  			}
  	      });
      //removing theme customization preference in case the account doesn't support it
      Preference themeCustomPref = findPreference(getString(R.string.pref_themes_settings)); 
      // The theme entry is removed from its category when the account does not support theme
      // switching.
      if (!CommonUtils.getInstance(this).getSupportThemeSwitch())
      {
    	  ((PreferenceCategory) findPreference(getString(R.string.preferences_main_customtheme_settings_key))).removePreference(themeCustomPref);

      }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	// Back finishes with result 500 instead of the default result, and the event is
            	// consumed.
            	setResult(500);
                finish();
                break;

            default:
            	
                // Every key other than back gets the base class's handling.
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
    	// Queued events are sent before the session is stopped, because the tracker runs in manual
    	// dispatch mode.
    	tracker.dispatch();
    	
      	tracker.stopSession();
    	
        super.onDestroy();
    }
}
