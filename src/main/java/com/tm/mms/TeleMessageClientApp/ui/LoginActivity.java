/*
 * A two-step form in which mPinStep decides which step the views and onNext serve. In the phone
 * step, onNext validates the number and calls signUpUser; when that succeeds,
 * onBillingSignUpFinished requests a PIN by SMS, and the PIN callbacks switch to the PIN step. In
 * the PIN step, the button, the keyboard's done key or an SMS-filled PIN calls login and sets
 * mWaitingForToken. That flag gates the TokenEvent handler and blocks back navigation and SMS
 * auto-fill while login is pending. The phone number and the current step survive recreation
 * through the saved instance state.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.billing.json.BillingResponseObj;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ITMSignUpListener;
import com.tm.mms.TeleMessageClientApp.server.comunication.TMSignUpManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TokenEvent;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sign in with the mobile number and a one-time PIN. The number is signed up, a PIN is requested
 * by SMS (or by a voice call), and the typed PIN (or the one read from the PIN SMS) is exchanged
 * for tokens. The sign-in result arrives as a TokenEvent once the first sync finished; then the
 * registration details or the flavor's next screen follows.
 */
public class LoginActivity extends ActivityBase implements ITMSignUpListener {

    private static final String TAG = "LoginActivity";
    private static final String STATE_PHONE = "phone";
    private static final String STATE_PIN_STEP = "pin_step";

    private TMSignUpManager mSignUpManager;
    private TextView mMessage;
    private EditText mPhoneEdit;
    private EditText mPinEdit;
    private Button mNextButton;
    private Button mCallMeButton;
    private ProgressBar mProgress;

    /**
     * The number with separators stripped. It is set in the phone step and reused by every later
     * request and by the PIN-sent message.
     */
    private String mPhone;
    private boolean mPinStep;
    /**
     * Set just before login and cleared by the first TokenEvent that follows. Events that arrive
     * while it is false are ignored.
     */
    private boolean mWaitingForToken;
    private SharedPreferences mPrefs;
    /**
     * The preference key that the PIN SMS writes to, resolved once in onCreate.
     */
    private String mSmsPinKey;

