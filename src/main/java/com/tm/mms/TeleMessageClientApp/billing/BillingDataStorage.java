/*
 * Holds the sign-in user name, password and activation flag, caching them in fields loaded once in
 * the constructor and writing each change through to TMCredentialsStore or PrefManager.
 * Authentication success and failure times are not cached; they are read from and written to
 * preferences directly, with 0 as the default. Since the cache is filled only at construction, a
 * change made elsewhere afterwards is not seen by the getters of an existing instance.
 */
package com.tm.mms.TeleMessageClientApp.billing;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

public class BillingDataStorage {
    private String _userName = null;
    private String _password = null;
    private boolean _isAppActivated = false;

    public BillingDataStorage(Context context) {
        this._userName = TMCredentialsStore.getInstance().userName(context);
        this._password = TMCredentialsStore.getInstance().password(context);
        // Activation defaults to false when the preference has never been written.
        this._isAppActivated = PrefManager.getBooleanPref(context, R.string.signin_is_activated_key, false);
    }

    /**
     * The context argument is unused; the cached value from construction or the last setter is
     * returned.
     */
    public String getPassword(Context context) {
        return _password;
    }

    public String getUserName(Context context) {
        return _userName;
    }

    public boolean getIsAppActivated(Context context) {
        return _isAppActivated;
    }

    /**
     * Updates the cache first, then persists the same value through the credential store.
     */
    public void setPassword(Context context, String value) {
        this._password = value;
        TMCredentialsStore.getInstance().setPassword(context, value);
    }

    public void setUserName(Context context, String value) {
        this._userName = value;
        TMCredentialsStore.getInstance().setUserName(context, value);
    }

    public void setAppActivated(Context context, boolean isActivated) {
        this._isAppActivated = isActivated;
        PrefManager.setBooleanPref(context, R.string.signin_is_activated_key, isActivated);
    }

    /**
     * The value is stored as given, with no unit conversion.
     */
    public void setLastAuthenticationSuccess(Context context, long value) {
        PrefManager.setLongPref(context, R.string.signin_last_authentication_success_key, value);
    }

    public long getLastAuthenticationSuccess(Context context) {
        // Returns 0 when no successful authentication has ever been recorded.
        return PrefManager.getLongPref(context, R.string.signin_last_authentication_success_key, 0);
    }

    public void setLastAuthenticationFailure(Context context, long value) {
        PrefManager.setLongPref(context, R.string.signin_last_authentication_failure_key, value);
    }

    public long getLastAuthenticationFailure(Context context) {
        return PrefManager.getLongPref(context, R.string.signin_last_authentication_failure_key, 0);
    }

    /**
     * Clears the password in memory, in the credential store and in the SMS password preference,
     * and sets the activation and show-password preferences to false; the user name is left in
     * place.
     */
    public void cleanDataStorage(Context context) {
        _password = null;
        TMCredentialsStore.getInstance().setPassword(context, _password);
        PrefManager.setStringPref(context, R.string.signin_sms_password_key, _password);
        PrefManager.setBooleanPref(context, R.string.signin_is_activated_key, false);
        PrefManager.setBooleanPref(context, R.string.show_password_key, false);
    }

}
