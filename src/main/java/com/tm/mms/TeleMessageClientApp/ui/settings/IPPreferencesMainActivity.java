/*
 * Fills the main settings screen from its IP-specific XML through the initialize hook of
 * PreferencesMainActivity. Three entries open other settings screens, and the signature entry gets
 * a tracking change listener. The font size list's summary shows the name of the chosen size.
 * initialize reads the size names and the stored index, onResume writes the summary and registers
 * the change listener, onPause unregisters it, and onSharedPreferenceChanged rereads the index
 * whenever the font size key changes.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.pref.TrackerPreference;

public class IPPreferencesMainActivity extends PreferencesMainActivity implements OnSharedPreferenceChangeListener {

    @Override
    protected void initialize() {
        addPreferencesFromResource(R.xml.preferences_main_ip);
        // The notification and reminder entries both open MainPrefsActivity with the NOTIFICATION
        // selector and differ only in the "from" extra.
        findPreference(getString(R.string.pref_notification_settings_new)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(IPPreferencesMainActivity.this, MainPrefsActivity.class);
                i.putExtra(MainPrefsActivity.PREF_NAME, MainPrefsActivity.NOTIFICATION);
                i.putExtra("from", "notfication");
                // All three entries use request code 500, so a result can't tell which of them
                // started the child screen.
                startActivityForResult(i, 500);
                // Returning false leaves the click unhandled, so the preference's default click
                // handling still runs after the activity starts.
                return false;
            }
        });
        findPreference(getString(R.string.pref_emgreminder_settings)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(IPPreferencesMainActivity.this, MainPrefsActivity.class);
                i.putExtra(MainPrefsActivity.PREF_NAME, MainPrefsActivity.NOTIFICATION);
                i.putExtra("from", "reminder");

                startActivityForResult(i, 500);
                return false;
            }
        });
        findPreference(getString(R.string.pref_forward_settings)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(IPPreferencesMainActivity.this,
                        IPAutoForwardSettingsActivity.class);
                startActivityForResult(i, 500);
                return false;
            }
        });
        final EditTextPreference signaturePref = (EditTextPreference) findPreference(getString(R.string.pref_add_signature_key));
        // Signature edits go through a TrackerPreference built with this screen's name and a
        // signature-change label.
        signaturePref.setOnPreferenceChangeListener(new TrackerPreference(
                "IPPreferencesMainActivity", "Message signature change", "",
                -1));
        fontSizes = getResources().getStringArray(
                R.array.displayFontSizesEntries);
        // The stored font size is a 1-based index kept as a string and defaults to "3". A
        // non-numeric stored value makes parseInt throw NumberFormatException.
        fontSizeVal = Integer.parseInt(PrefManager.getStringPref(
                this.getBaseContext(), R.string.pref_key_display_font_sizes,
                "3"));
        fontSize = (ListPreference) findPreference(getString(R.string.pref_key_display_font_sizes));
    }

    String[] fontSizes;
    /**
     * The value stays at -1 until initialize runs, and the guards in onResume and
     * onSharedPreferenceChanged skip the summary while it is not positive.
     */
    int fontSizeVal = -1;

    ListPreference fontSize;

    @Override
    protected void onResume() {
        super.onResume();
        if (fontSizes != null && fontSizeVal > 0 && fontSize != null) {
            // The index is 1-based: a stored "3" selects fontSizes[2], the third entry name.
            fontSize.setSummary(fontSizes[fontSizeVal - 1]);
        }
        this.getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if (key.equals("pref_key_display_font_sizes")) {
            // The guard checks the old index, and the stored value is then reread so the summary
            // follows the newly chosen size.
            if (fontSizes != null && fontSizeVal > 0 && fontSize != null) {
                fontSizeVal = Integer.parseInt(PrefManager.getStringPref(
                        this.getBaseContext(),
                        R.string.pref_key_display_font_sizes, "3"));
                fontSize.setSummary(fontSizes[fontSizeVal - 1]);
            }
        }
    }
}
