/*
 * Reads and drives the AlertDialogs that Robolectric has recorded as shown. It skips any that have
 * since been dismissed. messages() lists their texts for assertions and error reports. click finds
 * a dialog by its exact message, presses one of its buttons and idles the main looper, so the
 * click's effects land before the test continues.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app's AlertDialogs (android.app) that are on screen now. */
public final class Dialogs {
    private Dialogs() {}

    /** The messages of the showing dialogs, oldest first. */
    public static List<String> messages() {
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dialogs that were dismissed, so isShowing filters them
            // out, and any non-AlertDialog is skipped.
            if (d instanceof AlertDialog && d.isShowing()) {
                CharSequence m = shadowOf((AlertDialog) d).getMessage();
                // A dialog with no message is reported as an empty string, so each showing dialog
                // adds exactly one entry.
                out.add(m == null ? "" : m.toString());
            }
        }
        return out;
    }

    /** Clicks the positive button of the showing dialog whose message is the given text. */
    public static void clickPositive(String message) {
        click(message, AlertDialog.BUTTON_POSITIVE);
    }

    /** Clicks this button of the showing dialog with this message. */
    public static void click(String message, int button) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null message into "null". The first match in shown order
            // wins, so with duplicate messages the oldest dialog is clicked.
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                ((AlertDialog) d).getButton(button).performClick();
                // Idling runs the click listener's posted work before this returns.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no dialog '" + message + "' among " + messages());
    }
}
