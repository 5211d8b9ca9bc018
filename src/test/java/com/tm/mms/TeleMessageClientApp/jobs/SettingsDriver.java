/*
 * Acts on the framework preference screens the way a user does. It finds a row by its visible
 * title, clicks it through the list view, and idles the main looper so the click's effects have
 * landed before returning. Two kinds of screen are handled: a PreferenceActivity, and an activity
 * whose content is a PreferenceFragment. Dialogs the clicks open are answered through the latest
 * dialog Robolectric recorded, which `choose` and `ok` treat as the one on top.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the framework preference screens of the settings area as a user does: taps rows, answers dialogs. */
final class SettingsDriver {
    private SettingsDriver() {}

    /** Taps the row titled {@code title} in a PreferenceActivity or in the preference fragment of a MainPrefsActivity. */
    static Preference tap(Activity screen, String title) {
        PreferenceScreen root;
        ListView list;
        // Anything that is not a PreferenceActivity is assumed to host its PreferenceFragment in
        // android.R.id.content; the cast fails otherwise.
        if (screen instanceof PreferenceActivity) {
            root = ((PreferenceActivity) screen).getPreferenceScreen();
            list = ((PreferenceActivity) screen).getListView();
        } else {
            PreferenceFragment f = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
            root = f.getPreferenceScreen();
            list = f.getView().findViewById(android.R.id.list);
        }
        // The root adapter lists the flattened rows, category headers included, and its indices
        // match the list's positions apart from header views.
        ListAdapter rows = root.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // The title is passed through String.valueOf, so a row without a title is compared as
            // the text "null" and never matches a real title.
            if (row instanceof Preference && title.contentEquals(String.valueOf(((Preference) row).getTitle()))) {
                // ListView positions count header views before the adapter rows. For example, with
                // one header, adapter row 2 is clicked at position 3, while the id stays the
                // adapter index.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                // Runs the work the click posted, such as starting a screen or showing a dialog,
                // so the caller sees it right away.
                ShadowLooper.idleMainLooper();
                return (Preference) row;
            }
        }
        // Lists the titles found, so a failure shows what the screen offered instead.
        throw new AssertionError("no row '" + title + "' in " + titles(screen));
    }

    /** The titles of the rows the screen lists. */
    static List<String> titles(Activity screen) {
        // Finds the preference screen in the same way as `tap`.
        PreferenceScreen root = screen instanceof PreferenceActivity ? ((PreferenceActivity) screen).getPreferenceScreen()
                : ((PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
        List<String> out = new ArrayList<>();
        ListAdapter rows = root.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // Non-Preference adapter items are skipped, so the result holds titles only, in row
            // order.
            if (row instanceof Preference) out.add(String.valueOf(((Preference) row).getTitle()));
        }
        return out;
    }

    /** Picks the entry shown as {@code entry} in the list dialog that is open. */
    static void choose(String entry) {
        // The most recent dialog is assumed to be an AlertDialog with a list; the cast fails for
        // other dialog types.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.contentEquals(String.valueOf(list.getAdapter().getItem(i)))) {
                // A dialog's list has no header views, so the adapter index doubles as the
                // position.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry '" + entry + "' in the open list dialog");
    }

    /** Presses OK on the dialog that is open. */
    static void ok() {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
