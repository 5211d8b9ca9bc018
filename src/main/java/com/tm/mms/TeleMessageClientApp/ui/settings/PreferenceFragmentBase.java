/*
 * Subclasses call createScreen in onCreate and fill the screen with addEntry. Each entry gets a
 * Runnable built by pageOpener or activityOpener. Both openers start their target for a result
 * with SETTINGS_REQUEST from this fragment, so results return to this fragment's onActivityResult.
 * Up in the action bar is routed to the activity's back handling.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

/**
 * Base of the settings pages hosted by MainPrefsActivity (framework preference fragments). It
 * handles Up in the action bar, shows the list over the activity background, and has helpers for
 * pages built in code.
 */
public class PreferenceFragmentBase extends PreferenceFragment {

    /** Request code of every settings sub page, as the existing pages use. */
    protected static final int SETTINGS_REQUEST = 500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment is offered no menu items, and Up would never reach
        // onOptionsItemSelected here.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is found by the framework id and is left alone when it is absent.
        ListView list = view.findViewById(android.R.id.list);
        if (list != null) {
            // Transparent, so the activity's window background shows behind the rows.
            list.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like the back key; returning true stops further handling of the
            // item.
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An empty screen for a page built in code. */
    protected PreferenceScreen createScreen() {
        // Replaces any screen already set on this fragment, so call it once, before adding
        // entries.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(screen);
        return screen;
    }

    /** Adds a plain entry that runs the action when clicked. */
    protected Preference addEntry(PreferenceGroup group, CharSequence title, CharSequence summary, final Runnable action) {
        Preference preference = new Preference(getActivity());
        preference.setTitle(title);
        // A null summary leaves the summary unset.
        if (summary != null) {
            preference.setSummary(summary);
        }
        // The entry has no key and stores nothing; it only runs its action.
        preference.setPersistent(false);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A null action gives an entry that consumes the click and does nothing, which the
                // calls page uses for its display-only row.
                if (action != null) {
                    action.run();
                }
                // Returning true marks the click as handled, so the framework does not also act on
                // it.
                return true;
            }
        });
        group.addPreference(preference);
        return preference;
    }

    /** Opens another page of MainPrefsActivity. */
    protected void openPage(int page) {
        Intent intent = new Intent(getActivity(), MainPrefsActivity.class);
        // The page id goes under MainPrefsActivity.PREF_NAME, the same extra that
        // AccessLockOptions and PopupSettingsActivity set.
        intent.putExtra(MainPrefsActivity.PREF_NAME, page);
        startActivityForResult(intent, SETTINGS_REQUEST);
    }

    /**
     * Defers openPage until the click, so building the screen opens nothing.
     */
    protected Runnable pageOpener(final int page) {
        return new Runnable() {
            @Override
            public void run() {
                openPage(page);
            }
        };
    }

    /**
     * The same deferral for any activity class, started for a result with SETTINGS_REQUEST.
     */
    protected Runnable activityOpener(final Class<?> activity) {
        return new Runnable() {
            @Override
            public void run() {
                startActivityForResult(new Intent(getActivity(), activity), SETTINGS_REQUEST);
            }
        };
    }
}
