package com.tm.mms.TeleMessageClientApp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.LoginActivity;
import com.tm.stub.server.StandInServer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/**
 * Signs the app in the way a user does, from the launcher: LoginActivity's number step, the
 * one-time PIN the stand-in sent by SMS, the token and the first sync (run through the app's own
 * JobService by {@link SystemJobs}). Afterwards the app is signed in and LoginActivity has asked
 * for its next screen; that intent is taken off Robolectric's started-activity queue (so a later
 * launcher start is not mixed up with it) and {@link #nextScreen()} starts it.
 */
public final class Session {
    private Session() {}

    /**
     * Written only by `signUp` and read only by `nextScreen`, so it always holds the next screen
     * of the most recent sign-up.
     */
    private static Intent next;

    /** Signs up the number (server started and pointed at by the caller). */
    public static void signUp(StandInServer server, String phone) throws Exception {
        // A null action selects the typed-PIN branch of the three-argument overload.
        signUp(server, phone, null);
    }

    /** With an SMS action, the stand-in's PIN SMS arrives so and fills in the PIN (needs JobWork). */
    public static void signUp(StandInServer server, String phone, String smsAction) throws Exception {
        // Follows the launcher's start chain to the screen it settles on; a signed-out app is
        // expected to end on LoginActivity.
        Activity a = Screens.follow(Screens.start(Screens.launcherIntent()));
        assertEquals("launcher should lead to login", LoginActivity.class, a.getClass());
        ((EditText) a.findViewById(R.id.login_phone)).setText(phone);
        a.findViewById(R.id.login_next).performClick();
        EditText pin = a.findViewById(R.id.login_pin);
        // The PIN field becomes visible only after the number step has reached the server, so the
        // PIN is read from the server's log only after this wait, which allows up to 20 seconds.
        SystemJobs.waitUntil("the PIN step", () -> pin.getVisibility() == View.VISIBLE, 20000);
        // The PIN is looked up per number, so sign-ups of different numbers against one server do
        // not read each other's PIN.
        String sent = server.lastPin(phone);
        assertNotNull("no PIN sent to " + phone, sent);
        if (smsAction == null) {
            pin.setText(sent);
            a.findViewById(R.id.login_next).performClick();
        } else {
            // Takes the last entry of the server's SMS log, so the PIN SMS must be the most recent
            // one logged; the PIN then reaches the field through the app's own SMS handling
            // instead of setText.
            deliverSms(smsAction, server.smsLog().get(server.smsLog().size() - 1).text);
        }
        // LoginActivity finishing is taken as the end of both sign-in and the first sync; this
        // wait allows up to 60 seconds.
        SystemJobs.waitUntil("sign-in and the first sync", a::isFinishing, 60000);
        assertTrue(PrefManager.getBooleanPref(a, R.string.signin_is_activated_key, false));
        // Taking the intent off the queue here means a later launcher start followed by
        // `Screens.follow` does not pick it up first.
        next = shadowOf(a).getNextStartedActivity();
        assertNotNull("LoginActivity started no next screen", next);
    }

    /** Delivers the SMS as Android does to each receiver declared for the action, runs its work; returns the receivers. */
    static List<String> deliverSms(String action, String text) {
        // Builds a 3gpp PDU around the text in UTF-16BE, sends it to every receiver the manifest
        // declares for the action, then runs the work they queued.
        var hex = HexFormat.of();
        // Each UTF-16BE code unit is two bytes, so ud holds four hex characters per character of
        // text.
        String ud = hex.formatHex(text.getBytes(StandardCharsets.UTF_16BE)); // 3gpp SMS-DELIVER from +15551230202, UCS-2:
        // The byte appended to the fixed header is the user-data length in bytes, which is the hex
        // length halved. For example, "123456" is 12 bytes and 24 hex characters, giving "0C".
        // %02X writes more than two digits above 255, so the length fits the single byte only up
        // to that value.
        byte[] pdu = hex.parseHex(String.format("00040B915155210302F2000842104121430000%02X", ud.length() / 2) + ud);
        // The extras "pdus" (an array of byte arrays) and "format" are the ones the platform puts
        // on an SMS-delivered broadcast.
        Intent sms = new Intent(action).putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
        var app = RuntimeEnvironment.getApplication();
        // Asks the package manager for the receivers declared for this action and keeps their
        // class names.
        var names = app.getPackageManager().queryBroadcastReceivers(sms, 0).stream().map(r -> r.activityInfo.name).toList();
        // Each receiver gets its own explicit copy of the intent, so every declared receiver gets
        // the message, as the platform's delivery would.
        for (String n : names) app.sendBroadcast(new Intent(sms).setClassName(app, n));
        // Runs the work the receivers queued, so the PIN is processed before this method returns.
        JobWork.run();
        // Returning the names lets a caller check which receivers the action reached.
        return names;
    }

    /** Starts the screen the last signUp's LoginActivity moved on to (and those it leads to), and returns it. */
    public static Activity nextScreen() throws Exception {
        // A null `next` here means `signUp` was not called first.
        return Screens.follow(Screens.start(next));
    }
}
