/*
 * Builds the "other" settings page in code rather than from XML: a fresh screen gets one entry per
 * destination, and each entry opens its activity when tapped. Entries appear in the order they are
 * added, and the backup entry depends on the flavor.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.AboutActivity;
import com.tm.mms.TeleMessageClientApp.ui.backup_and_restore.BackupAndRestoreActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * "Other" settings page (MainPrefsActivity.OTHER): storage limits, chat backup (only in flavors
 * that support it) and about.
 */
public class PreferencesOtherFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.settings_other_title);
        // createScreen, addEntry and activityOpener come from PreferenceFragmentBase; each
        // addEntry call appends one entry to this screen.
        PreferenceScreen screen = createScreen();

        addEntry(screen, getString(R.string.settings_storage_title), null, activityOpener(StoragePreferencesActivity.class));
        // Without backup support in the flavor the entry is never added, so storage is followed
        // directly by about.
        if (FlavorConfig.instance().supportBackup()) {
            addEntry(screen, getString(R.string.chat_backup_title), null, activityOpener(BackupAndRestoreActivityBase.class));
        }
        addEntry(screen, getString(R.string.settings_about_title), null, activityOpener(AboutActivity.class));
    }
}
