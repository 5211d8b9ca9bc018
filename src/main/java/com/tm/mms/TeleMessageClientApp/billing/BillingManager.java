/*
 * Handles the account requests: sign-up, login check, account lock, activation, password reset and
 * silent password change. Each public request method builds a request through TMNetworkManager,
 * passes this object as the callback and tags the request with an ID. onSuccess and onFailure
 * switch on that ID and pass the raw reply string, or null on failure, to the matching parse
 * method. That method builds a BillingResponseObj, rewrites unexpected server codes to
 * UNKNOWN_ERROR and hands the result to the optional listener. Credentials and authentication
 * timestamps live in BillingDataStorage: signinSucceed fills it, and onCheckActivationFinish
 * updates or wipes it according to the activation check result.
 */
package com.tm.mms.TeleMessageClientApp.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.archive.ArchiveManager;
import com.tm.mms.TeleMessageClientApp.billing.json.BillingPasswordResponseObj;
import com.tm.mms.TeleMessageClientApp.billing.json.BillingResponseObj;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/*
 * This manager will be for handling sign up, log in, registration, check activation for now.
 */
public class BillingManager implements ITMRequest {

	/**
	 * Internal status codes sit in the 100s, apart from the raw server codes handled below (0, 10,
	 * 13, 21, 22, 32, 37, 41, 45), so NO_CONNECTION_ERROR can share a switch with server codes
	 * without clashing.
	 */
	public final static int STATUS_ACTIVE = 100;
	public final static int NO_CONNECTION_ERROR = 103;
	public final static int STATUS_SUSPENDED = 101;

	public final static int STATUS_BLOCK_USER_AUTHENTICATION = 110;
	public final static int STATUS_BLOCK_USER_SUSPENDED = 109;

	/**
	 * TIME_DAY is 24*60*60*1000 = 86,400,000 ms, which fits in an int before widening. The
	 * multiples in timeSteps use long arithmetic because TIME_DAY is already long.
	 */
	private final static long TIME_DAY_0 = 0 * 24 * 60 * 60 * 1000; // 0 DAY
	private final static long TIME_DAY = 24 * 60 * 60 * 1000; // 1DAY
	/**
	 * Grace-period thresholds after the last successful authentication, from 0 to 45 days.
	 * getClosestTimeStepFromBeneath relies on their ascending order, and the last entry is the
	 * cutoff at which onCheckActivationFinish wipes stored data.
	 */
	private final static long[] timeSteps = { TIME_DAY_0, 7 * TIME_DAY, 14 * TIME_DAY, 21 * TIME_DAY,
			28 * TIME_DAY, 30 * TIME_DAY, 32 * TIME_DAY, 34 * TIME_DAY, 36 * TIME_DAY, 38 * TIME_DAY,
			40 * TIME_DAY, 42 * TIME_DAY, 44 * TIME_DAY, 45 * TIME_DAY };

	// BILLING INTERNAL RESULTS
	public static final int SIGN_UP_SUCCESS = 105;
	public static final int UNKNOWN_ERROR = 106;
	public static final int PASSWORD_AUTHENTICATED = 107;
	public static final int PASSWORD_CHANGE_SUCCESS = 108;
	public static final int AUTHENTICATION_FAILURE = 114;

	public static final int USER_ALREADY_SIGNED_UP = 104;

	public static final int STATUS_BLOCK_USER_SUCCESS = 112;
	public static final int STATUS_BLOCKED = 113;

	public static final int STATUS_SUCCESS = 111;
	public static final int STATUS_ERROR = 102;

	private Context _context;
	/**
	 * Stays null when the one-argument constructor is used; every parse method then builds its
	 * result but reports it to no one.
	 */
	private IBillingRequestsListener _listener = null;

	// requests
	private final static int SIGNUP_REQUEST = 1;
	/**
	 * Each request ID must be unique, because onSuccess and onFailure choose the parser from the
	 * ID alone.
	 */
	private final static int CHECK_LOGIN_REQUEST = 2;
	private final static int LOCK_USER_REQUEST = 3;
	private final static int ACTIVATE_USER_REQUEST = 4;
	private final static int RESET_PASSWORD_REQUEST = 5;
	private final static int SILENT_UPDATE_PASSWORD_REQUEST = 6;