    /** Fills in the PIN that the PIN SMS delivered (see MessageUtils.storeIpSigninPassword). */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPinListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Auto-fill works only in the PIN step and is skipped while a login is
                    // pending, so a second SMS cannot start a duplicate login.
                    if (mSmsPinKey.equals(key) && mPinStep && !mWaitingForToken) {
                        String pin = prefs.getString(key, "");
                        // Empty values are skipped. requestPin and a successful sign-in both write
                        // an empty string, which fires this listener without effect.
                        if (!TextUtils.isEmpty(pin)) {
                            mPinEdit.setText(pin);
                            onNext();
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mMessage = (TextView) findViewById(R.id.login_message);
        mPhoneEdit = (EditText) findViewById(R.id.login_phone);
        mPinEdit = (EditText) findViewById(R.id.login_pin);
        mNextButton = (Button) findViewById(R.id.login_next);
        mCallMeButton = (Button) findViewById(R.id.login_call_me);
        mProgress = (ProgressBar) findViewById(R.id.login_progress);

        mSignUpManager = new TMSignUpManager(this, this);
        mSmsPinKey = getString(R.string.signin_sms_password_key);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
        mCallMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPin(true);
            }
        });
        mPinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onNext();
                    return true;
                }
                return false;
            }
        });

        if (savedInstanceState != null) {
            mPhone = savedInstanceState.getString(STATE_PHONE);
            // The PIN step is restored only when a phone number was also saved; otherwise the
            // phone step of the layout stays.
            if (savedInstanceState.getBoolean(STATE_PIN_STEP) && mPhone != null) {
                showPinStep();
            }
        }
        // Registered in onCreate and unregistered in onDestroy, so a TokenEvent is delivered even
        // while the screen is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PHONE, mPhone);
        outState.putBoolean(STATE_PIN_STEP, mPinStep);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The PIN listener is active only between onResume and onPause, so a PIN stored while the
        // screen is paused is not auto-filled.
        mPrefs.registerOnSharedPreferenceChangeListener(mPinListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPrefs.unregisterOnSharedPreferenceChangeListener(mPinListener);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        mSignUpManager.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from the PIN step returns to the phone step. While a login is pending, or in the
        // phone step, back behaves normally.
        if (mPinStep && !mWaitingForToken) {
            showPhoneStep();
        } else {
            super.onBackPressed();
        }
    }

    private void onNext() {
        if (!mPinStep) {
            // Separators are stripped before validation. For example, "+1 (555) 010-0100" becomes
            // "+15550100100", which isGlobalPhoneNumber accepts.
            String phone = PhoneNumberUtils.stripSeparators(mPhoneEdit.getText().toString());
            if (TextUtils.isEmpty(phone) || !PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
                mPhoneEdit.setError(getString(R.string.ui_main_login_invalid_number));
                return;
            }
            mPhone = phone;
            showProgress(true);
            // Only the sign-up is sent here; the PIN request follows in onBillingSignUpFinished.
            mSignUpManager.signUpUser(mPhone);
        } else {
            String pin = mPinEdit.getText().toString().trim();
            if (TextUtils.isEmpty(pin)) {
                mPinEdit.setError(getString(R.string.ui_main_login_pin_empty));
                return;
            }
            showProgress(true);
            mMessage.setText(R.string.ui_main_login_signing_in);
            // Set before calling login, so onMessageEvent accepts the event that results from it.
            mWaitingForToken = true;
            mSignUpManager.login(mPhone, pin);
        }
    }

    private void requestPin(boolean byVoice) {
        showProgress(true);
        // Clearing the stored SMS PIN first stops a PIN from an earlier SMS being submitted
        // automatically. The empty write itself is ignored by mPinListener.
        PrefManager.setStringPref(this, R.string.signin_sms_password_key, "");
        // byVoice is true for the call-me button and false for the request made after sign-up
        // succeeds.
        mSignUpManager.retrieveOneTimePINExt(mPhone, byVoice);
    }

    @Override
    public void onBillingSignUpFinished(BillingResponseObj result) {
        // Error code 0 means success. Any other code shows the server's error text, or the
        // contact-operator text when that text is empty.
        if (result.getErrorCode() == 0) {
            requestPin(false);
        } else {
            showProgress(false);
            showError(result.getErrorStr());
        }
    }

    @Override
    public void onRetrieveOneTimePINRequest(BillingResponseObj result) {
        // Requests by SMS and by voice end the same way: success moves to the PIN step, failure
        // shows the error.
        onPinRequested(result);
    }

    @Override
    public void onSendAsVoiceRequest(BillingResponseObj result) {
        onPinRequested(result);
    }

    @Override
    public void onSilentRetrievePasswordRequest(BillingResponseObj result) {
        // Only logged; the screen does not change.
        Log.d(TAG, "onSilentRetrievePasswordRequest " + result.getErrorCode());
    }

    private void onPinRequested(BillingResponseObj result) {
        showProgress(false);
        if (result.getErrorCode() == 0) {
            showPinStep();
        } else {
            showError(result.getErrorStr());
        }
    }

    /**
     * Sign-in result: error 0 after the first sync, else the failed request's status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TokenEvent event) {
        if (!mWaitingForToken) {
            return;
        }
        // Cleared first, so a repeated event is handled only once.
        mWaitingForToken = false;
        showProgress(false);
        if (event.error == 0) {
            // Clears the used PIN so it cannot be submitted automatically later.
            PrefManager.setStringPref(this, R.string.signin_sms_password_key, "");
            // Users who have completed registration go to the flavor's last sign-in screen;
            // everyone else goes to the registration details screen first.
            Intent next = PrefManager.getBooleanPref(this, R.string.completed_registration, false)
                    ? FlavorConfig.instance().getLastSignActivity(this)
                    : new Intent(this, TMRegistrationDetailsActivity.class);
            startActivity(next);
            finish();
            return;
        }
        Log.d(TAG, "sign in failed " + event.error);
        int text;
        // Example: 401 shows the wrong-PIN text, 403 shows the not-allowed text, and 500 shows the
        // contact-operator text.
        if (event.error == ITMRequest.ERROR_NO_CONNECTION) {
            text = R.string.sign_in_no_connection_error;
        } else if (event.error == 400 || event.error == 401) {
            text = R.string.ui_main_login_wrong_pin;
        } else if (event.error == 403 || event.error == ITMRequest.ERROR_NOT_ALLOWED) {
            text = R.string.sign_in_user_not_allowed;
        } else {
            text = R.string.sign_in_contact_operator;
        }
        // The screen stays in the PIN step, and the PIN-sent message replaces the signing-in text,
        // so the user can retry or ask for a call.
        mMessage.setText(getString(R.string.ui_main_login_pin_sent, mPhone));
        showError(getString(text));
    }

    private void showPhoneStep() {
        mPinStep = false;
        mMessage.setText(R.string.ui_main_login_intro);
        mPhoneEdit.setEnabled(true);
        mPinEdit.setVisibility(View.GONE);
        mCallMeButton.setVisibility(View.GONE);
    }

    private void showPinStep() {
        mPinStep = true;
        mMessage.setText(getString(R.string.ui_main_login_pin_sent, mPhone));
        mPhoneEdit.setEnabled(false);
        mPinEdit.setVisibility(View.VISIBLE);
        mPinEdit.requestFocus();
        mCallMeButton.setVisibility(View.VISIBLE);
    }

    private void showProgress(boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        // Both buttons stay disabled while a request is running, so the user cannot start a second
        // request from them.
        mNextButton.setEnabled(!show);
        mCallMeButton.setEnabled(!show);
    }

    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.sign_in_title)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.sign_in_contact_operator) : message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void handleActionBar() throws Exception {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
}
