/*
 * Preference screen for message storage limits: lets the user pick how many SMS and how many MMS
 * messages to keep, each picker configured for 10 to 1000, and mirrors each choice into the
 * matching Recycler. onCreate loads the preference XML, sets up the two number-picker preferences
 * with their stored values, registers itself as their change listener and fills their summaries.
 * When a picker reports a change through onPrefChange, the new value is read back from
 * preferences, parsed, handed to the recycler and shown in the summary. A page-view tracking
 * session is opened in onCreate and closed in onDestroy.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.NumberPickerDialogPref;
import com.tm.mms.TeleMessageClientApp.pref.PrefChangedListener;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.Recycler;

public class StoragePreferencesActivity extends PreferenceActivityBase implements
        PrefChangedListener {

    private NumberPickerDialogPref mSmsLimitPref;
    private NumberPickerDialogPref mMmsLimitPref;
    private Recycler mSmsRecycler;
    private Recycler mMmsRecycler;

    private ListPreference _mmsMaximumSizeListPref;

    private GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, since window features cannot be requested once content
        // has been added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setAnonymizeIp(true);
        tracker.startNewSession("UA-00000000-0", this);
        tracker.trackPageView("/StoragePreferenceActivity");

        // The preferences must be inflated before the findPreference calls below, or those lookups
        // return null.
        addPreferencesFromResource(R.xml.storage_pref_screen);

        mSmsRecycler = Recycler.getSmsRecycler();
        mMmsRecycler = Recycler.getMmsRecycler();

        mSmsLimitPref = (NumberPickerDialogPref) findPreference(getString(R.string.pref_key_sms_delete_limit));
        mSmsLimitPref.setTextSizeKey(R.string.pref_key_sms_delete_limit);
        // The picker starts from the stored string, or, if none is stored, from the recycler's
        // current limit turned into text, e.g. a limit of 200 becomes "200".
        String smsStringPref = PrefManager.getStringPref(getApplicationContext(), R.string.pref_key_sms_delete_limit, "" + mSmsRecycler.getMessageLimit(getApplicationContext()));
        mSmsLimitPref.setDefaultValue(smsStringPref);
        // onPrefChange below tells the SMS and MMS pickers apart by the key resource id it
        // receives, matching the keys set through setTextSizeKey.
        mSmsLimitPref.setListener(this);
        mSmsLimitPref.setChangeTextSize(false);
        mSmsLimitPref.setMaxSize(1000);
        mSmsLimitPref.setMinSize(10);

        mMmsLimitPref = (NumberPickerDialogPref) findPreference(getString(R.string.pref_key_mms_delete_limit));
        mMmsLimitPref.setTextSizeKey(R.string.pref_key_mms_delete_limit);
        String mmsStringPref = PrefManager.getStringPref(getApplicationContext(), R.string.pref_key_mms_delete_limit, "" + mMmsRecycler.getMessageLimit(getApplicationContext()));
        mMmsLimitPref.setDefaultValue(mmsStringPref);
        mMmsLimitPref.setListener(this);
        mMmsLimitPref.setChangeTextSize(false);
        mMmsLimitPref.setMaxSize(1000);
        mMmsLimitPref.setMinSize(10);

        _mmsMaximumSizeListPref = (ListPreference) findPreference(getString(R.string.pref_key_maximum_mms_size_limit));

        setSmsDisplayLimit();
        setMmsDisplayLimit();
    }

    @Override
    protected void onDestroy() {
        // send the queued tracking data before the session is stopped
        tracker.dispatch();
        tracker.stopSession();

        // super.onDestroy runs last, after the tracking session has been closed.
        super.onDestroy();
    }

    private void setSmsDisplayLimit() {
        // The summary reads the limit back from the recycler, not from the picker, so it shows the
        // value the recycler now holds.
        mSmsLimitPref.setSummary(getString(R.string.pref_summary_delete_limit, mSmsRecycler.getMessageLimit(this)));
    }

    private void setMmsDisplayLimit() {
        mMmsLimitPref.setSummary(getString(R.string.pref_summary_delete_limit, mMmsRecycler.getMessageLimit(this)));
    }

    @Override
    public void onPrefChange(int prefKey) {
        // Branches on the resource id of the changed key; keys other than the two limits are
        // ignored.
        if (prefKey == R.string.pref_key_sms_delete_limit) {

            String limitStringPref = PrefManager.getStringPref(getApplicationContext(),
                    R.string.pref_key_sms_delete_limit,
                    "" + mSmsRecycler.getMessageLimit(getApplicationContext()));

            // parseInt expects the stored string to hold a decimal integer such as "500"; the
            // recycler's own limit is the default when nothing is stored.
            int newMaxSmsMessages = Integer.parseInt(limitStringPref);

            // The recycler is updated before the summary is refreshed, because setSmsDisplayLimit
            // reads its text from the recycler.
            mSmsRecycler.setMessageLimit(getApplicationContext(), newMaxSmsMessages);

            // Set the value in the summary text
            setSmsDisplayLimit();

        } else if (prefKey == R.string.pref_key_mms_delete_limit) {
            String limitStringPref = PrefManager.getStringPref(getApplicationContext(),
                    R.string.pref_key_mms_delete_limit,
                    "" + mMmsRecycler.getMessageLimit(getApplicationContext()));

            int newMaxMmsMessages = Integer.parseInt(limitStringPref);

            mMmsRecycler.setMessageLimit(getApplicationContext(), newMaxMmsMessages);

            // Set the value in the summary text
            setMmsDisplayLimit();

        }
    }
}
