/*
 * Builds the chats settings screen from an XML preference resource, wires click handlers that open
 * sub-settings pages or the signature and quick-text screens, and reacts to shared-preference
 * changes. onCreate loads the screen and calls initPreferenceKeys, which looks up the switch rows
 * and keeps them in fields. onResume then registers the fragment as a change listener and calls
 * initPref to refresh summaries, enabled state and which rows are shown. The listener is removed
 * in onPause, so changes made while paused never reach onSharedPreferenceChanged. Clearing or
 * deleting all chats runs on a worker thread behind a progress dialog, which the UI thread closes
 * when storage reports completion.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.widget.CompoundButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.messagingstate.IMessagingState;
import com.tm.mms.TeleMessageClientApp.pref.MinLengthEditTextPreference;
import com.tm.mms.TeleMessageClientApp.pref.NumberPickerPreference;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.SplitMessageService;
import com.tm.mms.TeleMessageClientApp.ui.SignatureActivity;
import com.tm.mms.TeleMessageClientApp.ui.TMPreferenceCategory;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Implements the change listener itself so that the default SharedPreferences can call back into
 * the fragment while it is resumed.
 */
public class PreferencesChatsFragment extends PreferenceFragmentBase 
					implements
						SharedPreferences.OnSharedPreferenceChangeListener 
{
	
	/**
	 * SMS switch row, assigned in setTurnonSMSToggle; it is null when the screen resource has no
	 * row for that key, so every use checks for null first.
	 */
	protected TMSwitchGeneralPreference _smsTurnOn;
	protected Preference _restoreChatDefaultsSettings;
	/**
	 * Reassembly switch, shown only while the stored SMS flag is true; initPref and
	 * setTurnonSMSToggle add it to or remove it from the screen rather than disabling it.
	 */
	protected TMSwitchGeneralPreference _reassmbleMessages;
	protected TMSwitchGeneralPreference _muteSendSound;

	private GoogleAnalyticsTracker tracker;

	protected MinLengthEditTextPreference _setCallbackNumberPref;

	private TMPreferenceCategory mChatSettingsCategory;
	/**
	 * Non-null only while a clear or delete is in progress; the null check in
	 * startHandleDeleteOrClearAllThreads keeps a second request from creating a second dialog, and
	 * the completion callback resets it.
	 */
	private ProgressDialog mPdDeleteAllThreads = null;

	/**
	 * Assigned only in showMMSSizePicker, which also removes the row from the screen; otherwise it
	 * stays null and initPref skips its summary.
	 */
	protected NumberPickerPreference _numberPicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initGoogleAnalyticsTracker();
		addPreferencesFromResource(R.xml.chats_pref_screen);

		getActivity().setTitle(R.string.chats);
		// Runs after addPreferencesFromResource because all of its findPreference lookups need the
		// inflated screen.
		initPreferenceKeys();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on each resume and removed in onPause, so the listener is active only while
		// the screen is visible.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
		initPref();
	}
	

	/**
	 * Refreshes the state that can change while the fragment is off screen: the callback number
	 * summary, the SMS switch's checked and enabled state, whether the reassembly row is present,
	 * and the auto-forward summary. It returns at once when no preference screen is attached.
	 */
	private void initPref() {
        if (getPreferenceScreen() == null)
        {
            return;
        }

        // Without IP messaging support, the callback row's summary shows the stored number, or an
        // empty string if none is set. With it, on KitKat and above, the SMS switch mirrors
        // allowAppActivation from the messaging state.
        if (!CommonUtils.getInstance(getActivity().getBaseContext()).getSupportIpMessaging()) {
            String callbackNumber = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_key_set_callback_number", "");
            if (null != callbackNumber && null != _setCallbackNumberPref)
            {
                _setCallbackNumberPref.setSummary(callbackNumber);
            }
		}

        else {
        	if (CommonUtils.IsKitKatAndAbove()) {
				setChecked();
			}
		}
		// The stored SMS flag defaults to false when it has never been set, so on a fresh install
		// the reassembly row is hidden.
		if (PrefManager.getBooleanPref(getActivity(), R.string.pref_key_sms_turn_on, false)) {
			getPreferenceScreen().addPreference(_reassmbleMessages);
		}
		else
		{
			if (null != _reassmbleMessages)
			getPreferenceScreen().removePreference(_reassmbleMessages);
		}

		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

		if(null != _numberPicker)
		{
			_numberPicker.setSummary(_numberPicker.getSelectedVal());
		}

		// A positive TTL from the server settings locks the SMS switch; a TTL of zero or less
		// leaves it editable.
		if (ServerSettings.getInstance(getActivity()).getTTLMs() > 0)
			setTurnOnsmsEnabled(false);
		else
			setTurnOnsmsEnabled(true);

		// The auto-forward summary uses one of two texts, depending on whether messaging is IP
		// only.
		boolean onlyIp = CommonUtils.getInstance(getActivity()).onlyIpMessaing();

		Preference autoForward = findPreference(getString(R.string.pref_forward_settings));
		if (null != autoForward) {
			autoForward.setSummary(getString(onlyIp ? R.string.pref_summary_forward_ip_only : R.string.pref_summary_forward_with_mail));
		}
	}

	/**
	 * Looks up each row once and attaches its handler. Rows that open a settings page reuse
	 * MainPrefsActivity, pick the page through the PREF_NAME extra and start it for a result with
	 * request code 500. Each click listener returns false, so the preference still does its
	 * default click handling.
	 */
	@SuppressWarnings("deprecation")
	void initPreferenceKeys() {


		Preference quickReplies = findPreference(getString(R.string.pref_key_quick_text_settings));
		if (quickReplies != null) {
			quickReplies.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{	
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent intent = new Intent(getActivity(), QuickTextSettingsActivity.class);
					startActivity(intent);
					return false;
				}
			});
		}
		Preference signaturePreference = findPreference(getString(R.string.pref_add_signature_key));
		if (signaturePreference != null) {
			signaturePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent intent = new Intent(getActivity(), SignatureActivity.class);
					startActivity(intent);
					return false;
				}
			});
		}
		// Unlike the quick-text and signature rows, this row and the reminder, clear-all and
		// delete-all rows are used without a null check, so the screen resource must define them.
		findPreference(getString(R.string.pref_notification_settings_new)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {	    
				Intent myIntent = new Intent(getActivity(), MainPrefsActivity.class);

				// notification settings page
				myIntent.putExtra(
						MainPrefsActivity.PREF_NAME,
						3);
				startActivityForResult(myIntent, 500);	    
				return false;
			}
		});

		final TMSwitchGeneralPreference _enterIsSend = (TMSwitchGeneralPreference) findPreference(getResources().getString(R.string.pref_enter_is_send));
		if (null != _enterIsSend) {
			_enterIsSend.setMyOnCheckedListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					_enterIsSend.setChecked(isChecked);
				}
			});}

		// Kept in a field because onSharedPreferenceChanged reads its checked state when the mute
		// key changes.
		_muteSendSound = (TMSwitchGeneralPreference) findPreference(getString(R.string.mute_send_sound_key));
		if (null != _muteSendSound) {
			_muteSendSound.setMyOnCheckedListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					_muteSendSound.setChecked(isChecked);
				}
			});
		}


		findPreference(getString(R.string.pref_reminder_settings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent myIntent = new Intent(getActivity(), MainPrefsActivity.class);

				// reminder settings page
				myIntent.putExtra(
						MainPrefsActivity.PREF_NAME,
						4);
				startActivityForResult(myIntent, 500);	    
				return false;
			}
		});



		Preference autoForward = findPreference(getString(R.string.pref_forward_settings));
		if (null != autoForward) {
			autoForward.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {	    
					Intent myIntent = new Intent(getActivity(), MainPrefsActivity.class);

					// auto-forward settings page
					myIntent.putExtra(
							MainPrefsActivity.PREF_NAME,
							5);
					startActivityForResult(myIntent, 500);	    
					return false;
				}
			});
		}

		Preference callback = findPreference(getString(R.string.pref_key_callback_settings));
		if (callback != null) {
			callback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{	
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent intent = new Intent(getActivity(), MainPrefsActivity.class);

					// callback settings page
					intent.putExtra(MainPrefsActivity.PREF_NAME, 9);
					startActivityForResult(intent, 500);
					return false;
				}
			});
		}

		// Wires the restore row and may remove it, depending on the flavor configuration.
		restoreChatDefaults();

		Preference clearAll = findPreference(getString(R.string.clear_all_chats_key));
		clearAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showClearDeleteDialog(getActivity(), ClearDelete.CLEAR);
				return false;
			}
		});
		Preference deleteAll = findPreference(getString(R.string.delete_all_chats_key));
		deleteAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showClearDeleteDialog(getActivity(), ClearDelete.DELETE);
				return false;
			}
		});

		// Besides updating the checked state, this switch writes its flag through PrefManager;
		// onSharedPreferenceChanged reacts to the same key by starting SplitMessageService.
		_reassmbleMessages = (TMSwitchGeneralPreference) findPreference(getResources().getString(R.string.pref_enable_reassembly));
        if(null != _reassmbleMessages)
		{
            _reassmbleMessages.setMyOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					_reassmbleMessages.setChecked(isChecked);
					PrefManager.setBooleanPref(getActivity(), R.string.pref_enable_reassembly, isChecked);
				}
			});
		}
		// Must follow the reassembly lookup above: setTurnonSMSToggle adds or removes
		// _reassmbleMessages and skips that step while the field is null.
		setTurnonSMSToggle();
		showMMSSizePicker();

		// Accounts with an enterprise number never see the SMS switch; this runs after
		// setTurnonSMSToggle has assigned _smsTurnOn.
		if(CommonUtils.hasEnterpriseNumber(getActivity()))
			if (_smsTurnOn != null) {
				getPreferenceScreen().removePreference(_smsTurnOn);
			}
}

	/**
	 * Keeps a reference to the SMS switch, makes its toggle store the flag, applies the flavor's
	 * disable-view and visibility settings, and then shows or hides the reassembly row according
	 * to the stored flag.
	 */
	private void setTurnonSMSToggle() {
		_smsTurnOn = (TMSwitchGeneralPreference) findPreference(getResources().getString(R.string.pref_key_sms_turn_on));
		if(null != _smsTurnOn)
		{
			_smsTurnOn.setMyOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// initPref and setTurnonSMSToggle read the stored flag, not the row, so the
					// flag is written along with the checked state.
					PrefManager.setBooleanPref(getActivity(), R.string.pref_key_sms_turn_on, isChecked);
					_smsTurnOn.setChecked(isChecked);

				}
			});

			_smsTurnOn.setShouldDisableView(FlavorSettingsPreferenceConfig.Companion.instance().isSmSShouldDisableView());
			// When the flavor turns the toggle off, the row is removed from the screen, but
			// _smsTurnOn still holds it.
			if(!FlavorSettingsPreferenceConfig.Companion.instance().isTurnOnSMSToggleEnable())
				getPreferenceScreen().removePreference(findPreference(getResources().getString(R.string.pref_key_sms_turn_on)));
		}

		if (!PrefManager.getBooleanPref(getActivity(), R.string.pref_key_sms_turn_on, false)) {
			if (null != _reassmbleMessages)
				getPreferenceScreen().removePreference(_reassmbleMessages);
		} else {
			if (null != _reassmbleMessages)
				getPreferenceScreen().addPreference(_reassmbleMessages);
		}
	}

	/**
	 * Wires the restore row so that a click sets a group of boolean preference flags back to false
	 * and sets the static ActivityHelperBase flag to true; chat content is left untouched. The row
	 * is removed when the flavor disables it.
	 */
	public void restoreChatDefaults() {
        _restoreChatDefaultsSettings = findPreference(getString(R.string.restore_chat_defaults_key));
        if (_restoreChatDefaultsSettings != null) {
        	_restoreChatDefaultsSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        	{	
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// This flag is written to the app context's default SharedPreferences under a
					// literal key, while the flags below go through PrefManager with resource
					// keys.
					PreferenceManager.getDefaultSharedPreferences(TeleMessageAppBase.getTeleMessageAppContext()).edit()
							.putBoolean("DO_NOT_SHOW_WARNING_URL_DIALOG_KEY", false).apply();

					PrefManager.setBooleanPref(getContext(), R.string.access_key_dialog,false);
					PrefManager.setBooleanPref(getContext(), R.string.access_ena_permission_key_dialog,false);
					ActivityHelperBase.SUPPORT_XIAOMI = true;
					PrefManager.setBooleanPref(getContext(), R.string.not_show_again_sms, false);
					PrefManager.setBooleanPref(getContext(), R.string.not_show_again_voice_call, false);
					PrefManager.setBooleanPref(getContext(), R.string.ask_again_contacts, false);
					PrefManager.setBooleanPref(getContext(), R.string.access_ena_permission_key_dialog,false);
					PrefManager.setBooleanPref(getContext(), R.string.battery_saver, false);

					return false;
				}
			});
        	if(!FlavorSettingsPreferenceConfig.Companion.instance().isRestoreChatDefaultsEnable())
        		getPreferenceScreen().removePreference(_restoreChatDefaultsSettings);
        }
	}

	/**
	 * Starts a new analytics session with IP anonymization on and records one page view each time
	 * the fragment is created.
	 */
	private void initGoogleAnalyticsTracker() {
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setAnonymizeIp(true);
		
		tracker.startNewSession("UA-XXXXXXXX-X" , getActivity());
		tracker.trackPageView("/AutoForwardSettingsActivity");	
	}
	
 	/**
 	 * Called from initPref only on KitKat and above with IP messaging support; it does nothing
 	 * while the SMS row is absent.
 	 */
 	protected void setChecked() {
       if (_smsTurnOn!= null) {
         boolean checked = DefaultMessagingManager.getInstance(getActivity().getApplicationContext()).getMessagingState().allowAppActivation();
         _smsTurnOn.setChecked(checked);
       }
	}
	/**
	 * initPref passes false here when the server TTL is positive and true otherwise.
	 */
	protected void setTurnOnsmsEnabled(boolean enabled) {
		if (null != _smsTurnOn) {
			_smsTurnOn.setEnabled(enabled);
		}
	}
	/**
	 * Selects the dialog title and button text, and is passed on as the delete flag: true for
	 * DELETE, false for CLEAR.
	 */
	public enum ClearDelete {
		CLEAR, DELETE
	}
	
	/**
	 * Both variants share one message. Only the positive button starts the work; cancel, back and
	 * a touch outside the dialog just dismiss it.
	 */
	public void showClearDeleteDialog(Context context, final ClearDelete clearOrDelete) {
		String title = "";
		String message = getString(R.string.show_clear_delete_dialog_msg);
		switch(clearOrDelete){
			case CLEAR: title = getString(R.string.show_clear_dialog_title); break;
			case DELETE: title = getString(R.string.show_delete_dialog_title); break;
		}
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(
						clearOrDelete == ClearDelete.DELETE ? R.string.delete_all_dialog
								: R.string.clear_all_dialog,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (clearOrDelete == ClearDelete.DELETE) {
											startHandleDeleteOrClearAllThreads(context, true);
										} else {
											startHandleDeleteOrClearAllThreads(context, false);
										}
									}
								}).setNegativeButton(R.string.cancel_clear_delete_all_dialog,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

											}
										}).create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}

	/**
	 * Shows a non-cancelable progress dialog, then calls ThreadsStorage on a new thread. The
	 * completion callback returns to the UI thread through the Activity captured at the start,
	 * because dialog calls must run there, and it clears the field so the next request builds a
	 * new dialog. The dialog closes whether success is true or false.
	 */
	private void startHandleDeleteOrClearAllThreads(final Context context, final boolean delete) {
		// Captured before the thread starts because the completion callback may arrive after the
		// fragment has lost its Activity.
		final Activity activity = getActivity();
		if (mPdDeleteAllThreads == null) {
			mPdDeleteAllThreads = new ProgressDialog(getActivity());
			mPdDeleteAllThreads.setMessage(getString (
					delete ? R.string.delete_all_threads_progress_dialog
							: R.string.clear_all_threads_progress_dialog));
			mPdDeleteAllThreads.setCancelable(false);
			mPdDeleteAllThreads.show();
		}
		Thread handleDeleteOrClearAllThreads = new Thread(new Runnable() {
			@Override
			public void run() {
				ThreadsStorage.deleteAllThreadsFromConversationList(
						context,
						delete,
						new ThreadsStorage.IDeleteResult () {
					@Override
					public void onFinish (boolean success) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mPdDeleteAllThreads != null) {
									mPdDeleteAllThreads.cancel();
								}
								mPdDeleteAllThreads = null;
							}
						});
					}
				});
			}
		});
		handleDeleteOrClearAllThreads.start();
	}


	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * The progress dialog closes with the screen, so a delete or clear that finishes later finds
	 * no dialog to cancel.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPdDeleteAllThreads != null) {
			mPdDeleteAllThreads.dismiss();
			mPdDeleteAllThreads = null;
		}
	}
	/**
	 * Handles three keys. The mute key copies the switch state into PrefManager; the SMS key may
	 * send the user to change the default SMS app; the reassembly key starts SplitMessageService.
	 * The MMS size and callback number keys fall into an empty branch, so they skip the SMS and
	 * reassembly checks.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d("PreferencesMessagesFragment", key);

		if(key.equals(getString(R.string.mute_send_sound_key))) {
			PrefManager.setBooleanPref(getActivity().getApplicationContext(),R.string.mute_send_sound_key,
					_muteSendSound.isChecked());
		}
		if(key.equals("pref_key_maximum_mms_size_limit") || key.equals("pref_key_set_callback_number")) {

		} else if (key.equals(getResources().getString(R.string.pref_key_sms_turn_on))) {

			// Defaults to true when the key is missing, unlike the false default that initPref
			// uses.
			final boolean checked = sharedPreferences.getBoolean(key, true);
			final IMessagingState messagingState = DefaultMessagingManager.getInstance(getActivity().getApplicationContext()).getMessagingState();

			// Turning the switch on while the app is not allowed to activate asks the system to
			// make this package the default SMS app, with request code 1.
			if (checked && !messagingState.allowAppActivation()) {
				// ask the user to make this app the default SMS app
				final String packageName = getActivity().getPackageName();
				final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
				startActivityForResult(intent, 1);
			} else if (!checked && CommonUtils.IsKitKatAndAbove() && messagingState.allowAppActivation()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
					startActivityForResult(intent, 2);
				} else {
					PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.show_once, true);
					Intent i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					startActivityForResult(i, 2);
				}


			} else {
				// In every other case, IP-only messaging is stored as the inverse of the switch.
				CommonUtils.getInstance(getActivity().getApplicationContext()).setOnlyIpMessaing(((IActivity)getActivity()), !checked);
			}
		}
		else if (key.equals(getResources().getString(R.string.pref_enable_reassembly))) {

			// 1 enables split message handling, 2 disables it
			SplitMessageService.startService(
					getActivity(),
					PrefManager.getBooleanPref(
							getActivity(),
							R.string.pref_enable_reassembly,
							false)
							? 1
							: 2);
		}
	}

	/**
	 * Removes the MMS size picker row when the flavor disables it and keeps the reference in
	 * _numberPicker; when the picker is enabled, the method does nothing.
	 */
	protected void showMMSSizePicker()
	{
		if(!FlavorSettingsPreferenceConfig.Companion.instance().isMMSSizePickerEnable()){
			_numberPicker = (NumberPickerPreference) findPreference(getResources().getString(R.string.pref_key_number_picker_mms));
			getPreferenceScreen().removePreference(_numberPicker);
			return;
		}
	}
	
}
