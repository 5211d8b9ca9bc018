/*
 * Checks the app's start-up, launch routing and the work every screen does on resume, each test
 * against a fresh StandInServer. Tests sign up through Session, open screens through the launcher
 * with Screens, and change server-side state they then push through Push.deliver to a created
 * TMFcmListenerService. comeBackTo stands for the user leaving and returning: it pauses, resumes
 * and drains the main looper. Results are read from prefs, dialog texts, started intents, the
 * app's inbox provider and the JobScheduler's pending list. Waits go through SystemJobs, so the
 * app's queued jobs run in the meantime.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.CongratulationActivity;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeTextFieldActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.stub.server.Push;
import com.tm.stub.server.StandInServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's start, launch routing, the congratulation screen, the checks
 * every screen runs on resume, this flavor's trial popups and its IP-only behaviour.
 */
@RunWith(FreshProcessRunner.class)
public class StartJobsTest {
    /**
     * ME is the signed-in user, and PEER is a second registered user who sends ME a text.
     */
    private static final String ME = "+15551240001";
    private static final String PEER = "+15551240002";
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, pointed at this test's application before any sign-up.
        server = new StandInServer().start();
        server.pointAppAt(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A fresh install starts with its databases, the settings screens' defaults, SMS and
     * popups off, the TTL service and the contact sync scheduled; a later start keeps the user's
     * choices (it is no first install).
     */
    @Test
    public void startsOnAFreshInstallAndAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each default is the opposite of the expected value, so a pref that was never written
        // fails the check.
        assertFalse(PrefManager.getBooleanPref(app, R.string.pref_key_sms_turn_on, true));
        assertFalse(PrefManager.getBooleanPref(app, R.string.pref_enable_popup_key, true));
        assertTrue(PrefManager.getBooleanPref(app, R.string.pref_key_enable_notifications, false)); // screen defaults
        // The encrypted database file must exist after the first start.
        assertTrue(Arrays.asList(app.databaseList()).contains("tm_emg_enc.db"));
        // No SystemJobs call has run yet, so the jobs the start scheduled are all still in the
        // pending list, compared by simple class name.
        assertTrue(pendingJobs(app).containsAll(Arrays.asList("TTLServiceIP", "SyncContactJob")));

        // The user turns popups on before the next start; a first-install reset would turn them
        // off again.
        PrefManager.setBooleanPref(app, R.string.pref_enable_popup_key, true);
        // A second TeleMessageApp attached to the same base context plays a later process start
        // over the same files and prefs; attach is called reflectively because Application does
        // not expose it.
        TeleMessageApp second = new TeleMessageApp();
        ReflectionHelpers.callInstanceMethod(Application.class, second, "attach",
                ClassParameter.from(Context.class, app.getBaseContext()));
        second.onCreate();

        assertTrue("a second start is no first install", PrefManager.getBooleanPref(app, R.string.pref_enable_popup_key, false));
    }

    /** Once signed in, the launcher goes through SplashActivity to the main screen. */
    @Test
    public void launcherOpensTheMainScreenWhenSignedIn() throws Exception {
        Session.signUp(server, ME);
        Activity main = Screens.follow(Screens.start(Screens.launcherIntent()));
        assertEquals(MainActivity.class, main.getClass());
        // SplashActivity must forward the CheckActivationKey extra set to true to the main screen.
        assertTrue(main.getIntent().getBooleanExtra("CheckActivationKey", false));
    }

    /** The congratulation screen after the first sign-in leads to the main screen, once. */
    @Test
    public void congratulationLeadsToTheMainScreen() throws Exception {
        Session.signUp(server, ME);
        Activity congrats = Session.nextScreen();
        assertEquals(CongratulationActivity.class, congrats.getClass());
        // Clicking start must open MainActivity and store congratulationactivity_done, the flag
        // that keeps the screen from coming back.
        congrats.findViewById(R.id.congratulation_start).performClick();
        assertEquals(MainActivity.class, Screens.follow(congrats).getClass());
        assertTrue(PrefManager.getBooleanPref(congrats, R.string.congratulationactivity_done, false));
    }

