/*
 * Builds the popup display settings screen from an XML resource, removes the mark-read checkbox
 * from it, and wires four switch preferences so that each widget toggle copies its checked state
 * into its preference. The enable-popup switch also gets a tracking change listener, and it is
 * greyed out when IP messaging is supported and a pincode is enabled. The title is set in onCreate
 * and again in onResume through the hosting MainPrefsActivity.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.TrackerPreference;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class PreferencesPopupFragment extends PreferenceFragmentBase {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.popup_pref_screen_ip);
        getActivity().setTitle(R.string.pop_up_display);



        // The mark-read checkbox is declared in the XML but taken off the screen here, so users
        // never see it.
        CheckBoxPreference markReadPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_popup_mark_read_key));
        getPreferenceScreen().removePreference(markReadPreference);

        TMSwitchGeneralPreference enablePopupPreference = (TMSwitchGeneralPreference) findPreference(getString(R.string.pref_enable_popup_key));
        // Preference change listeners return a boolean that decides whether a change is kept, so
        // every change to the enable-popup switch now depends on TrackerPreference's answer.
        final Preference.OnPreferenceChangeListener ipMessagingPreferenceChangeListener = new TrackerPreference("NotificationPreferenceActivity", "Popup enable change", "", -1);
        enablePopupPreference.setOnPreferenceChangeListener(ipMessagingPreferenceChangeListener);
        // Both conditions must hold to lock the switch; if either is false, the switch stays
        // editable.
        if (CommonUtils.getInstance(getActivity()).getSupportIpMessaging() && CommonUtils.isPincodeEnabled(getActivity().getApplicationContext()) ) {
            enablePopupPreference.setEnabled(false);
        }
        setOnCheckedChanged(enablePopupPreference);

        // These lookups return null when a key is missing from the XML; setOnCheckedChanged skips
        // null, so a missing key just leaves that switch unwired.
        TMSwitchGeneralPreference sd=(TMSwitchGeneralPreference)findPreference(this.getString(R.string.pref_show_locked_key));

        TMSwitchGeneralPreference sow=(TMSwitchGeneralPreference)findPreference(this.getString(R.string.pref_show_group));

        TMSwitchGeneralPreference pow=(TMSwitchGeneralPreference)findPreference(this.getString(R.string.pref_enable_text_counter_key));


        setOnCheckedChanged(sd);

        setOnCheckedChanged(sow);

        setOnCheckedChanged(pow);



    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainPrefsActivity) getActivity()).setTitle(getString(R.string.pop_up_display));
    }

    /**
     * Null-tolerant helper; pref is final so the anonymous listener can capture it and push each
     * widget toggle into the preference.
     */
    public void setOnCheckedChanged( final TMSwitchGeneralPreference pref)
    {

        if(pref!=null)
            pref.setMyOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    pref.setChecked(isChecked);
                }
            });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up (home) button behaves like back; after the break, super's result is still
            // returned for this case.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


}
