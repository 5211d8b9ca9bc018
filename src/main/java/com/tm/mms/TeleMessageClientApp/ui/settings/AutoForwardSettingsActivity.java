/*
 * Builds a two-entry preference screen in code: a checkbox, and a TMEditTextPreference that
 * depends on it, so the destination is disabled while forwarding is off. Every edit passes through
 * the change listener. The listener trims the value, accepts empty or isValid input, and then
 * refreshes both the summary and the edit field. onlyIpMessaing chooses the texts shown, and in
 * isValid it also decides whether e-mail is allowed.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.PhoneNumberUtils;
import android.view.Window;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.TMEditTextPreference;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Auto-forward settings screen: a checkbox that turns forwarding on and the destination. The
 * destination is accepted only when isValid (overridden by the IP and SEM variants) says so;
 * otherwise an error dialog is shown and the old value stays.
 */
public class AutoForwardSettingsActivity extends PreferenceActivityBase {

    /**
     * Reachable from subclasses; the entry is stored under pref_key_set_auto_forward_number.
     */
    protected TMEditTextPreference _setAutoForwardNumberPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The screen must be set before entries are added, so that the dependency below can be
        // resolved within it.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);

        CheckBoxPreference enable = new CheckBoxPreference(this);
        enable.setKey(getString(R.string.pref_key_enable_auto_forward));
        enable.setTitle(R.string.pref_title_enable_auto_forward);
        screen.addPreference(enable);

        // Read once here and captured by the listener for the titles and the error text; isValid
        // reads it again on every call.
        final boolean onlyIp = CommonUtils.getInstance(this).onlyIpMessaing();
        _setAutoForwardNumberPref = new TMEditTextPreference(this);
        _setAutoForwardNumberPref.setKey(getString(R.string.pref_key_set_auto_forward_number));
        _setAutoForwardNumberPref.setTitle(onlyIp ? R.string.pref_title_set_auto_forward_number : R.string.pref_title_set_auto_forward_number_or_email);
        _setAutoForwardNumberPref.setDialogTitle(onlyIp ? R.string.pref_title_set_auto_forward_number : R.string.pref_title_set_auto_forward_number_and_email);
        screen.addPreference(_setAutoForwardNumberPref);
        // Called after addPreference, because the dependency is looked up by key on this screen,
        // so the checkbox must already be on it.
        _setAutoForwardNumberPref.setDependency(enable.getKey());
        // Shows the stored value, or the placeholder summary when nothing is stored, and copies it
        // into the edit field.
        updateSummary(_setAutoForwardNumberPref.getText());

        _setAutoForwardNumberPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Whitespace-only input trims to empty and counts as clearing the destination.
                String candidate = newValue == null ? "" : newValue.toString().trim();
                // Empty input is accepted without validation. Non-empty input must pass isValid,
                // which subclasses override.
                if (candidate.length() == 0 || isValid(candidate)) {
                    updateSummary(candidate);
                    return true;
                }
                // The message matches what is accepted: numbers only under IP-only messaging,
                // otherwise a number or an e-mail address.
                AlertDialog dialog = new AlertDialog.Builder(AutoForwardSettingsActivity.this)
                        .setMessage(onlyIp ? R.string.ilegal_auto_forward_number : R.string.ilegal_auto_forward_number_or_email)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                IdleTimeManager.getInstance().setDialogCallback(dialog);
                // Returning false rejects the change, so the preference keeps its previously
                // stored text.
                return false;
            }
        });
    }

    /** Also mirrors the value into the dialog's field, which the IP variant reads on leaving. */
    private void updateSummary(String destination) {
        _setAutoForwardNumberPref.getEditText().setText(destination == null ? "" : destination);
        // Null and empty both show the placeholder summary.
        if (destination == null || destination.length() == 0) {
            _setAutoForwardNumberPref.setSummary(R.string.pref_summary_set_auto_forward_number);
        } else {
            _setAutoForwardNumberPref.setSummary(destination);
        }
    }

    /** An SMS address is always accepted; an e-mail address only when not limited to IP messaging. */
    protected boolean isValid(String destination) {
        // Checked first, so a well-formed number passes even under IP-only messaging.
        if (PhoneNumberUtils.isWellFormedSmsAddress(destination)) {
            return true;
        }
        return !CommonUtils.getInstance(this).onlyIpMessaing() && Telephony.Mms.isEmailAddress(destination);
    }
}
