package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.billing.json.BillingResponseObj;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.GetGroupListener;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TokenRefreshManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;

/**
 * Sign-up steps of the login screen, reported to its ITMSignUpListener on the main thread:
 * signUpUser (signUpUser) -> onBillingSignUpFinished, then retrieveOneTimePINExt (PIN by SMS or by
 * voice call) -> onRetrieveOneTimePINRequest / onSendAsVoiceRequest. Each result is a
 * BillingResponseObj: error code 0 is success, otherwise the server's resultCode and description,
 * or for a failed request its status (e.g. ITMRequest.ERROR_NO_CONNECTION) with a display text.
 * login then exchanges the PIN for tokens; its outcome arrives as a TokenEvent on the EventBus
 * (error 0 once the first sync finished, otherwise the failure status).
 */
public class TMSignUpManager implements ITMRequest {

    private static final String TAG = "TMSignUpManager";

    private final Context _context;
    private final ITMSignUpListener _listener;
    private TMRequest _signUpRequest;
    private TMRequest _pinRequest;
    private boolean _pinByVoice;

    public TMSignUpManager(Context context, ITMSignUpListener listener) {
        _context = context.getApplicationContext();
        _listener = listener;
    }

    public void signUpUser(String phoneNumber) {
        Log.d(TAG, "signUpUser");
        PrefManager.setStringPref(_context, R.string.phone_number_from_user, phoneNumber);
        _signUpRequest = TMNetworkManager.getInstance().getIPSignUpRequest(_context, this, phoneNumber);
    }

    /**
     * Asks the server to send a one-time PIN to the number, by SMS or by a voice call.
     */
    public void retrieveOneTimePINExt(String phoneNumber, boolean sendAsVoice) {
        Log.d(TAG, "retrieveOneTimePINExt voice=" + sendAsVoice);
        _pinByVoice = sendAsVoice;
        _pinRequest = TMNetworkManager.getInstance().retrieveOneTimePinRequest(_context, this, phoneNumber, sendAsVoice);
    }

    /**
     * Signs in with the number and the one-time PIN (OAuth password grant).
     */
    public void login(String phoneNumber, String oneTimePIN) {
        Log.d(TAG, "login");
        TokenRefreshManager.getInstance().startGetToken(_context, phoneNumber, oneTimePIN);
    }

    /**
     * Drops the pending sign-up requests; their results are not reported.
     */
    public void cancel() {
        TMNetworkManager.getInstance().cancelRequest(_context, this);
        _signUpRequest = null;
        _pinRequest = null;
    }

    @Override
    public void onSuccess(TMRequest request, Object data) {
        report(request, new BillingResponseObj((String) data));
    }

    @Override
    public void onFailure(TMRequest request, Object data) {
        int code = data instanceof Integer ? (Integer) data : ITMRequest.ERROR_SERVER_NOT_FOUND;
        int text = code == ITMRequest.ERROR_NO_CONNECTION ? R.string.sign_in_no_connection_error
                : R.string.sign_in_contact_operator;
        report(request, new BillingResponseObj(code, _context.getString(text)));
    }

    private void report(TMRequest request, BillingResponseObj result) {
        Log.d(TAG, "result " + result.getErrorCode());
        if (_listener == null) {
            return;
        }
        if (request == _signUpRequest) {
            _signUpRequest = null;
            _listener.onBillingSignUpFinished(result);
        } else if (request == _pinRequest) {
            _pinRequest = null;
            if (_pinByVoice) {
                _listener.onSendAsVoiceRequest(result);
            } else {
                _listener.onRetrieveOneTimePINRequest(result);
            }
        }
    }

    /**
     * Forgets the previous user's server state before another user signs in: server settings back
     * to defaults, own details and every sync marker cleared, so the next sync starts from scratch.
     */
    public static void resetPrefAndSettings(Context context) {
        Log.d(TAG, "resetPrefAndSettings");
        ServerSettings.getInstance(context).ResetSettings(context);

        GetGroupListener.setGroupsWasDone(context, false);
        PrefManager.setLongPref(context, R.string.get_group_op_last_date, -1L);
        PrefManager.setLongPref(context, R.string.get_group_op_last_msgid, -1L);
        PrefManager.setStringPref(context, R.string.get_folder_up_slim_marker, "");
        PrefManager.setStringPref(context, R.string.get_address_book_op_marker, "");
        PrefManager.setStringPref(context, R.string.get_sync_op_marker, "");
        PrefManager.setBooleanPref(context, R.string.pref_sibling_full_update_done, false);
        PrefManager.setLongPref(context, R.string.pref_last_sibling_update, -1L);
        PrefManager.setBooleanPref(context, R.string.getinboxDone, false);
        PrefManager.setBooleanPref(context, R.string.get_app_setting_done, false);
        PrefManager.setBooleanPref(context, R.string.has_reg_ip_token, false);
        PrefManager.setBooleanPref(context, R.string.has_voice_ip_token, false);

        PrefManager.setStringPref(context, R.string.my_phone_number, "");
        PrefManager.setStringPref(context, R.string.first_name, "");
        PrefManager.setStringPref(context, R.string.last_name, "");
        PrefManager.setStringPref(context, R.string.email, "");
        PrefManager.setStringPref(context, R.string.company_name, "");
        PrefManager.setStringPref(context, R.string.list_of_enterprise_numbers, "");
    }
}