    /**
     * A screen's resume sends the keep-alive and, at most every 15 minutes, syncs with the
     * server (a message waiting there arrives only with the sync after 15 minutes).
     */
    @Test
    public void resumeSyncsEveryFifteenMinutes() throws Exception {
        // PEER has to exist on the server before it can send ME a message.
        server.registerUser(PEER, "Noa", "Bar");
        Activity main = signedInMainScreen();
        // A keep-alive time above 0 shows the first resume has sent it.
        SystemJobs.waitUntil("the keep-alive", () -> PrefManager.getLongPref(main, R.string.keep_alive_last_time, 0L) > 0, 20000);
        // Drains the jobs of the first resume, so its sync is over before the message is put on
        // the server.
        SystemJobs.runUntilIdle(20000);

        server.sendText(PEER, 0, "are you there", ME);
        comeBackTo(main);
        SystemJobs.runUntilIdle(20000);
        // The resume came less than 15 minutes after the last check, so no sync ran and the
        // message is not in the inbox yet.
        assertEquals(0, inboxCount("are you there"));

        // Moving the static last-check time back 16 minutes makes the next resume see more than 15
        // minutes passed, e.g. 16 > 15, so it syncs.
        ActivityHelperBase._lastRestartCheck -= 16 * 60 * 1000L; // 16 minutes pass (the app reads the wall clock)
        comeBackTo(main);
        SystemJobs.waitUntil("the message synced", () -> inboxCount("are you there") == 1, 30000);
    }

    /** Once the server enforces a PIN, the next screen resume asks the user to create one. */
    @Test
    public void enforcedPinOpensPinCreationOnResume() throws Exception {
        Activity main = signedInMainScreen();
        server.setAppSetting(ME, "APP_FORCE_PIN", "true");
        Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
        SystemJobs.waitUntil("the PIN enforced", () -> CommonUtils.isPincodeEnabled(main), 30000);
        // The empty loop takes every intent already recorded off the shadow, so the next read
        // returns only what this resume starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens started before this resume
        }
        comeBackTo(main);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PinCodeTextFieldActivity.class.getName(), next.getComponent().getClassName());
        // The default -1 tells a missing extra apart from the operation value 7 the resume must
        // pass.
        assertEquals(7, next.getIntExtra(PinCodeActivity.PinCodeActivity_Operation, -1));
    }

    /** The server reports the trial ended (55); this flavor shows no trial popup. */
    @Test
    public void endedTrialShowsNoPopup() throws Exception {
        Activity main = signedInMainScreen();
        server.setUserResultCode(ME, 55);
        Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
        // The pushed state has to be stored as trial_ended_bool before the resume is checked.
        SystemJobs.waitUntil("the trial state", () -> PrefManager.getBooleanPref(main, R.string.trial_ended_bool, false), 30000);
        comeBackTo(main);
        // No dialog with the trial-ended text may appear, and the user must still be activated.
        assertFalse(Dialogs.messages().contains(main.getString(R.string.trial_ended_message)));
        assertTrue(PrefManager.getBooleanPref(main, R.string.signin_is_activated_key, false));
    }

    /**
     * SMS is not allowed in this flavor. Not the default SMS app: IP-only mode, silently.
     * The default SMS app: the IP-only dialog asks to choose another default SMS app, through
     * the system's change-default screen (not ChangeDefaultSmsAppActivity).
     */
    @Test
    public void ipOnlyDialogAsksToGiveUpTheDefaultSmsRole() throws Exception {
        Activity main = signedInMainScreen();
        // The message list is the failure text, so an unexpected dialog shows what it said.
        assertTrue(Dialogs.messages().toString(), Dialogs.messages().isEmpty());
        assertTrue(CommonUtils.getInstance(main).onlyIpMessaing());

        // Making this app the default SMS package is what makes the next resume show the IP-only
        // dialog.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(main.getPackageName());
        comeBackTo(main);
        // The dialog's positive button must start the system's change-default action, not a screen
        // of the app.
        Dialogs.clickPositive(main.getString(R.string.switched_the_sms_default));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, next.getAction());
    }

    /**
     * Signs up and follows the launcher route, failing unless it ends on MainActivity.
     */
    private Activity signedInMainScreen() throws Exception {
        Session.signUp(server, ME);
        Activity main = Screens.follow(Screens.start(Screens.launcherIntent()));
        assertEquals(MainActivity.class, main.getClass());
        return main;
    }

    /** The user leaves the screen and comes back to it. */
    private static void comeBackTo(Activity screen) {
        // pause, resume and then idling the main looper, so tasks the resume posted have run and
        // their dialogs and intents can be checked.
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        ShadowLooper.idleMainLooper();
    }

    private static int inboxCount(String body) {
        // Queries the app's own inbox provider for an exact body, which is passed as a bound
        // selection argument.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI,
                new String[] {"_id"}, "body = ?", new String[] {body}, null)) {
            // A null cursor counts as 0; try-with-resources closes the cursor, and the close is
            // skipped when it is null.
            return c == null ? 0 : c.getCount();
        }
    }

    /**
     * Lists pending jobs by simple class name, e.g. a.b.SyncContactJob becomes SyncContactJob.
     */
    private static List<String> pendingJobs(Context context) {
        List<String> names = new ArrayList<>();
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            String c = job.getService().getClassName();
            // A name without a dot stays whole, since lastIndexOf gives -1 and the substring
            // starts at 0.
            names.add(c.substring(c.lastIndexOf('.') + 1));
        }
        return names;
    }
}
