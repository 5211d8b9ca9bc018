/*
 * Creates the main list in code: a non-persistent TMDetailsPreference at the top, then navigation
 * entries in a fixed order whose clicks call openPage with a MainPrefsActivity page constant. The
 * calls entry is placed between contacts and other, and only when
 * FlavorConfig.isShowEnterpriseNumberPromotion is true. The menu handler matches the clicked item
 * by its title text, not its id, and leaves Up to the base class.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * Main settings page (MainPrefsActivity.MAIN): the user's own details, then one entry per settings
 * page. The calls page appears only in flavors that show the calls tab. The "edit profile" menu
 * item that PreferencesMainFragment adds opens the registration details screen.
 */
public class PreferencesMainFragmentBase extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.settings);

        PreferenceScreen screen = createScreen();
        TMDetailsPreference details = new TMDetailsPreference(getActivity());
        // Not persistent, so this row writes nothing to shared preferences.
        details.setPersistent(false);
        screen.addPreference(details);

        addEntry(screen, getString(R.string.chats), null, pageOpener(MainPrefsActivity.CHATS));
        addEntry(screen, getString(R.string.settings_notifications_title), null, pageOpener(MainPrefsActivity.NOTIFICATION));
        addEntry(screen, getString(R.string.settings_security_title), null, pageOpener(MainPrefsActivity.SECURITY));
        addEntry(screen, getString(R.string.pref_category_privacy_configuration), null, pageOpener(MainPrefsActivity.PRIVACY));
        addEntry(screen, getString(R.string.contacts), null, pageOpener(MainPrefsActivity.CONTACTS));
        if (FlavorConfig.instance().isShowEnterpriseNumberPromotion()) {
            addEntry(screen, getString(R.string.settings_calls_title), null, pageOpener(MainPrefsActivity.CALLS));
        }
        addEntry(screen, getString(R.string.settings_other_title), null, pageOpener(MainPrefsActivity.OTHER));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Matching by the localized title means the check follows the edit_profile string of the
        // current language. Any other item, including Up, goes to the base class.
        if (item.getTitle() != null && item.getTitle().toString().equals(getString(R.string.edit_profile))) {
            startActivity(new Intent(getActivity(), TMRegistrationDetailsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
