/*
 * Builds the PIN lock page in code: a non-persistent lock switch, entries to change the PIN and
 * its hint, an optional fingerprint switch and, outside token flavors, the lock-delay entry.
 * Tapping the lock switch only opens the PIN screen for a result. A confirmed disable is the
 * single place here that clears the stored PIN, hint and related flags. updateState rereads
 * ServerSettings and the preferences on every resume and every returned result, so the widgets
 * always show the stored state rather than the last tap.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.biometric_auth.BiometricUtils;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.ChooseHintListActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeTextFieldActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * PIN lock page (MainPrefsActivity.SECURITY, also shown by AccessLockOptions): turn the PIN lock
 * on (creates a PIN) or off (after the current PIN is confirmed; not while the administrator
 * enforces it), change the PIN or the security question, unlock with a fingerprint, and the lock
 * delay where the flavor does not fix it.
 */
public class PreferencesSecurityFragment extends PreferenceFragmentBase {

    /**
     * Request codes matched in onActivityResult; only REQUEST_DISABLE does work there, and
     * REQUEST_CREATE leads only to the common refresh.
     */
    private static final int REQUEST_CREATE = 1;
    private static final int REQUEST_DISABLE = 2;

    /**
     * All created in onCreate; mFingerprint stays null when the device has no biometric support.
     */
    private SwitchPreference mEnable;
    private Preference mChangePin;
    private Preference mChangeHint;
    private SwitchPreference mFingerprint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.settings_security_title);
        PreferenceScreen screen = createScreen();

        mEnable = new SwitchPreference(getActivity());
        // Not persistent, so the framework stores no value for it; its checked state is set only
        // by updateState.
        mEnable.setPersistent(false);
        mEnable.setTitle(R.string.settings_pin_lock);
        mEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // true means the user switched the lock on, so a new PIN is created; false asks
                // for the current PIN before anything is turned off.
                if ((Boolean) newValue) {
                    startPinScreen(PinCodeActivity.OPERATION_CREATE, REQUEST_CREATE);
                } else {
                    startPinScreen(PinCodeActivity.OPERATION_VERIFY, REQUEST_DISABLE);
                }
                // The switch follows the stored state once the PIN screen returns.
                return false;
            }
        });
        screen.addPreference(mEnable);

        mChangePin = addEntry(screen, getString(R.string.settings_change_pin), null, new Runnable() {
            @Override
            public void run() {
                // The -1 request code asks for no result, so the refresh after a PIN change comes
                // from onResume.
                startPinScreen(PinCodeActivity.OPERATION_CHANGE, -1);
            }
        });
        mChangeHint = addEntry(screen, getString(R.string.settings_change_hint), null, new Runnable() {
            @Override
            public void run() {
                // The hint screen receives the choose-hint operation through the same extra key
                // that the PIN screens read.
                Intent intent = new Intent(getActivity(), ChooseHintListActivity.class);
                intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.OPERATION_CHOOSE_HINT);
                startActivity(intent);
            }
        });

        // Only devices with biometric support get this switch at all, which is why mFingerprint
        // can be null later.
        if (BiometricUtils.isSupported(getActivity())) {
            mFingerprint = new SwitchPreference(getActivity());
            mFingerprint.setPersistent(false);
            mFingerprint.setTitle(R.string.pinlock_use_fingerprint);
            mFingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true lets this switch flip at once, unlike the lock switch,
                    // because this choice needs no confirmation screen.
                    BiometricUtils.setEnabledByUser(getActivity(), (Boolean) newValue);
                    return true;
                }
            });
            screen.addPreference(mFingerprint);
        }

        // Token flavors use their own fixed lock delay (ActivityHelperBase.getUsersSetTime).
        if (!FlavorConfig.instance().useToken()) {
            addEntry(screen, getString(R.string.label_screen_lock_activity), null, activityOpener(ScreenLockActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also covers returns from the change-PIN and hint screens, which send no result.
        updateState();
    }

    private void startPinScreen(int operation, int requestCode) {
        Intent intent = new Intent(getActivity(), PinCodeTextFieldActivity.class);
        intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, operation);
        // The request code alone decides whether onActivityResult clears anything; see
        // REQUEST_CREATE and REQUEST_DISABLE.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful PIN check for disabling changes stored state: the PIN and hint become
        // empty, the hint index returns to 0, and both the user's PIN preference and fingerprint
        // unlock are turned off. A cancelled check leaves everything as it was.
        if (requestCode == REQUEST_DISABLE && resultCode == android.app.Activity.RESULT_OK) {
            ServerSettings settings = ServerSettings.getInstance(getActivity());
            settings.setPINCode(getActivity(), "");
            settings.setHint(getActivity(), "");
            settings.setChooseHintIndex(getActivity(), 0);
            PrefManager.setBooleanPref(getActivity(), R.string.pref_user_enable_pincode, false);
            BiometricUtils.setEnabledByUser(getActivity(), false);
        }
        // Runs for every result, cancellations included, so the switch goes back to the stored
        // state after its listener refused the tap.
        updateState();
    }

    private void updateState() {
        ServerSettings settings = ServerSettings.getInstance(getActivity());
        // An empty stored PIN means there is no lock; the change entries and the fingerprint
        // switch depend on this.
        boolean hasPin = !TextUtils.isEmpty(settings.getPINCode());
        boolean enforced = settings.enforcePINCode();
        // Worked cases: with a PIN that is enforced, the switch is checked and greyed with the
        // enforced summary. With a PIN, no enforcement and the user flag on, it is checked and
        // usable. With no PIN it is unchecked whatever the enforcement, and stays usable so a PIN
        // can be created.
        mEnable.setChecked(hasPin && (enforced || CommonUtils.isPincodeEnabled(getActivity())));
        // An enforced PIN cannot be switched off here.
        mEnable.setEnabled(!(enforced && hasPin));
        mEnable.setSummary(enforced ? getString(R.string.settings_pin_enforced) : null);
        mChangePin.setEnabled(hasPin);
        mChangeHint.setEnabled(hasPin);
        if (mFingerprint != null) {
            // Fingerprint unlock is usable only with a PIN and when the device reports biometrics
            // as available. Its checked state also requires the PIN, so the switch shows off once
            // the PIN is gone.
            mFingerprint.setEnabled(hasPin && BiometricUtils.isAvailable(getActivity()));
            mFingerprint.setChecked(hasPin && BiometricUtils.isEnabledByUser(getActivity()));
        }
    }
}
