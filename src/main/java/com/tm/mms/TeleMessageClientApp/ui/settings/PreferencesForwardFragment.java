/*
 * Shows and edits the auto-forward settings: a switch that turns forwarding on and an edit-text
 * preference that holds the destination. onCreate builds the screen from XML, sets titles
 * according to whether only IP messaging is allowed, and shows either the stored destination or a
 * prompt as the summary. Three listeners keep the summary in step and ask for confirmation when
 * forwarding is switched on. isValid accepts a phone number, or an e-mail address when not limited
 * to IP messaging. onStop turns forwarding off again if no destination was saved.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.CompoundButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.pref.TMEditTextPreference;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class PreferencesForwardFragment extends PreferenceFragmentBase {
    /**
     * Edit-text preference for the forward destination; its summary shows either the saved value
     * or a default prompt.
     */
    protected TMEditTextPreference _setAutoForwardNumberPref;
    TMSwitchGeneralPreference enableAutoForward;
    
    /**
     * Analytics tracker; the session is started in onCreate and is used by all three listeners.
     */
    private GoogleAnalyticsTracker tracker;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        tracker = GoogleAnalyticsTracker.getInstance();  
        
        tracker.setAnonymizeIp(true); 
        
        tracker.startNewSession("UA-XXXXXXXX-X", getActivity());
        // The session is started before the page view so that the view is recorded in it.
        tracker.trackPageView("/AutoForwardSettingsActivity");
			
        addPreferencesFromResource(R.xml.autoforward_pref_screen);
        getActivity().setTitle(R.string.forward_message);
        
        _setAutoForwardNumberPref = (TMEditTextPreference)findPreference(getString(R.string.pref_key_set_auto_forward_number));
        
        boolean onlyIpTM = CommonUtils.getInstance(getActivity()).onlyIpMessaing();	
		
        // With IP-only messaging the dialog asks for a number; otherwise it asks for a number or
        // an e-mail address.
        _setAutoForwardNumberPref.setDialogTitle(onlyIpTM?R.string.pref_title_set_auto_forward_number: R.string.pref_title_set_auto_forward_number_and_email);         
        
        enableAutoForward = (TMSwitchGeneralPreference)findPreference(getString(R.string.pref_key_enable_auto_forward));
        
        // The switch starts from the stored flag, which defaults to false if it was never saved.
        enableAutoForward.setChecked(PrefManager.getBooleanPref(getActivity().getApplicationContext(), 
                R.string.pref_key_enable_auto_forward, false));
        
        // While forwarding is off, the summary shows the prompt text instead of a stale
        // destination.
        if (!enableAutoForward.isChecked()) {
            _setAutoForwardNumberPref.setSummary(R.string.pref_summary_set_auto_forward_number);
        }
        
        // While forwarding is on, the summary shows the stored destination, which is an empty
        // string if none was saved.
        if (PrefManager.getBooleanPref(getActivity().getApplicationContext(), 
                R.string.pref_key_enable_auto_forward, false)) {
            String numForward = PrefManager.getStringPref(getActivity().getApplicationContext(), R.string.pref_key_set_auto_forward_number, ""); 
            _setAutoForwardNumberPref.setSummary(numForward);
        }
        
        // Runs when the switch preference's value changes; returning true accepts the new value so
        // it is stored.
        enableAutoForward.setOnPrefChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
			    tracker.trackEvent("MessagingPreferenceActivity", "Enable auto forward click", "", -1);   
			    
				SwitchPreference checkbox = (SwitchPreference) preference;
				
				enableAutoForward.setChecked(true);
		        
		        // Turning forwarding off only resets the summary; turning it on also shows a
		        // confirmation dialog.
		        if (!(Boolean)newValue) {
		            _setAutoForwardNumberPref.setSummary(R.string.pref_summary_set_auto_forward_number);
		        } else {
		            
		            if (PrefManager.getBooleanPref(getActivity().getApplicationContext(), 
		                    R.string.pref_key_enable_auto_forward, false)) {
		                String numForward = PrefManager.getStringPref(getActivity().getApplicationContext(), R.string.pref_key_set_auto_forward_number, ""); 
		                _setAutoForwardNumberPref.setSummary(numForward);
		            }
		            
		        	AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		    		dialog.setTitle(R.string.pref_title_enable_auto_forward);
		    		dialog.setMessage(getString(R.string.pref_message_enable_auto_forward));
		    		// A null listener on "Yes" just closes the dialog and leaves the switch on.
		    		dialog.setPositiveButton(R.string.yes, null);
		    		dialog.setNegativeButton(
		    		        getString(R.string.no), 
		    		        new DialogInterface.OnClickListener() {

		                        @Override
		                        public void onClick(DialogInterface dialog,
		                                int which) {
		                            // "No" unchecks the switch that fired this handler, which
		                            // undoes the change.
		                            checkbox.setChecked(false);
		                        }
		    		            
		    		        });
		    		AlertDialog alert = dialog.show();
		    		// Each dialog in this fragment is passed to IdleTimeManager right after it is
		    		// shown.
		    		IdleTimeManager.getInstance().setDialogCallback(alert);	
		        }
		        
				return true;
			}
		});
        
        // A listener on the switch widget itself that mirrors the preference-change handler: it
        // updates the summary and shows the same confirmation dialog.
        enableAutoForward.setMyOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
			
            @Override
            public void onCheckedChanged (final CompoundButton buttonView, boolean isChecked)
            {
                
                    tracker.trackEvent("MessagingPreferenceActivity", "Enable auto forward click", "", -1);   
            
                    // Copies the widget's state back into the preference so the two stay in
                    // agreement.
                    enableAutoForward.setChecked(isChecked);
                    
                    if (!isChecked) { 
                        _setAutoForwardNumberPref.setSummary(R.string.pref_summary_set_auto_forward_number);
                    } else {
                        
                        if (isChecked) {
                            
                            if (PrefManager.getBooleanPref(getActivity().getApplicationContext(), 
                                    R.string.pref_key_enable_auto_forward, false)) {
                                String numForward = PrefManager.getStringPref(getActivity().getApplicationContext(), R.string.pref_key_set_auto_forward_number, ""); 
                                _setAutoForwardNumberPref.setSummary(numForward);
                            }
                            
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setTitle(R.string.pref_title_enable_auto_forward);
                            dialog.setMessage(getString(R.string.pref_message_enable_auto_forward));
                            dialog.setPositiveButton(R.string.yes, null);
                            dialog.setNegativeButton(getString(R.string.no), 
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // "No" unchecks the button view that raised the event.
                                        buttonView.setChecked(false);                          
                                    }
                                    
                                });
                            AlertDialog alert = dialog.show();
                            IdleTimeManager.getInstance().setDialogCallback(alert);	
                        }           
                    }
            }
			
		});
        
		// Validates the new destination before it is stored; returning false rejects the edit and
		// keeps the old value.
		_setAutoForwardNumberPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
			    tracker.trackEvent("MessagingPreferenceActivity", "Auto forward change", "", -1);   
			    
				// The text is read from the dialog's EditText rather than from newValue.
				String candidate = _setAutoForwardNumberPref.getEditText().getText().toString();
				if (isValid(candidate ))
				{
					// A valid non-empty value becomes the summary; an empty value falls back to
					// the prompt text.
					if (!candidate.equals("")){
						_setAutoForwardNumberPref.setSummary(candidate);
					} else {
						_setAutoForwardNumberPref.setSummary(R.string.pref_summary_set_auto_forward_number);
					}
					return true;
				}
				else
				{
					CommonUtils cu=CommonUtils.getInstance(getActivity());
					boolean onlyIpTM=cu.onlyIpMessaing();	
					IdleTimeManager itm = IdleTimeManager.getInstance();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// The error message names the accepted formats: numbers only when IP-only,
					// otherwise numbers or e-mail addresses.
					AlertDialog dialog=builder.setMessage(onlyIpTM?getString(R.string.ilegal_auto_forward_number):getString(R.string.ilegal_auto_forward_number_or_email))
					.setPositiveButton(R.string.ok, null)
					.show();
					itm.setDialogCallback(dialog);
					return false;
				}
			}
		});    
		enableAutoForward= (TMSwitchGeneralPreference) findPreference(getString(R.string.pref_key_enable_auto_forward));
		// The switch title uses the same IP-only choice as the dialog title in onCreate.
		enableAutoForward.setTitle(onlyIpTM?getString(R.string.pref_title_set_auto_forward_number):getString(R.string.pref_title_set_auto_forward_number_or_email));
    }
    
    // An SMS address is always accepted; an e-mail address only when not limited to IP messaging
    protected boolean isValid(String des)
    {
    	boolean onlyIpTM=CommonUtils.getInstance(getActivity()).onlyIpMessaing();
    	boolean valid= PhoneNumberUtils.isWellFormedSmsAddress(des);
    	if (!onlyIpTM&&!valid)
    		valid=Telephony.Mms.isEmailAddress(des);
    	
    	return valid;
    	
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ((MainPrefsActivity)getActivity()).setTitle(getString(R.string.forward_message));
    }

    @Override
    public void onStop() { 
      // Clearing runs before super.onStop so the stored flag is corrected whenever the screen
      // stops.
      clearAutoForwardIfNoNumber();
      super.onStop();
    }

    private void clearAutoForwardIfNoNumber() {
      // Only the combination of forwarding on and an empty stored destination is changed, and the
      // flag is set back to false.
      if (PrefManager.getBooleanPref(getActivity().getApplicationContext(), 
          R.string.pref_key_enable_auto_forward, false) &&
          TextUtils.isEmpty(PrefManager.getStringPref(getActivity().getApplicationContext(), 
                        R.string.pref_key_set_auto_forward_number, ""))) {
            PrefManager.setBooleanPref(getActivity().getApplicationContext(), 
                R.string.pref_key_enable_auto_forward, false);
      }
    }
}
