/*
 * A registration screen that collects first name, last name, email and an optional company name.
 * On the button it validates them, stores them in PrefManager and sends them as key/value pairs
 * through TMRegistrationDetailsManager. It then marks registration as completed and moves to the
 * activity that FlavorConfig chooses. Focus listeners check each field as the user leaves it and
 * show a check or wrong icon plus an error line. A NetworkConnectivityListener started in onCreate
 * and stopped in onDestroy sends messages to _uiHandler, which enables the button only while there
 * is a Wi-Fi or mobile data connection.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.transaction.NetworkConnectivityListener;
import com.tm.mms.TeleMessageClientApp.ui.TMRegistrationDetailsManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TMRegistrationDetailsActivity Allows user to view and edit TeleMessage
 * registration details
 */
public class TMRegistrationDetailsActivity extends ActivityBase {
	@Override
	protected void onDestroy() {
		// The listener was registered and started at the end of onCreate. Unregistering the
		// handler before stopping keeps it from receiving further state messages.
		super.onDestroy();
		
		mConnectivityListener.unregisterHandler(_uiHandler);
    	mConnectivityListener.stopListening();
    	mConnectivityListener = null;
	}
	private static final String TAG = "TMRegistrationDetailsActivity";
	/**
	 * Dialog id handled by onCreateDialog, which expects an "error_text" string in the bundle.
	 */
	private static final int ERROR_CHECKING_FIELDS = 0;
	private boolean hasConnection;
	private NetworkConnectivityListener mConnectivityListener;
	