	private final static String TAG = "BILLING_MANAGER";

	public final static String CHECK_ACTIVATION_KEY = "CheckActivationKey";
	private BillingDataStorage _billingDataStorage;

	public static String currentSmsID;

	public BillingManager(Context c) {
		this(c, null);
	}

	public BillingManager(Context c, IBillingRequestsListener listener) {
		_context = c;
		_listener = listener;
		_billingDataStorage = new BillingDataStorage(c);
	}

	public boolean isApplicationActivated() {
		return _billingDataStorage.getIsAppActivated(_context);
	}

	public String getPassword() {
		return _billingDataStorage.getPassword(_context);
	}

	public String getUserName() {
		return _billingDataStorage.getUserName(_context);
	}

	/**
	 * Setting both the success and failure timestamps to now restarts the grace-period clock used
	 * by onCheckActivationFinish.
	 */
	public void signinSucceed(String userName, String password) {
		// reset time.
		_billingDataStorage.setUserName(_context, userName);
		_billingDataStorage.setPassword(_context, password);
		long now = System.currentTimeMillis();
		_billingDataStorage.setLastAuthenticationSuccess(_context, now);
		_billingDataStorage.setLastAuthenticationFailure(_context, now);
		_billingDataStorage.setAppActivated(_context, true);
		

		// The user name becomes the callback-number preference only if PhoneNumberUtils accepts it
		// as a global number and it is longer than 9 characters. For example, a 10-character
		// number qualifies but a 9-character one does not.
		if (PhoneNumberUtils.isGlobalPhoneNumber(userName) && (userName.length() > 9)) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("pref_key_set_callback_number", userName);
			editor.commit();
		}
        // The archive SDK is set up only when archive saving is on, using both base addresses read
        // from preferences at sign-in time.
        if(ArchiveManager.getInstance(_context).getSaveState(_context)){
        	String baseUrl = PrefManager.getStringPref(_context, R.string.base_url, "");
        	String baseKeeper = PrefManager.getStringPref(_context, R.string.base_keeper, "https://gateway.example");
			ArchiveManager.initAASDK(_context, baseUrl, baseKeeper);
        }
	}

	public void signup(final String userName) {
		// The ID set next routes the reply to parseSignup from both onSuccess and onFailure.
		TMRequest tmRequest = TMNetworkManager.getInstance().signUpRequest(_context, this, userName);
		tmRequest.setID(SIGNUP_REQUEST);
	}

	private void parseSignup(String signupResponse) {
		BillingResponseObj responseObj = null;
		try {
			// A null response comes from onFailure. It is split by connectivity: offline gives
			// NO_CONNECTION_ERROR, online gives UNKNOWN_ERROR with the contact-operator text.
			if (signupResponse == null && !isConnected()) {
				responseObj = new BillingResponseObj(NO_CONNECTION_ERROR,
						_context.getString(R.string.sign_in_no_connection_error));
			} else if (signupResponse == null) {
				responseObj = new BillingResponseObj(UNKNOWN_ERROR,
						_context.getString(R.string.sign_in_contact_operator));
			} else {
				responseObj = new BillingResponseObj(signupResponse);
			}

			int errorCode = responseObj.getErrorCode();

			// Codes 0, 21, 22, 32 and NO_CONNECTION_ERROR pass through unchanged. Any other code,
			// for example 45, is rewritten to UNKNOWN_ERROR with the contact-operator message.
			if (!(errorCode == 0 || errorCode == 32 || errorCode == NO_CONNECTION_ERROR
					|| errorCode == 21 || errorCode == 22)) {
				errorCode = UNKNOWN_ERROR;
				responseObj.setErrorCode(errorCode);
				responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!isConnected()) {
				responseObj.setErrorCode(NO_CONNECTION_ERROR);
			}
		}

		if (_listener != null) {
			_listener.onBillingSignUpFinished(responseObj);
		}
	}

	public void checkLogin(String userName, String password) {

		TMRequest tmRequest = TMNetworkManager.getInstance().checkLoginRequest(_context, this, userName, password);
		tmRequest.setID(CHECK_LOGIN_REQUEST);
	}

	public void parseCheckLogin(String checkLoginResponse) {

		BillingResponseObj responseObj = null;

		if (checkLoginResponse == null && !isConnected()) {
			responseObj = new BillingResponseObj(NO_CONNECTION_ERROR,
					_context.getString(R.string.sign_in_no_connection_error));
		} else if (checkLoginResponse == null) {
			responseObj = new BillingResponseObj(UNKNOWN_ERROR,
					_context.getString(R.string.sign_in_contact_operator));
		} else {
			responseObj = new BillingResponseObj(checkLoginResponse);
		}

		Log.d(TAG, "checkLogin responseObj.getErrorCode() " + responseObj.getErrorCode());

		// Code 0 keeps the server's object as is. Any code not listed, for example 32, becomes
		// UNKNOWN_ERROR with the contact-operator text.
		switch (responseObj.getErrorCode()) {
		case 0:
			break;
		// These errors keep their code, but get a message shown to the user.
		case 37:
			responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
			break;
		case 41:
			responseObj.setErrorStr(_context.getString(R.string.sign_in_user_not_allowed));
			break;
		case NO_CONNECTION_ERROR:
			responseObj.setErrorCode(NO_CONNECTION_ERROR);
			break;
		default:
			responseObj.setErrorCode(UNKNOWN_ERROR);
			responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
			break;
		}
		
		if (_listener != null) {
			_listener.onBillingCheckLoginFinished(responseObj);
		}

	}

	/**
	 * Sends the user name and password that signinSucceed stored, not values passed in by the
	 * caller.
	 */
	public void updateUserStatusToLocked() {
		TMRequest tmRequest = TMNetworkManager.getInstance().updateUserStatusToLockedRequest(_context, this,
				_billingDataStorage.getUserName(_context), _billingDataStorage.getPassword(_context));
		tmRequest.setID(LOCK_USER_REQUEST);
	}

	private void parseUpdateUserStatusToLocked(String updateResponse) {
		BillingResponseObj responseObj = null;

		if (updateResponse == null && !isConnected()) {
			responseObj = new BillingResponseObj(NO_CONNECTION_ERROR,
					_context.getString(R.string.sign_in_no_connection_error));
		} else if (updateResponse == null) {
			responseObj = new BillingResponseObj(UNKNOWN_ERROR,
					_context.getString(R.string.sign_in_contact_operator));
		} else {
			responseObj = new BillingResponseObj(updateResponse);
		}

		int errorCode = responseObj.getErrorCode();

		// Only 0 and NO_CONNECTION_ERROR survive. Every other code is reported as UNKNOWN_ERROR;
		// the activate, reset and silent-password parsers apply the same rule.
		if (!(errorCode == 0 || errorCode == NO_CONNECTION_ERROR)) {
			errorCode = UNKNOWN_ERROR;
			responseObj.setErrorCode(errorCode);
			responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
		}

		if (_listener != null) {
			_listener.onBillingUpdateFinished(responseObj);
		}
	}

	/**
	 * Stored credentials are wiped only after a successful lock (code 0); a failed or offline lock
	 * leaves them in place.
	 */
	public void onUserLockededFinished(BillingResponseObj responseObj) {
		if (responseObj.getErrorCode() == 0) {
			_billingDataStorage.cleanDataStorage(_context);
		}
	}

	public void silentUpdatePassword(String currentPassword, String newPassword) {

		TMRequest tmRequest = TMNetworkManager.getInstance().silentUpdatePasswordRequest(_context, this, currentPassword,
				newPassword);
		tmRequest.setID(SILENT_UPDATE_PASSWORD_REQUEST);
	}

	private void parseSilentUpdatePassword(String changePasswordRequest) {
		BillingResponseObj responseObj = null;

		if (changePasswordRequest == null && !isConnected()) {
			responseObj = new BillingResponseObj(NO_CONNECTION_ERROR,
					_context.getString(R.string.sign_in_no_connection_error));
		} else if (changePasswordRequest == null) {
			responseObj = new BillingResponseObj(UNKNOWN_ERROR,
					_context.getString(R.string.sign_in_contact_operator));

		} else {

			// A non-null reply is parsed as BillingPasswordResponseObj, so the listener may
			// receive that subtype instead of a plain BillingResponseObj.
			responseObj = new BillingPasswordResponseObj(changePasswordRequest);
		}

		int errorCode = responseObj.getErrorCode();

		if (!(errorCode == 0 || errorCode == NO_CONNECTION_ERROR)) {
			errorCode = UNKNOWN_ERROR;
			responseObj.setErrorCode(errorCode);
			responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
		}

		if (_listener != null) {
			_listener.onBillingSilentUpdatePasswordFinished(responseObj);
		}
	}

	public void activateUser(String phoneNumber, String code) {
		TMRequest tmRequest = TMNetworkManager.getInstance().activateUserRequest(_context, this, phoneNumber, code);
		tmRequest.setID(ACTIVATE_USER_REQUEST);
	}

	private void parseActivateUser(String checkResponse) {
		BillingResponseObj responseObj = null;

		if (checkResponse == null && !isConnected()) {
			responseObj = new BillingResponseObj(NO_CONNECTION_ERROR,
					_context.getString(R.string.sign_in_no_connection_error));
		} else if (checkResponse == null) {
			responseObj = new BillingResponseObj(UNKNOWN_ERROR,
					_context.getString(R.string.sign_in_contact_operator));
		} else {
			Log.d(TAG, checkResponse);
			responseObj = new BillingResponseObj(checkResponse);
		}

		int errorCode = responseObj.getErrorCode();

		if (!(errorCode == 0 || errorCode == NO_CONNECTION_ERROR)) {
			errorCode = UNKNOWN_ERROR;
			responseObj.setErrorCode(errorCode);
			responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
		}

		if (_listener != null) {
			_listener.onBillingUpdateFinished(responseObj);
		}
	}

	public void resetPassword(String phoneNumber) {

		TMRequest tmRequest = TMNetworkManager.getInstance().resetPasswordRequest(_context, this, phoneNumber);
		tmRequest.setID(RESET_PASSWORD_REQUEST);
	}

	private void parseResetPassword(String resetResponse) {
		BillingResponseObj responseObj = null;

		if (resetResponse == null && !isConnected()) {
			responseObj = new BillingResponseObj(NO_CONNECTION_ERROR,
					_context.getString(R.string.sign_in_no_connection_error));
		} else if (resetResponse == null) {
			responseObj = new BillingResponseObj(UNKNOWN_ERROR,
					_context.getString(R.string.sign_in_contact_operator));
		} else {
			responseObj = new BillingResponseObj(resetResponse);
		}

		int errorCode = responseObj.getErrorCode();

		if (!(errorCode == 0 || errorCode == NO_CONNECTION_ERROR)) {
			errorCode = UNKNOWN_ERROR;
			responseObj.setErrorCode(errorCode);
			responseObj.setErrorStr(_context.getString(R.string.sign_in_contact_operator));
		}

		if (_listener != null) {
			_listener.onBillingResetPasswordFinished(responseObj);
		}
	}

	/**
	 * Starts as true and turns false when there is no active network or the lookup throws. A
	 * network that is still connecting counts as connected.
	 */
	private boolean isConnected() {
		boolean isConnected = true;
		try {
			ConnectivityManager connManager = (ConnectivityManager) _context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connManager.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				isConnected = true;
			} else {
				isConnected = false;
			}
		} catch (Exception e) {
			isConnected = false;
			e.printStackTrace();
		}

		return isConnected;
	}

	// Maps the activation check response to an internal status. Unknown errors
	// keep the data until the last successful authentication is 45 days old.
	public int onCheckActivationFinish(BillingResponseObj responseObj) {

		int internalStatus = -1;
		long now = System.currentTimeMillis();
		Log.d(TAG, "responseObj.getErrorCode()" + responseObj.getErrorCode());
		switch (responseObj.getErrorCode()) {
		// Success restarts the grace period by setting both timestamps to now.
		case 0:
			_billingDataStorage.setLastAuthenticationSuccess(_context, now);
			_billingDataStorage.setLastAuthenticationFailure(_context, now);
			internalStatus = STATUS_SUCCESS;
			break;
		// Codes 10, 13, 37 and 45 each wipe the stored data and differ only in the status they
		// return.
		case 10:
		case 13:
			_billingDataStorage.cleanDataStorage(_context);
			internalStatus = STATUS_BLOCK_USER_SUSPENDED;
			break;
		case 37:
			_billingDataStorage.cleanDataStorage(_context);
			internalStatus = STATUS_BLOCK_USER_AUTHENTICATION;
			break;
		case 45:
			_billingDataStorage.cleanDataStorage(_context);
			internalStatus = AUTHENTICATION_FAILURE;
			break;
		default:
			Log.d(TAG, "default - things");
			// Example: a last success 44.5 days ago maps to the 44-day step, which is below 45, so
			// the failure time is recorded and NO_CONNECTION_ERROR is returned. At 45 days or more
			// the step is 45 days, so the data is wiped and the user is blocked.
			long currentInterval = getClosestTimeStepFromBeneath(_billingDataStorage.getLastAuthenticationSuccess(_context),
					System.currentTimeMillis());
			if (currentInterval >= timeSteps[timeSteps.length - 1]) {
				internalStatus = STATUS_BLOCK_USER_AUTHENTICATION;
				_billingDataStorage.cleanDataStorage(_context);
			} else {
				_billingDataStorage.setLastAuthenticationFailure(_context, now);
				internalStatus = NO_CONNECTION_ERROR;
			}
			break;
		}

		return internalStatus;
	}

	private void resetAuthenticationParameters(long now) {
		_billingDataStorage.setLastAuthenticationSuccess(_context, now);
		_billingDataStorage.setLastAuthenticationFailure(_context, now);
	}

	/**
	 * Returns the largest step that does not exceed timeNow - timeOfOrigin; because timeSteps is
	 * ascending, each later match overwrites the earlier one. Example: a difference of 31 days
	 * gives 30 * TIME_DAY, and 3 days gives 0.
	 */
	public long getClosestTimeStepFromBeneath(long timeOfOrigin, long timeNow) {
		long diff = timeNow - timeOfOrigin;

		for (int i = 0; i < timeSteps.length; i++) {
			if (diff >= timeSteps[i]) {
				timeOfOrigin = timeSteps[i];
			}
		}

		return timeOfOrigin;
	}

	/**
	 * result is cast to String, so any other type would throw ClassCastException. IDs not listed
	 * here are ignored.
	 */
	@Override
	public void onSuccess(TMRequest request, Object result) {
		switch (request.getID()) {
		case SIGNUP_REQUEST:
			parseSignup((String) result);
			break;
		case CHECK_LOGIN_REQUEST:
			parseCheckLogin((String) result);
			break;
		case LOCK_USER_REQUEST:
			parseUpdateUserStatusToLocked((String) result);
			break;
		case ACTIVATE_USER_REQUEST:
			parseActivateUser((String) result);
			break;
		case RESET_PASSWORD_REQUEST:
			parseResetPassword((String) result);
			break;
		case SILENT_UPDATE_PASSWORD_REQUEST:
			parseSilentUpdatePassword((String) result);
			break;
		default:
			break;
		}
		
	}

	/**
	 * The error object is discarded. Each parser receives null and chooses NO_CONNECTION_ERROR or
	 * UNKNOWN_ERROR from the current connectivity.
	 */
	@Override
	public void onFailure(TMRequest request, Object error) {
		switch (request.getID()) {
		case SIGNUP_REQUEST:
			parseSignup(null);
			break;
		case CHECK_LOGIN_REQUEST:
			parseCheckLogin(null);
			break;
		case LOCK_USER_REQUEST:
			parseUpdateUserStatusToLocked(null);
			break;
		case ACTIVATE_USER_REQUEST:
			parseActivateUser(null);
			break;
		case RESET_PASSWORD_REQUEST:
			parseResetPassword(null);
			break;
		case SILENT_UPDATE_PASSWORD_REQUEST:
			parseSilentUpdatePassword(null);
			break;
		default:
			break;
		}
		
	}
}
