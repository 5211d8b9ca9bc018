/*
 * Collects first name, last name, email and company on a registration screen, checks each field
 * and hands valid details to TMRegistrationDetailsManager before moving on to the next sign-in
 * activity. Focus listeners give feedback on a field as the user leaves it. The submit button
 * checks every field again and then does one of two things: it saves the values to preferences and
 * starts the request, or it marks the faulty fields and builds one combined error message. A
 * NetworkConnectivityListener created in onCreate posts message 42717 to _uiHandler, which
 * re-reads connectivity and enables or disables the button; onDestroy unregisters and stops that
 * listener. The back button is swallowed, so the screen is left only through a successful submit.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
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
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.transaction.NetworkConnectivityListener;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.AnalyticsUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TMRegistrationDetailsActivity extends ActivityBase {

    /**
     * Dialog id for onCreateDialog; a caller must pass a bundle that carries the text under the
     * key error_text.
     */
    private static final int ERROR_CHECKING_FIELDS = 0;
    private static final String TAG = "TMRegistrationDetailsActivity";
    /**
     * Set from the current connection in onCreate and refreshed on each connectivity message;
     * _uiHandler disables the submit button while it is false.
     */
    private boolean hasConnection;
    private RelativeLayout _errorLayout;
    private EditText _firstNameEditText, _lastNameEditText, _emailEditText, _companyEditText;
    private ImageView _firstNameCheck, _lastNameCheck, _emailCheck, _companyNameCheck;
    /**
     * Submit button; besides the click handler, _uiHandler toggles whether it is enabled when
     * connectivity changes.
     */
    Button button;
    private TextView _errorMessage;
    private ImageView _errorImage;
    /**
     * Created in onCreate and released in onDestroy, which also drops the reference.
     */
    private NetworkConnectivityListener mConnectivityListener;

    @Override
    public void handleActionBar() throws Exception {
        getSupportActionBar().hide();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Turned off before super.onCreate runs, so any use of it during the base activity setup
        // already sees pin locking disabled for this screen.
        super.helper.handlePinLock = false;
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens rather than popping it up for the
        // first field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        String skinName = PrefManager.getSkinPref(getApplicationContext());
        String appType = CommonUtils.getAppType(getBaseContext());

        // The style name is built from skin and app type: skin S and type T look up
        // AndroidTheme.S.T. getIdentifier returns 0 when no such style exists.
        int resID = getResources().getIdentifier("AndroidTheme." + skinName + "." + appType, "style", getPackageName());
        Log.d(TAG, "skinStyle: " + skinName);
        Log.d(TAG, " resID: " + resID);

        // The theme has to be set before setContentView so the inflated views pick it up.
        setTheme(resID);
        setContentView(R.layout.tm_registration_details_activity);
        button = (Button) findViewById(R.id.StartMessagingButton);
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
        // Initial connectivity snapshot only; the button's enabled state is changed by _uiHandler,
        // not here.
        hasConnection = CommonUtils.isWifiOr3GConnection(getApplicationContext());

        // Attaches the focus listeners that check each field as the user leaves it.
        addValidationToInput();

        // validates the fields and either sends the registration details or shows which fields are wrong
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get the values from the fields
                String firstName = _firstNameEditText.getText().toString();
                String lastName = _lastNameEditText.getText().toString();
                String email = _emailEditText.getText().toString();
                String company = _companyEditText.getText().toString();
                // Name/value pairs for the server request, added in the order first name, last
                // name, email, company.
                ArrayList<Pair<String, String>> nv = new ArrayList<Pair<String, String>>();


                // All four must pass. validateName rejects only empty text, while validateEmail
                // checks both the format and the blacklist.
                if (validateName(firstName) && validateName(lastName) && validateEmail(email) && validateName(company)) {
                    AnalyticsUtils.logAnalyticsEvent(
                            "TMRegistrationDetailsActivity_send_request", getActivityHelper().mFirebaseAnalytics);
                    // Each value is stored in preferences under its label string resource as well
                    // as being added to the request list.
                    PrefManager.setStringPref(TMRegistrationDetailsActivity.this, R.string.first_name, firstName);
                    nv.add(new Pair<String, String>("FIRST_NAME", firstName));
                    PrefManager.setStringPref(TMRegistrationDetailsActivity.this, R.string.last_name, lastName);
                    nv.add(new Pair<String, String>("LAST_NAME", lastName));
                    PrefManager.setStringPref(TMRegistrationDetailsActivity.this, R.string.email, email);
                    nv.add(new Pair<String, String>("EMAIL", email));
                    if (validateName(company)) {
                        nv.add(new Pair<String, String>("COMPANY", company));
                        _companyNameCheck.setImageResource(R.drawable.ic_check);
                        _companyNameCheck.setVisibility(View.VISIBLE);
                        PrefManager.setStringPref(TMRegistrationDetailsActivity.this, R.string.company_name, company);
                    } else {
                        PrefManager.setStringPref(TMRegistrationDetailsActivity.this, R.string.company_name, "Company");
                    }
                    // The request outlives this activity, which finishes just below, so the
                    // manager is built on the application context; its callbacks report the
                    // outcome.
                    TMRegistrationDetailsManager manager = new TMRegistrationDetailsManager(
                            TeleMessageAppBase.getTeleMessageAppContext());
                    manager.startRegistrationDetails(nv);

                    // Marked complete before the server answers; TMRegistrationDetailsManager sets
                    // it back to false when the request fails or returns error text.
                    PrefManager.setBooleanPref(TMRegistrationDetailsActivity.this, R.string.completed_registration, true);
                    // FlavorConfig decides which activity comes next; finish removes this screen
                    // from the back stack.
                    Intent newIntent = FlavorConfig.instance().getLastSignActivity(TMRegistrationDetailsActivity.this);
                    startActivity(newIntent);
                    finish();

                } else {
                    // mark the invalid fields
                    int[] errorFields = {0, 0, 0, 0, 0};
                    String ERROR_MESSAGE = "";
                    // errorFields slots: 0 first name, 1 last name, 2 empty email, 3 company, 4
                    // email rejected by validateEmail; each flagged field also gets the wrong
                    // icon.
                    if (!validateName(firstName) || firstName.length() == 0) {
                        _firstNameCheck.setImageResource(R.drawable.ic_wrong);
                        _firstNameCheck.setVisibility(View.VISIBLE);
                        errorFields[0] = 1;
                    }
                    if (!validateName(lastName) || lastName.length() == 0) {
                        _lastNameCheck.setImageResource(R.drawable.ic_wrong);
                        _lastNameCheck.setVisibility(View.VISIBLE);
                        errorFields[1] = 1;
                    }
                    // Only emptiness is checked here, while format and blacklist failures go to
                    // slot 4, so an empty email sets both slots 2 and 4 if validateEmail rejects
                    // it.
                    if (email.length() == 0) {
                        _emailCheck.setImageResource(R.drawable.ic_wrong);
                        _emailCheck.setVisibility(View.VISIBLE);
                        errorFields[2] = 1;
                    }
                    if (!validateName(company) || company.length() == 0) {
                        _companyNameCheck.setImageResource(R.drawable.ic_wrong);
                        _companyNameCheck.setVisibility(View.VISIBLE);
                        errorFields[3] = 1;
                    }
                    if (!validateEmail(email)) {
                        _emailCheck.setImageResource(R.drawable.ic_wrong);
                        _emailCheck.setVisibility(View.VISIBLE);
                        errorFields[4] = 1;
                    }

                    // The count of set slots chooses singular or plural wording below; an email
                    // that is both empty and rejected counts as two.
                    int numberOfFaultyFields =
                            errorFields[0] + errorFields[1] + errorFields[2] + errorFields[3] + errorFields[4];
                    // The labels come from the same string resources used above as preference
                    // keys; company uses its own error string instead.
                    String firstName_ERROR_MESSAGE = getResources().getString(R.string.first_name);
                    String lastName_ERROR_MESSAGE = getResources().getString(R.string.last_name);
                    String email_ERROR_MESSAGE = getResources().getString(R.string.email);
                    String company_ERROR_MESSAGE = getResources().getString(R.string.company_error);
                    String wrongEmail_ERROR_MESSAGE = getResources().getString(R.string.emailInvalidInput);


                    // Singular wording puts a space before each flagged label. With only last name
                    // flagged and label L, the part goes from "" to " L", and the final text is
                    // the mandatory_field text, a space, then " L".
                    if (numberOfFaultyFields == 1) {
                        ERROR_MESSAGE = getResources().getString(R.string.mandatory_field);
                        if (errorFields[0] == 1)
                            firstName_ERROR_MESSAGE = " " + firstName_ERROR_MESSAGE;
                        else {
                            firstName_ERROR_MESSAGE = "";
                        }
                        if (errorFields[1] == 1)
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE + " " + lastName_ERROR_MESSAGE;
                        if (errorFields[2] == 1)
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE + " " + email_ERROR_MESSAGE;
                        if (errorFields[3] == 1)
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE + " " + company_ERROR_MESSAGE;
                        if (errorFields[4] == 1)
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE + " " + wrongEmail_ERROR_MESSAGE;
                        ERROR_MESSAGE = ERROR_MESSAGE + " " + firstName_ERROR_MESSAGE;
                    } else {
                        // Plural wording joins flagged labels with ", ", skipping the separator
                        // while the text built so far is still empty. With last name L and company
                        // C flagged, it goes from "" to "L" to "L, C", and the final text is the
                        // mandatory_fields text plus " L, C".
                        ERROR_MESSAGE = getResources().getString(R.string.mandatory_fields);
                        // Keeps the first-name label only when that field is flagged; otherwise
                        // the list starts from empty.
                        if (errorFields[0] == 1)
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE;
                        else {
                            firstName_ERROR_MESSAGE = "";
                        }
                        if (errorFields[1] == 1 && !TextUtils.isEmpty(firstName_ERROR_MESSAGE))
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE + ", " + lastName_ERROR_MESSAGE;
                        else if (errorFields[1] == 1)
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE + lastName_ERROR_MESSAGE;
                        if (errorFields[2] == 1 && !TextUtils.isEmpty(firstName_ERROR_MESSAGE))
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE + ", " + email_ERROR_MESSAGE;
                        else if (errorFields[2] == 1)
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE + email_ERROR_MESSAGE;
                        if (errorFields[3] == 1 && !TextUtils.isEmpty(firstName_ERROR_MESSAGE))
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE + ", " + company_ERROR_MESSAGE;
                        else if (errorFields[3] == 1)
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE + company_ERROR_MESSAGE;
                        if (errorFields[4] == 1 && !TextUtils.isEmpty(firstName_ERROR_MESSAGE))
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE + ", " + wrongEmail_ERROR_MESSAGE;
                        else if (errorFields[4] == 1)
                            firstName_ERROR_MESSAGE = firstName_ERROR_MESSAGE + wrongEmail_ERROR_MESSAGE;
                        ERROR_MESSAGE = ERROR_MESSAGE + " " + firstName_ERROR_MESSAGE;
                    }
                    // The banner stays shown until a focus listener finds a valid value or a
                    // connectivity message reports a connection.
                    _errorLayout.setVisibility(View.VISIBLE);
                    _errorMessage.setText(ERROR_MESSAGE);
                }
            }
        });
        // The listener reports on _uiHandler with what = 42717, the code handleMessage checks;
        // _uiHandler is a field initializer, so it already exists here.
        mConnectivityListener = new NetworkConnectivityListener();
        mConnectivityListener.registerHandler(_uiHandler, 42717);
        mConnectivityListener.startListening(this);
        AnalyticsUtils.logAnalyticsEvent("start_TMRegistrationDetailsActivity", getActivityHelper().mFirebaseAnalytics);
    }   // end of oncreate

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so the view updates below run there.
     */
    private Handler _uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Other message codes are ignored; each 42717 re-reads connectivity rather than
            // relying on the message contents.
            if (msg.what == 42717) {
                Log.d(TAG, "EVENT_DATA_STATE_CHANGED");
                hasConnection = CommonUtils.isWifiOr3GConnection(getBaseContext());
                if (!hasConnection) {
                    button.setEnabled(false);
                    _errorLayout.setVisibility(View.VISIBLE);
                    // Offline: submit is disabled and the noData text is shown.
                    _errorMessage.setText(R.string.noData);
                } else {
                    button.setEnabled(true);
                    // Back online: submit is enabled again and the banner hidden; the text is
                    // reset to noData but is not visible.
                    _errorLayout.setVisibility(View.INVISIBLE);
                    _errorMessage.setText(R.string.noData);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is unregistered before listening stops, and the field is then cleared so
        // this activity no longer holds the listener.
        mConnectivityListener.unregisterHandler(_uiHandler);
        mConnectivityListener.stopListening();
        mConnectivityListener = null;
    }

    @Override
    protected Dialog onCreateDialog(final int id, Bundle bundle) {
        switch (id) {
            case ERROR_CHECKING_FIELDS: {
                new AlertDialog.Builder(this).setMessage(bundle.getString("error_text")).show();
                break;
            }
        }
        return null;
    }

    /**
     * Adds a watcher to each field that, before each edit, aligns the text right or left by layout
     * direction while the field is empty or blank, and switches to START once it has content. The
     * check sees the text as it was before the edit, so the first character typed into an empty
     * field still finds it empty.
     */
    private void addRTLsupport() {
        _firstNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0 || s.toString().trim().length() == 0) {
                    if (CommonUtils.isRTL())
                        _firstNameEditText.setGravity(Gravity.RIGHT);
                    else
                        _firstNameEditText.setGravity(Gravity.LEFT);
                } else
                    _firstNameEditText.setGravity(Gravity.START);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        _lastNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0 || s.toString().trim().length() == 0) {
                    if (CommonUtils.isRTL())
                        _lastNameEditText.setGravity(Gravity.RIGHT);
                    else
                        _lastNameEditText.setGravity(Gravity.LEFT);
                } else
                    _lastNameEditText.setGravity(Gravity.START);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        _emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0 || s.toString().trim().length() == 0) {
                    if (CommonUtils.isRTL())
                        _emailEditText.setGravity(Gravity.RIGHT);
                    else
                        _emailEditText.setGravity(Gravity.LEFT);
                } else
                    _emailEditText.setGravity(Gravity.START);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        _companyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0 || s.toString().trim().length() == 0) {
                    if (CommonUtils.isRTL())
                        _companyEditText.setGravity(Gravity.RIGHT);
                    else
                        _companyEditText.setGravity(Gravity.LEFT);
                } else
                    _companyEditText.setGravity(Gravity.START);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Each listener acts only when focus leaves a non-empty field: it shows the check or wrong
     * icon and hides or shows the shared error banner. On any focus change, a field found empty
     * has its icon hidden; gaining focus on a filled field changes nothing.
     */
    private void addValidationToInput() {

        //create the listener on the first name, last name, company and email fields
        _firstNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && _firstNameEditText.getText().toString().length() > 0) {
                    _firstNameCheck.setVisibility(View.VISIBLE);
                    if (validateName(_firstNameEditText.getText().toString())) {
                        _firstNameCheck.setImageResource(R.drawable.ic_check);
                        _errorLayout.setVisibility(View.INVISIBLE);
                    } else {
                        _firstNameCheck.setImageResource(R.drawable.ic_wrong);
                        _errorLayout.setVisibility(View.VISIBLE);
                        _errorMessage.setText(R.string.firstLastNameInvalidInput);
                    }
                } else if (_firstNameEditText.getText().toString().length() == 0)
                    _firstNameCheck.setVisibility(View.INVISIBLE);
            }
        });

        _lastNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && _lastNameEditText.getText().toString().length() > 0) {
                    _lastNameCheck.setVisibility(View.VISIBLE);
                    if (validateName(_lastNameEditText.getText().toString())) {
                        _errorLayout.setVisibility(View.INVISIBLE);
                        _lastNameCheck.setImageResource(R.drawable.ic_check);
                    } else {
                        _lastNameCheck.setImageResource(R.drawable.ic_wrong);
                        _errorLayout.setVisibility(View.VISIBLE);
                        _errorMessage.setText(R.string.firstLastNameInvalidInput);
                    }
                } else if (_lastNameEditText.getText().toString().length() == 0)
                    _lastNameCheck.setVisibility(View.INVISIBLE);
            }
        });

        _companyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && _companyEditText.getText().toString().length() > 0) {
                    _companyNameCheck.setVisibility(View.VISIBLE);
                    if (validateName(_companyEditText.getText().toString())) {
                        _errorLayout.setVisibility(View.INVISIBLE);
                        _companyNameCheck.setImageResource(R.drawable.ic_check);
                    } else {
                        _companyNameCheck.setImageResource(R.drawable.ic_wrong);
                        _errorLayout.setVisibility(View.VISIBLE);
                        // Company errors reuse the first/last name message text.
                        _errorMessage.setText(R.string.firstLastNameInvalidInput);
                    }
                } else if (_companyEditText.getText().toString().length() == 0)
                    _companyNameCheck.setVisibility(View.INVISIBLE);
            }
        });
        _emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && _emailEditText.getText().toString().length() > 0) {
                    _emailCheck.setVisibility(View.VISIBLE);
                    if (validateEmail(_emailEditText.getText().toString())) {
                        _errorLayout.setVisibility(View.INVISIBLE);
                        _emailCheck.setImageResource(R.drawable.ic_check);
                    } else {
                        _emailCheck.setImageResource(R.drawable.ic_wrong);
                        _errorLayout.setVisibility(View.VISIBLE);
                        // The email banner uses its own message, unlike the three name-style
                        // fields.
                        String wrongEmail_ERROR_MESSAGE = getResources().getString(R.string.emailInvalidInput);
                        _errorMessage.setText(wrongEmail_ERROR_MESSAGE);
                    }
                } else if (_emailEditText.getText().toString().length() == 0)
                    _emailCheck.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The character class covers every character, so any string of one or more characters matches:
     * "" fails and " " passes. A 200-character string matches too, because one repetition of the +
     * group can take the whole string, so the outer {1,70} sets no length cap. The pattern is
     * compiled again on every call.
     */
    public boolean validateName(String name) {
        Pattern pattern;
        Matcher matcher;
        // accepts any non-empty text
        String NAME_PATTERN = "^([\\w\\W\\D\\d\\S\\s]+){1,70}";
        pattern = Pattern.compile(NAME_PATTERN);
        matcher = pattern.matcher(name);
        return matcher.matches();
    }

    public boolean validateEmail(String email) {
        boolean validate = Telephony.Mms.isEmailAddress(email);
        if (validate) {
            for (String blackListEmailElement : Definitions.blackListEmail) {
                if (email.toLowerCase().contains(blackListEmailElement.toLowerCase())) {
                    validate = false;
                    AnalyticsUtils.logAnalyticsEvent("validateEmail false", getActivityHelper().mFirebaseAnalytics);
                    break;
                }
            }
        }
        return validate;
    }

    @Override
    public void onBackPressed() {
    }

}// end the class