	/**
	 * Receives connectivity changes from mConnectivityListener under the message code registered
	 * in onCreate. Its views must already be bound, which onCreate does before it starts the
	 * listener.
	 */
	private Handler _uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 42717:
                {
                    Log.d(TAG, "EVENT_DATA_STATE_CHANGED");
                    // The state is queried again here rather than read from the message. The
                    // button and error line then follow it: disabled with the no-data text when
                    // offline, enabled with the error line hidden when online.
                    hasConnection = CommonUtils.isWifiOr3GConnection(getBaseContext()) ;
                    if (!hasConnection)
                    {
                    	button.setEnabled(false);
                    	_errorLayout.setVisibility(View.VISIBLE);
                    	_errorMessage.setText(R.string.noData); 
                    }
                    else
                    {
                    	button.setEnabled(true);
                    	_errorLayout.setVisibility(View.INVISIBLE);
        				_errorMessage.setText(R.string.noData);
                    }
                }
                break;
            
            }
        }
    };

	private EditText _firstNameEditText;
	private EditText _emailEditText;
	private ImageView _emailCheck;
	private ImageView _firstNameCheck;
	private TextView _errorMessage;
	private RelativeLayout _errorLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate so that the base activity sees the setting while it
		// initializes.
		helper.handlePinLock = false;
		super.onCreate(savedInstanceState);
		this.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		String skinName = PrefManager.getSkinPref(getApplicationContext());
		String flavor =  CommonUtils.getAppType(getBaseContext());
		// The style is looked up by the name AndroidTheme.<skin>.<flavor>. For example, skin
		// "Blue" and flavor "Pro" give AndroidTheme.Blue.Pro. An unknown name makes getIdentifier
		// return 0. setTheme must run before setContentView to affect the inflated layout.
		int resID = this.getResources().getIdentifier(
				"AndroidTheme." + skinName+"."+flavor, "style", this.getPackageName());
		Log.d(TAG, "skinStyle: " + skinName);
		Log.d(TAG, " resID: " + resID);
		this.setTheme(resID);
		setContentView(R.layout.tm_registration_details_activity);
		button = (Button)findViewById(R.id.StartMessagingButton);
		_firstNameEditText = (EditText) findViewById(R.id.FirstNameEditText);
		_lastNameEditText = (EditText) findViewById(R.id.LastNameEditText);		
		_emailEditText = (EditText) findViewById(R.id.EmailEditText);
		_companyEditText = (EditText) findViewById(R.id.CompanyEditText);
		_firstNameCheck = (ImageView) findViewById(R.id.firstnameCheck);
		_lastNameCheck = (ImageView) findViewById(R.id.LastNameCheck);
		_emailCheck = (ImageView) findViewById(R.id.emailCheck);
		_companyNameCheck = (ImageView) findViewById(R.id.companyCheck);
		_errorMessage = (TextView) findViewById(R.id.errorMessage);
		_errorLayout = (RelativeLayout) findViewById(R.id.errorLayout);
		hasConnection = CommonUtils.isWifiOr3GConnection(getApplicationContext());
		// The validation listeners use the views found above, so they are attached only after
		// every findViewById.
		addValidationToInput();

		button
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String firstName = _firstNameEditText.getText()
								.toString();
						String lastName = _lastNameEditText.getText()
								.toString();
						String email = _emailEditText.getText().toString();
						String companyName = _companyEditText.getText().toString();
						// Collected in send order: first name, last name, email, then company only
						// when it passes validateName.
						ArrayList<Pair<String, String>> clientDetailPairs = new ArrayList<Pair<String, String>>();

						// Only the three mandatory fields gate submission. The company field
						// affects just whether COMPANY is sent and what gets stored.
						if (validateName(firstName)&&validateName(lastName)&&validateEmail(email)) {
							PrefManager.setStringPref(
									TMRegistrationDetailsActivity.this,
									R.string.first_name, firstName);
							clientDetailPairs
									.add(new Pair<String, String>(
											"FIRST_NAME",
											firstName));
							PrefManager.setStringPref(TMRegistrationDetailsActivity.this,
									R.string.last_name, lastName);
							clientDetailPairs
							.add(new Pair<String, String>(
									"LAST_NAME",
									lastName));
							PrefManager.setStringPref(TMRegistrationDetailsActivity.this,
									R.string.email, email);
							clientDetailPairs
									.add(new Pair<String, String>(
											"EMAIL",
											email));
							if (validateName(companyName)){
							clientDetailPairs
							.add(new Pair<String, String>(
									"COMPANY",
									companyName));
							_companyNameCheck.setImageResource(R.drawable.ic_check);
							_companyNameCheck.setVisibility(View.VISIBLE);
							PrefManager.setStringPref(TMRegistrationDetailsActivity.this,
									R.string.company_name, companyName);
							}else{
								// An empty company is stored as the literal "Company" and is left
								// out of the sent pairs.
								PrefManager.setStringPref(TMRegistrationDetailsActivity.this,
										R.string.company_name, "Company");
							}
							TMRegistrationDetailsManager tmRegistrationDetailsManager = new TMRegistrationDetailsManager(
									TeleMessageApp.getTeleMessageAppContext());
							tmRegistrationDetailsManager
									.startRegistrationDetails(clientDetailPairs);
							
							PrefManager.setBooleanPref(
									TMRegistrationDetailsActivity.this,
									R.string.completed_registration, true);
							// finish() follows startActivity so that this screen leaves the back
							// stack once registration is done.
							Intent intent = FlavorConfig.instance().getLastSignActivity(TMRegistrationDetailsActivity.this);

							startActivity(intent);
							finish();
						} else {
							String errorMessage = "";
							// One flag per mandatory field, in the order first name, last name,
							// email. Their sum picks the singular or plural error wording.
							int[] error = new int[3];
							error[0] = 0;
							error[1] = 0;
							error[2] = 0;
							if (!validateName(firstName) || firstName.length()== 0){
								_firstNameCheck.setImageResource(R.drawable.ic_wrong);
								_firstNameCheck.setVisibility(View.VISIBLE);
								error[0] = 1;
							}
							if (!validateName(lastName)|| lastName.length()== 0){
								_lastNameCheck.setImageResource(R.drawable.ic_wrong);
								_lastNameCheck.setVisibility(View.VISIBLE);
								error[1] = 1;
							}
							if (!validateEmail(email)|| email.length()== 0){
								_emailCheck.setImageResource(R.drawable.ic_wrong);
								_emailCheck.setVisibility(View.VISIBLE);
								error[2] = 1;
							}
							int notValidNumber = error[0] + error[1] + error[2];
							String firstName_Error = getResources().getString(R.string.first_name);
							String lastName_Error = getResources().getString(R.string.last_name);
							String email_Error = getResources().getString(R.string.email);
							// With one invalid field, the message is the mandatory_field text
							// followed by that single field's label.
							if (notValidNumber == 1){
								errorMessage = getResources()
								.getString(R.string.mandatory_field)+" ";
								errorMessage += (error[0] == 1 ? " " + firstName_Error : "");
								errorMessage += (error[1] == 1 ? " " + lastName_Error : "");
								errorMessage +=  (error[2] == 1 ? " " + email_Error : "");
							}else {
								errorMessage = getResources()
								.getString(R.string.mandatory_fields)+" ";
								// Each step carries forward the text built so far. For example,
								// with first name and email invalid, the steps give "<first>",
								// then "<first>" again, then "<first>, <email>". That last string
								// is appended to the mandatory_fields text.
								firstName_Error = (error[0] == 1 ? firstName_Error : "");
								// Skip the separator when nothing precedes the field name
								lastName_Error = (error[1] == 1 ? (TextUtils.isEmpty(firstName_Error) ? lastName_Error : firstName_Error + ", "+lastName_Error) : firstName_Error);
								email_Error =  (error[2] == 1 ? (TextUtils.isEmpty(lastName_Error) ? email_Error : lastName_Error + ", "+ email_Error) : lastName_Error);
								errorMessage += email_Error;
							}
							_errorLayout.setVisibility(View.VISIBLE);
            				_errorMessage.setText(errorMessage);
						}
					}
				});
		// Started last, once _uiHandler's views and the button exist, so the first connectivity
		// message can update them.
		mConnectivityListener = new NetworkConnectivityListener();
        mConnectivityListener.registerHandler(_uiHandler, 42717);
        mConnectivityListener.startListening(this);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		switch (id) {
		case ERROR_CHECKING_FIELDS:
			new AlertDialog.Builder(this).setMessage(bundle.getString("error_text"))
					.show();
			break;
		}
		return null;
	}
	Button button;
	/**
	 * Left empty without calling super, so the back key does not close this screen.
	 */
	public void onBackPressed() {
	}
	@Override
	public void handleActionBar() throws Exception {
		getSupportActionBar().hide();

	}
	private EditText _lastNameEditText; 
	private ImageView _lastNameCheck;
	private EditText _companyEditText;
	private ImageView _companyNameCheck;
	private ImageView _errorImage;
	/**
	 * Each listener acts when its field loses focus with text in it: it shows the check icon or
	 * the wrong icon and sets the shared error line. Company names use the same name check and
	 * name error text as the other name fields.
	 */
	private void addValidationToInput() {
		_firstNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && _firstNameEditText.getText().toString().length() > 0){
					_firstNameCheck.setVisibility(View.VISIBLE);
					if (validateName(_firstNameEditText.getText().toString())){
						_firstNameCheck.setImageResource(R.drawable.ic_check);
						_errorLayout.setVisibility(View.INVISIBLE);
					}else {
						_firstNameCheck.setImageResource(R.drawable.ic_wrong);
						_errorLayout.setVisibility(View.VISIBLE);
	    				_errorMessage.setText(R.string.firstLastNameInvalidInput);
					}
				}
				else if (((EditText) v).getText().toString().length() == 0){
					_firstNameCheck.setVisibility(View.INVISIBLE);
				}
				
			}
		});
		_lastNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && _lastNameEditText.getText().toString().length() > 0){
					_lastNameCheck.setVisibility(View.VISIBLE);
					if (validateName(_lastNameEditText.getText().toString())){
						_errorLayout.setVisibility(View.INVISIBLE);
						_lastNameCheck.setImageResource(R.drawable.ic_check);
					}else {
						_lastNameCheck.setImageResource(R.drawable.ic_wrong);
						_errorLayout.setVisibility(View.VISIBLE);
	    				_errorMessage.setText(R.string.firstLastNameInvalidInput);
					}
				}
				else if (((EditText) v).getText().toString().length() == 0){
					_lastNameCheck.setVisibility(View.INVISIBLE);
				}
				
			}
		});
		_companyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && _companyEditText.getText().toString().length() > 0){
					_companyNameCheck.setVisibility(View.VISIBLE);
					if (validateName(_companyEditText.getText().toString())){
						_errorLayout.setVisibility(View.INVISIBLE);
						_companyNameCheck.setImageResource(R.drawable.ic_check);
					}else {
						_companyNameCheck.setImageResource(R.drawable.ic_wrong);
						_errorLayout.setVisibility(View.VISIBLE);
	    				_errorMessage.setText(R.string.firstLastNameInvalidInput);
					}
				}
				else if (((EditText) v).getText().toString().length() == 0){
					_companyNameCheck.setVisibility(View.INVISIBLE);
				}
				
			}
		});
		_emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && _emailEditText.getText().toString().length() > 0){
					_emailCheck.setVisibility(View.VISIBLE);
					if (validateEmail(_emailEditText.getText().toString())){
						_errorLayout.setVisibility(View.INVISIBLE);
						_emailCheck.setImageResource(R.drawable.ic_check);
					}else {
						_emailCheck.setImageResource(R.drawable.ic_wrong);
						_errorLayout.setVisibility(View.VISIBLE);
						// The entered address is appended to the emailInvalidInput text so the
						// user sees what was rejected.
						String errorMessage = getResources()
								.getString(R.string.emailInvalidInput);
	    				errorMessage += _emailEditText.getText().toString();
						_errorMessage.setText(errorMessage);
					}
				}
				else if (((EditText) v).getText().toString().length() == 0){
					_emailCheck.setVisibility(View.INVISIBLE);
				}
				
			}
		});
	}

	/**
	 * The character class covers every character, so the pattern matches any string of one or more
	 * characters, of any length. Only the empty string fails.
	 */
	public boolean validateName(String listName) {		
		Pattern specailCharRegexPattern = Pattern
				.compile("^([\\w\\W\\D\\d\\S\\s]+){1,70}");
		Matcher m = specailCharRegexPattern.matcher(listName);
		boolean b = m.matches();
		if (!b)
			return false;
		else
			return true;
	}
	/**
	 * Delegates to Telephony.Mms.isEmailAddress and returns its result unchanged.
	 */
	public boolean validateEmail(String emailStr) {		
		return Telephony.Mms.isEmailAddress(emailStr);
	}

}
