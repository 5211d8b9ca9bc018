/*
 * Extends the auto-forward settings screen so that a forwarding number is accepted only if it is a
 * well-formed SMS address. When the user leaves the screen, auto-forward is switched off if it is
 * enabled but no number was entered. Both the stored flag and the visible checkbox are cleared.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

public class IPAutoForwardSettingsActivity extends AutoForwardSettingsActivity {

    CheckBoxPreference enableAutoForward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This checkbox uses the same key as the stored flag that clearAutoForwardIfNoNumber reads
        // and writes, and its title is replaced with the set-number title.
        enableAutoForward = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_auto_forward));
        enableAutoForward.setTitle(getString(R.string.pref_title_set_auto_forward_number));

    }

    @Override
    protected boolean isValid(String number) {
        return PhoneNumberUtils.isWellFormedSmsAddress(number);
    }

    @Override
    public void onBackPressed() {
        // The check runs on back and again in onStop, and the second run does nothing because the
        // stored flag is already false.
        clearAutoForwardIfNoNumber();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        clearAutoForwardIfNoNumber();
        super.onStop();
    }

    private void clearAutoForwardIfNoNumber() {
        // Both conditions must hold: the stored flag, not the checkbox, must be on, and the
        // inherited number field's current text must be empty.
        if (PrefManager.getBooleanPref(getApplicationContext(), R.string.pref_key_enable_auto_forward, false) &&
                TextUtils.isEmpty(_setAutoForwardNumberPref.getEditText().getText().toString())) {
            PrefManager.setBooleanPref(getApplicationContext(), R.string.pref_key_enable_auto_forward, false);
            enableAutoForward.setChecked(false);
        }
    }
}
