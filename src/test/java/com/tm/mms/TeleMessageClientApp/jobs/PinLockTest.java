package com.tm.mms.TeleMessageClientApp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.WindowManager;
import androidx.appcompat.widget.Toolbar;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.VersionManager;
import org.robolectric.annotation.Config;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;
import android.widget.ListView;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.ChooseHintListActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.HintProvideAnswer;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeTextFieldActivity;
import com.tm.mms.TeleMessageClientApp.ui.settings.ScreenLockActivity;
import com.tm.mms.TeleMessageClientApp.ui.settings.ScreenLockUtils;
import com.tm.stub.server.Push;
import com.tm.stub.server.StandInServer;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

/** The PIN lock, its settings and the server's security switches, on a signed-in app. */
@RunWith(FreshProcessRunner.class)
@Config(shadows = {JobWork.class, MainThreadQueries.class})
public class PinLockTest {
    private static final String ME = "+15551236101", PEER = "+15551236102";
    private StandInServer server;
    private Context app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        Background.reset();
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer().start();
        server.pointAppAt(app);
        Session.signUp(server, ME);
        SettingsTest.mainScreen();
        SettingsTest.drainStarts();
        // The main screen as the launcher opens it, kept with its controller so it can go to the background.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        SettingsTest.drainStarts();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ------------------------------------------------------------------ helpers

