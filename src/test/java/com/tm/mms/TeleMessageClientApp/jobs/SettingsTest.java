package com.tm.mms.TeleMessageClientApp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.database.Cursor;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.stub.server.Push;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.res.Resources;
import android.provider.Telephony;
import android.util.TypedValue;
import android.widget.RadioButton;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.transaction.ReminderService;
import com.tm.mms.TeleMessageClientApp.ui.FontSizeManager;
import com.tm.mms.TeleMessageClientApp.ui.settings.*;
import com.tm.mms.TeleMessageClientApp.utils.Recycler;
import static org.junit.Assert.assertFalse;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.ui.CongratulationActivity;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils;
import com.tm.stub.server.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings screens, opened from the main screen's settings menu of a signed-in app. */
@RunWith(FreshProcessRunner.class)
@Config(shadows = JobWork.class)
public class SettingsTest {
    /**
     * ME is the number every test signs up; PEER is registered only in the notifications test,
     * where it sends the incoming messages.
     */
    private static final String ME = "+15551235201", PEER = "+15551235202";
    private StandInServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        Background.reset();
        app = RuntimeEnvironment.getApplication();
        // The server must be running and the app pointed at it before `signUp`, which talks to it
        // through the real login flow.
        server = new StandInServer().start();
        server.pointAppAt(app);
        // Leaves Session holding the screen the login asked for, which `mainScreen` starts.
        Session.signUp(server, ME);
    }

    @After
    public void tearDown() {
        // Stops the server started in `setUp`, so each test gets a new one.
        server.stop();
    }

    /** The main screen the sign-up leads to (past the one-time congratulation screen). */
    static Activity mainScreen() throws Exception {
        Activity a = Session.nextScreen();
        // The congratulation screen is expected to appear at most once after sign-up; its start
        // button leads on to the main screen.
        if (a instanceof CongratulationActivity) {
            a.findViewById(R.id.congratulation_start).performClick();
            a = Screens.follow(a);
        }
        assertEquals(MainActivity.class, a.getClass());
        return a;
    }

    /** Forgets the screens started so far, so that following a new start does not pick them up. */
    static void drainStarts() {
        // getNextStartedActivity removes one intent per call, so the loop ends when the queue is
        // empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** Settings menu of the main screen: returns the request the main screen made. */
    static ShadowActivity.IntentForResult openSettings(Activity main) {
        // clickMenuItem reports whether the menu item was found and clicked, so a missing settings
        // item fails here.
        assertTrue(shadowOf(main).clickMenuItem(R.id.conversation_list_settings));
        // The main screen starts settings for a result; the returned request is kept so its result
        // can be fed back later.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IPPreferencesMainActivity.class.getName(), open.intent.getComponent().getClassName());
        return open;
    }

    /** Settings from the menu; the signature set there is added by the send path; back relaunches the app. */
    @Test
    public void mainSettingsStoreTheSignatureAndReturnRelaunchesTheApp() throws Exception {
        Activity main = mainScreen();
        ShadowActivity.IntentForResult open = openSettings(main);
        Activity settings = Screens.start(open.intent);

        SettingsDriver.tap(settings, "Signature");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("Dana, ward 4");
        SettingsDriver.ok();
        SettingsDriver.tap(settings, "Advanced");
        // Tapping Advanced starts a separate activity, which is taken off the settings screen's
        // queue and started by hand.
        Activity advanced = Screens.start(shadowOf(settings).getNextStartedActivity());
        SettingsDriver.tap(advanced, "Add signature automatically");
        // With the auto-add switch turned on, the signature is appended after a newline to the
        // text passed in.
        assertEquals("See you\nDana, ward 4", SignatureUtils.addSignature(app, "See you", null, 0));

        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Pressing back sets a result code on the settings screen; the same code is then handed to
        // the main screen as the answer to its request.
        assertEquals(500, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(open.intent, 500, null);
        // On that result the main screen finishes and starts itself again with a flag marking the
        // return from settings.
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        assertTrue(relaunch.getBooleanExtra("onReturnFromSettingsKey", false));
        // Clears older starts so that following the relaunch steps only through the screens it
        // leads to.
        drainStarts();
        assertEquals(MainActivity.class, Screens.follow(Screens.start(relaunch)).getClass());
    }

    /** Each page of MainPrefsActivity opens as its callers open it; the reminders page's switch drives the reminder service. */
    @Test
    public void everySettingsPageOpensAndTheReminderSwitchIsRead() throws Exception {
        mainScreen();
        Class<?>[] pages = {PreferencesMainFragment.class, PreferencesPopupFragment.class, PreferencesNotificationFragment.class,
                ReminderNotificationFragment.class, PreferencesForwardFragment.class, PreferencesMessagesFragment.class,
                PreferencesSecurityFragment.class, PreferencesOtherFragment.class, PreferencesCallbackFragment.class,
                PreferencesChatsFragment.class, PreferencesCallsFragment.class, PreferencesContactsFragment.class,
                PreferencesPrivacyFragment.class};
        // Page numbers in the extra start at 1, while the array starts at 0. For example, page 1
        // must show PreferencesMainFragment and page 13 PreferencesPrivacyFragment.
        for (int page = 1; page <= pages.length; page++) {
            Activity a = Screens.start(new Intent(app, MainPrefsActivity.class).putExtra(MainPrefsActivity.PREF_NAME, page));
            assertEquals(pages[page - 1], a.getFragmentManager().findFragmentById(android.R.id.content).getClass());
            // Catches a page whose fragment loads but shows no rows.
            assertFalse("page " + page + " lists nothing", SettingsDriver.titles(a).isEmpty());
        }

        Activity chats = Screens.start(new Intent(app, MainPrefsActivity.class).putExtra(MainPrefsActivity.PREF_NAME, MainPrefsActivity.CHATS));
        SettingsDriver.tap(chats, "Reminders");
        Intent open = shadowOf(chats).getNextStartedActivity();
        // getIntExtra returns 0 when the extra is absent.
        assertEquals(MainPrefsActivity.REMINDER, open.getIntExtra(MainPrefsActivity.PREF_NAME, 0));
        Activity reminders = Screens.start(open);
        // Starting the service with the switch still off must not schedule the job. The same call
        // is repeated after the tap, so the switch is the only thing that differs between the two
        // checks.
        ReminderService.startService(app, ReminderService.START_SERVICE);
        assertFalse(reminderJobPending());
        SettingsDriver.tap(reminders, "Remind me of unread messages");
        ReminderService.startService(app, ReminderService.START_SERVICE);
        assertTrue(reminderJobPending());

        SettingsDriver.tap(reminders, "Number of reminders");
        // Picks the entry by the text the dialog shows; the stored preference is expected to equal
        // that text.
        SettingsDriver.choose("5");
        assertEquals("5", PrefManager.getStringPref(app, R.string.pref_reminder_num_list_key));
    }

    private boolean reminderJobPending() {
        // Looks for a pending job whose service is ReminderService, whatever its job id.
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(ReminderService.class.getName())) return true;
        }
        return false;
    }

    /** The SMS switch of the messaging settings asks Android to make the app the default SMS app. */
    @Test
    public void smsSwitchAsksToBecomeTheDefaultSmsApp() throws Exception {
        Activity main = mainScreen();
        Activity settings = Screens.start(openSettings(main).intent);
        SettingsDriver.tap(settings, "Messages");
        Activity messaging = Screens.start(shadowOf(settings).getNextStartedActivity());

        SettingsDriver.tap(messaging, "SMS messages");

        // The tap is expected to store the switch as on, even though the app has not yet become
        // the default SMS app.
        assertTrue(PrefManager.getBooleanPref(app, R.string.pref_key_sms_turn_on, false));
        // The request to become the default SMS app must name this app's package, or Android would
        // ask about another app.
        Intent ask = shadowOf(messaging).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(app.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    /** The text-message limit chosen under Advanced > Storage is the limit the recycler deletes by. */
    @Test
    public void storageLimitIsTheRecyclersLimit() throws Exception {
        Activity main = mainScreen();
        Activity settings = Screens.start(openSettings(main).intent);
        SettingsDriver.tap(settings, "Advanced");
        Activity advanced = Screens.start(shadowOf(settings).getNextStartedActivity());
        SettingsDriver.tap(advanced, "Storage");
        Activity storage = Screens.start(shadowOf(advanced).getNextStartedActivity());
        // Reads the limit before the change, so the check below holds whatever the starting value
        // is.
        int before = Recycler.getSmsRecycler().getMessageLimit(app);

        SettingsDriver.tap(storage, "Text message limit");
        // One press of the decrease button, confirmed with OK, must lower the recycler's limit by
        // exactly one.
        ShadowDialog.getLatestDialog().findViewById(R.id.DecreaseBtn).performClick();
        SettingsDriver.ok();

        assertEquals(before - 1, Recycler.getSmsRecycler().getMessageLimit(app));
    }

    /** Each skin the appearance screen offers themes the main screen; the font size is the chat text size. */
    @Test
    public void eachSkinThemesTheMainScreenAndFontSizeSetsChatText() throws Exception {
        mainScreen();
        // The settings list offers Theme only in enhanced mode, which this build's server settings never set
        // (APP_MODE is read but not applied); the chats page's handler opens the screen as here.
        Activity style = Screens.start(new Intent(app, CustomStyleSettingsNewActivity.class));
        // The attribute id is looked up by name at run time and used to resolve the colour from
        // both the expected and the actual theme.
        int colorPrimary = app.getResources().getIdentifier("colorPrimary", "attr", app.getPackageName());

        for (String skin : app.getResources().getStringArray(R.array.skinEntries)) {
            SettingsDriver.tap(style, "Skin");
            SettingsDriver.choose(skin);
            // Clears the screens started by the skin change, so following the launcher start
            // reaches a new main screen.
            drainStarts();
            Activity themed = Screens.follow(Screens.start(Screens.launcherIntent()));
            assertEquals(MainActivity.class, themed.getClass());
            Resources.Theme expected = app.getResources().newTheme();
            // The expected theme is built from the style named AndroidTheme.<stored skin>.IP. This
            // ties the check to the skin the preference holds, not to the entry text.
            expected.applyStyle(app.getResources().getIdentifier("AndroidTheme." + PrefManager.getSkinPref(app) + ".IP", "style", app.getPackageName()), true);
            // The skin name is the assertion message, so a failure shows which skin themed the
            // screen wrongly.
            assertEquals(skin, color(expected, colorPrimary), color(themed.getTheme(), colorPrimary));
        }

        SettingsDriver.tap(style, "Font size (Medium)");
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.large)).setChecked(true);
        SettingsDriver.ok();
        // Choosing the large button must change the message body size FontSizeManager reports.
        assertEquals(19, FontSizeManager.getMessageBodySize());
        // The second row's title carries the chosen size, so it is read back to check that the
        // screen refreshed.
        assertEquals("Font size (Large)", SettingsDriver.titles(style).get(1));
    }

    private static int color(Resources.Theme theme, int attr) {
        TypedValue v = new TypedValue();
        // resolveRefs is true, so references are followed and v.data holds the final colour value;
        // an attribute the theme lacks fails the test.
        assertTrue(theme.resolveAttribute(attr, v, true));
        return v.data;
    }

    /** Help opens About; contact support writes to the support address with the user's number. */
    @Test
    public void aboutContactSupportMailsTheSupportAddress() throws Exception {
        Activity main = mainScreen();
        Activity settings = Screens.start(openSettings(main).intent);
        SettingsDriver.tap(settings, "Help");
        Activity about = Screens.start(shadowOf(settings).getNextStartedActivity());
        assertTrue(Screens.visibleTexts(about).contains("Report an issue"));

        about.findViewById(R.id.contact_us_wrapp).performClick();
        Intent[] chooser = new Intent[1]; // started from the AsyncTask's thread
        Screens.waitUntil("the mail chooser", () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(about).getNextStartedActivityForResult();
            // Starts other than the chooser are dropped. The array lets the lambda hand the
            // chooser intent out of the polling check.
            if (started != null && Intent.ACTION_CHOOSER.equals(started.intent.getAction())) chooser[0] = started.intent;
            return chooser[0] != null;
        }, 10000);

        // The mail intent sits inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The number is checked without its first two characters, the plus and the first digit.
        // The whole mail text is the assertion message.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains(ME.substring(2)));
    }

    /** "Report an issue" in About sends the app's log to support through the server the send-log setting names. */
    @Test
    public void reportAnIssueSendsTheLogToSupport() throws Exception {
        Activity main = mainScreen();
        Activity settings = Screens.start(openSettings(main).intent);
        SettingsDriver.tap(settings, "Help");
        Activity about = Screens.start(shadowOf(settings).getNextStartedActivity());
        about.findViewById(R.id.issue_wrapp).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // The upload happens off the main thread, so the server is polled for up to 20 seconds.
        SystemJobs.waitUntil("the log at the server", () -> !server.logUploads().isEmpty(), 20000);
        org.json.JSONObject upload = server.logUploads().get(0);
        // Only the first recipient is checked, and it must be the support address from resources.
        assertEquals(app.getString(R.string.support_email), upload.getJSONArray("recipients").getJSONObject(0).getString("value"));
        assertTrue(upload.toString(), upload.getJSONArray("fileMessages").length() > 0);
        // The toast comes after the upload, so it is waited for separately.
        SystemJobs.waitUntil("the sent notice", () -> app.getString(R.string.log_report_sent).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** With notifications switched off in their settings, an arriving message is stored but not notified. */
    @Test
    public void notificationsSwitchedOffLeaveArrivingMessagesUnnotified() throws Exception {
        server.registerUser(PEER, "Dana", "Levi");
        Activity main = mainScreen();
        receive(server, ME, PEER, "first round at 9");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Shows that with the default settings an arriving message does notify, so the empty check
        // at the end reflects the switch.
        assertFalse(shadowOf(manager).getAllNotifications().isEmpty());

        Activity settings = Screens.start(openSettings(main).intent);
        SettingsDriver.tap(settings, "Notifications");
        Activity page = Screens.start(shadowOf(settings).getNextStartedActivity());
        // The notifications page has a row with the same title as the one that opened it; this tap
        // toggles that switch.
        SettingsDriver.tap(page, "Notifications");
        // The default passed here is true, so the check fails unless the tap stored the switch as
        // off.
        assertFalse(PrefManager.getBooleanPref(app, R.string.pref_key_enable_notifications, true));
        receive(server, ME, PEER, "second round at 11");

        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /** The peer's text reaches the app by push and is stored. */
    static void receive(StandInServer server, String me, String peer, String text) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The server queues the text for ME; it reaches the app only when a push is delivered.
        server.sendText(peer, 0, text, me);
        Background.waitUntil("the message stored", () -> {
            // Each poll delivers a push to a freshly created listener service, so delivery is
            // retried until the message is stored.
            Push.deliver(server, me, Robolectric.buildService(TMFcmListenerService.class).create().get());
            try (Cursor c = app.getContentResolver().query(CommonUtils.appendIPParameter(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI),
                    new String[] {"_id"}, "body = ?", new String[] {text}, null)) {
                // It must be exactly one inbox row with this body, so a stored duplicate also
                // fails, and the server must have nothing left pending for the number.
                return c != null && c.getCount() == 1 && server.pendingInbox(me) == 0;
            }
        }, 30000);
    }
}