    private static void enter(Activity pinScreen, String text) {
        ((EditText) pinScreen.findViewById(R.id.pinlock_input)).setText(text);
        pinScreen.findViewById(R.id.pinlock_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** New PIN twice on the PIN screen, then the security question the app asks for next and its answer. */
    private static void choosePinAndHint(Activity pinScreen, String pin, String answer) throws Exception {
        enter(pinScreen, pin);
        enter(pinScreen, pin);
        assertTrue(pinScreen.isFinishing());
        Activity questions = Screens.next(pinScreen, ChooseHintListActivity.class);
        findList(questions.getWindow().getDecorView()).performItemClick(null, 1, 1);
        Activity answerScreen = Screens.start(shadowOf(questions).getNextStartedActivityForResult().intent);
        enter(answerScreen, answer);
        assertTrue(answerScreen.isFinishing());
    }

    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** The security page, opened from the main settings list. */
    private Activity securityPage() throws Exception {
        Activity settings = Screens.start(SettingsTest.openSettings(main.get()).intent);
        SettingsDriver.tap(settings, "Security");
        return Screens.start(shadowOf(settings).getNextStartedActivity());
    }

    /** The user turns the PIN lock on in the security settings and sets PIN and security answer. */
    private void turnOnPinLock(String pin, String answer) throws Exception {
        Activity security = securityPage();
        SettingsDriver.tap(security, "PIN lock");
        choosePinAndHint(Screens.next(security, PinCodeTextFieldActivity.class), pin, answer);
        SettingsTest.drainStarts();
    }

    /** The app goes to the background for the given minutes and comes back: the lock screen, if it asks for one. */
    private Activity awayFor(int minutes) throws Exception {
        SettingsTest.drainStarts();
        main.pause().stop();
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES);
        main.restart().start().resume();
        ShadowLooper.idleMainLooper();
        Intent lock = shadowOf(main.get()).getNextStartedActivity();
        if (lock == null) return null;
        assertEquals(PinCodeActivity.class.getName(), lock.getComponent().getClassName());
        return Screens.start(lock);
    }

    // ------------------------------------------------------------------ jobs

    /** The app locks after the flavor's 30 minutes away, refuses a wrong PIN and opens with the right one. */
    @Test
    public void locksAfterTheFlavorTimerAndOpensOnlyWithTheRightPin() throws Exception {
        turnOnPinLock("2580", "Rex");

        assertNull(awayFor(29));
        Activity lock = awayFor(31);

        enter(lock, "1111");
        assertFalse(lock.isFinishing());
        assertTrue(Screens.visibleTexts(lock).toString(), Screens.visibleTexts(lock).contains("Wrong PIN. 9 attempts left."));
        enter(lock, "2580");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    /** The screen-lock delay chosen on its screen is stored, but this token flavor locks after its own 30 minutes. */
    @Test
    public void screenLockChoiceGivesWayToTheFlavorTimer() throws Exception {
        turnOnPinLock("2580", "Rex");
        assertFalse(SettingsDriver.titles(securityPage()).contains(app.getString(R.string.label_screen_lock_activity)));
        Activity choice = Screens.start(new Intent(app, ScreenLockActivity.class));
        choice.findViewById(R.id.fiftSecondsRadioButton).performClick();
        assertEquals(ScreenLockUtils.SCREEN_LOCK_STATE.FIFTEEN_SECONDS, ScreenLockUtils.getScreenLockState(app));

        assertNull(awayFor(1));
    }

    /** The administrator's PIN policy makes the app ask for a PIN and a security question on first use. */
    @Test
    public void serverPolicyAsksForPinAndHintOnFirstUse() throws Exception {
        server.setAppSetting(ME, "APP_FORCE_PIN", "true");
        SystemJobs.waitUntil("the PIN policy applied", () -> {
            Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
            return ServerSettings.getInstance(app).isEnforcePINCode();
        }, 30000);

        main.pause().resume();
        ShadowLooper.idleMainLooper();
        choosePinAndHint(Screens.next(main.get(), PinCodeTextFieldActivity.class), "4826", "Rex");

        ServerSettings settings = ServerSettings.getInstance(app);
        assertEquals("4826", settings.getPINCode());
        assertEquals(1, settings.getChooseHintIndex());
        assertFalse(settings.getHint().isEmpty());
        assertTrue(PrefManager.getBooleanPref(app, R.string.pref_user_enable_pincode, false));
    }

    /** The server's reset-PIN command clears the PIN and its hint, unlocks, and is confirmed to the server. */
    @Test
    public void resetPinCommandClearsThePin() throws Exception {
        turnOnPinLock("2580", "Rex");
        server.queueCommand(ME, 1);
        SystemJobs.waitUntil("the reset confirmed", () -> {
            Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
            return server.pendingCommands(ME).isEmpty();
        }, 30000);
        ServerSettings settings = ServerSettings.getInstance(app);
        assertEquals("", settings.getPINCode());
        assertEquals("", settings.getHint());
        assertFalse(settings.getLockedApplication());
    }

    /** The PIN is changed in the security settings; a forgotten PIN is replaced after the right security answer. */
    @Test
    public void changePinThenAnswerTheHintForAForgottenPin() throws Exception {
        turnOnPinLock("2580", "Rex");
        Activity security = securityPage();
        SettingsDriver.tap(security, "Change PIN");
        Activity change = Screens.next(security, PinCodeTextFieldActivity.class);
        enter(change, "2580");
        enter(change, "1357");
        enter(change, "1357");
        assertTrue(change.isFinishing());
        assertEquals("1357", ServerSettings.getInstance(app).getPINCode());

        Activity lock = awayFor(31);
        lock.findViewById(R.id.pinlock_forgot).performClick();
        Activity answer = Screens.start(shadowOf(lock).getNextStartedActivityForResult().intent);
        enter(answer, "Felix");
        assertFalse(answer.isFinishing());
        enter(answer, " rex ");
        assertTrue(answer.isFinishing());
        shadowOf(lock).receiveResult(new Intent(app, HintProvideAnswer.class), shadowOf(answer).getResultCode(), null);

        assertEquals("", ServerSettings.getInstance(app).getPINCode());
        assertTrue(lock.isFinishing());
        Intent create = shadowOf(lock).getNextStartedActivity();
        assertEquals(PinCodeTextFieldActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(PinCodeActivity.OPERATION_CREATE, create.getIntExtra(PinCodeActivity.PinCodeActivity_Operation, 0));
    }

    /** With a fingerprint enrolled and turned on in the security settings, a failed scan keeps the lock, a match opens it; the screen may turn during a scan. */
    @Test
    public void fingerprintOpensTheLock() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        turnOnPinLock("2580", "Rex");
        SettingsDriver.tap(securityPage(), app.getString(R.string.pinlock_use_fingerprint));
        Activity lock = awayFor(31);
        fingerprints.authenticationFails();
        ShadowLooper.idleMainLooper();
        assertFalse(lock.isFinishing());
        lock.findViewById(R.id.pinlock_fingerprint).performClick();
        ShadowLooper.idleMainLooper();
        fingerprints.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertTrue(lock.isFinishing());
        // the screen turns while the scan's dialog shows; the dialog comes back without its listener
        Robolectric.buildActivity(PinCodeActivity.class, lock.getIntent()).setup().recreate().pause();
    }

    /** The server's copy switch hides Copy for a selected message and gives it back; screens never allow capture. */
    @Test
    public void serverSwitchesCopyOffAndOnAndScreensBlockCapture() throws Exception {
        server.registerUser(PEER, "Dana", "Levi");
        SettingsTest.receive(server, ME, PEER, "door code 4411");
        setAndFetch("DISABLE_COPY", "true", () -> CommonUtils.getCopyFlag(main.get()));
        // The conversation opened as the user opens it from the message's notification.
        SettingsTest.drainStarts();
        Screens.start(shadowOf(conversationNotification().contentIntent).getSavedIntent());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), open.getComponent().getClassName());
        ComposeMessageActivity compose = (ComposeMessageActivity) Screens.start(open);
        ConvSteps.waitForRow(ConvSteps.messages(compose), "door code 4411");
        assertTrue((compose.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        ConvSteps.select(compose, "door code 4411");
        assertFalse(copyOffered(compose));
        compose.onBackPressed(); // ends the selection
        setAndFetch("DISABLE_COPY", "false", () -> !CommonUtils.getCopyFlag(compose));
        ConvSteps.select(compose, "door code 4411");
        assertTrue(copyOffered(compose));
    }

    private Notification conversationNotification() {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (n.actions != null && n.actions.length == 2) return n;
        }
        throw new AssertionError("no notification of the conversation");
    }

    /** Sets an app setting on the server and has the app fetch it (push newUpdate) until it applied. */
    private void setAndFetch(String name, String value, java.util.function.BooleanSupplier applied) throws Exception {
        server.setAppSetting(ME, name, value);
        Background.waitUntil(name + " applied", () -> {
            Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
            return applied.getAsBoolean();
        }, 30000);
    }

    private static boolean copyOffered(Activity compose) {
        ShadowLooper.idleMainLooper();
        Toolbar bar = compose.findViewById(R.id.compose_toolbar);
        return bar.getMenu().findItem(R.id.compose_menu_copy).isVisible();
    }

    /** Rule: the upgrade step for versions before 24 keeps a PIN of the flavor's length (VersionManager.updatePinCodeV2). */
    @Test
    public void upgradeKeepsAPinOfTheFlavorsLength() throws Exception {
        turnOnPinLock("2580", "Rex");
        PrefManager.setIntPref(app, R.string.localVersionPref, 23); // as left by a version before 24

        new VersionManager(app).update(app);

        assertEquals("2580", ServerSettings.getInstance(app).getPINCode());
        assertTrue(PrefManager.getBooleanPref(app, R.string.pref_user_enable_pincode, false));
        assertFalse(PrefManager.getBooleanPref(app, R.string.pref_user_should_change_pin_code, false));
    }

    /** Error path: ten wrong PINs lock the application; the right PIN no longer opens it. */
    @Test
    public void tenWrongPinsLockTheApplication() throws Exception {
        turnOnPinLock("2580", "Rex");
        Activity lock = awayFor(31);
        for (int i = 0; i < PinCodeActivity.MAX_WRONG_ATTEMPTS; i++) {
            enter(lock, "0000");
        }
        assertTrue(ServerSettings.getInstance(app).getLockedApplication());
        enter(lock, "2580");
        assertFalse(lock.isFinishing());
        assertFalse(lock.findViewById(R.id.pinlock_ok).isEnabled());
    }
}
