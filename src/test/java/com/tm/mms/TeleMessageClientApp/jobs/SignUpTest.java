/*
 * Drives the app's sign-up, log-in and sign-out paths end to end under Robolectric, against a
 * StandInServer that each test starts fresh and points the application at. Each test first brings
 * the account to a known state, mostly through Session.signUp. It then acts through screens, a
 * push to the FCM listener service or direct BillingManager calls. SystemJobs.waitUntil runs the
 * app's due jobs while it waits for the outcome to show in prefs, the credentials store, dialog
 * messages or the server's records. The billing test gathers its asynchronous callbacks in one map
 * keyed by callback, which listener fills and checkLogin reads.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.provider.Telephony.Sms.Intents;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.billing.IBillingRequestsListener;
import com.tm.mms.TeleMessageClientApp.billing.json.BillingResponseObj;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.CongratulationActivity;
import com.tm.mms.TeleMessageClientApp.ui.LoginActivity;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.ui.TMRegistrationDetailsActivity;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;
import com.tm.stub.server.Push;
import com.tm.stub.server.StandInServer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** Sign-up, the legacy billing log-in, registration details, losing the sign-in. */
@RunWith(FreshProcessRunner.class)
@org.robolectric.annotation.Config(shadows = JobWork.class)
public class SignUpTest {
    /**
     * Every test signs up with this number, and the server's SMS log, PIN and user records are all
     * looked up by it.
     */
    private static final String ME = "+15551230001";
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server for every test, so SMS logs, PINs and user state never carry over;
        // pointAppAt has to run before any sign-up so the app's requests reach this server.
        server = new StandInServer().start();
        server.pointAppAt(app);
    }

    @After
    public void tearDown() {
        // Runs even when a test's assertion fails, so the server is always stopped at the end of
        // each test.
        server.stop();
    }

    /** Number, the PIN SMS fills in the PIN by itself, token, first sync, next screen. */
    @Test
    public void signsUpWithThePinFromTheSms() throws Exception {
        // The action passed in decides how Session delivers the PIN SMS; with SMS_RECEIVED_ACTION
        // the PIN is filled in from that broadcast rather than typed.
        Session.signUp(server, ME, Intents.SMS_RECEIVED_ACTION);
        // The first entry of the server's SMS log must say it went out by SMS, so the PIN took the
        // SMS path.
        assertEquals("SMS", server.smsLog().get(0).via);
        // A non-empty refresh token shows that the token exchange after the PIN completed.
        assertFalse(TMCredentialsStore.getInstance().refreshToken(app).isEmpty());
        // The default false makes an unset pref fail the test rather than pass it.
        assertTrue(PrefManager.getBooleanPref(app, R.string.has_reg_ip_token, false));
        // After the very first sign-in the next screen must be CongratulationActivity, not the
        // main screen.
        assertEquals(CongratulationActivity.class, Session.nextScreen().getClass());
    }

    /** The same SMS as SMS_DELIVER signs in too, its work not throwing (JobWork would fail). */
    @Test
    public void signsUpWithThePinSmsAsSmsDeliver() throws Exception {
        // There is no assertion: the test passes as soon as Session.signUp returns, so any
        // exception thrown by the work the SMS_DELIVER broadcast starts fails it.
        Session.signUp(server, ME, Intents.SMS_DELIVER_ACTION);
    }

    /** An empty number is not sent; a wrong PIN is refused with the app's message. */
    @Test
    public void refusesAnEmptyNumberAndAWrongPin() throws Exception {
        // In a fresh process nobody is signed in, so following the launcher intent must land on
        // the login screen.
        Activity login = Screens.follow(Screens.start(Screens.launcherIntent()));
        EditText phone = login.findViewById(R.id.login_phone);
        // Clicking next with the number field empty must put the invalid-number error on that
        // field.
        login.findViewById(R.id.login_next).performClick();
        assertEquals(login.getString(R.string.ui_main_login_invalid_number), String.valueOf(phone.getError()));
        // An empty SMS log proves the empty number never reached the server.
        assertTrue(server.smsLog().isEmpty());

        phone.setText(ME);
        login.findViewById(R.id.login_next).performClick();
        EditText pin = login.findViewById(R.id.login_pin);
        // The PIN field only becomes visible once the number step has gone through the app's jobs,
        // hence waiting with SystemJobs rather than checking once.
        SystemJobs.waitUntil("the PIN step", () -> pin.getVisibility() == View.VISIBLE, 20000);
        // Picks a PIN that always differs from the one issued: if the server's last PIN is 000000
        // it types 111111, otherwise 000000.
        pin.setText("000000".equals(server.lastPin(ME)) ? "111111" : "000000");
        login.findViewById(R.id.login_next).performClick();
        String refused = login.getString(R.string.ui_main_login_wrong_pin);
        // The refusal appears as a dialog, so it is found among the texts Dialogs.messages()
        // collects, not on the field.
        SystemJobs.waitUntil("the refusal", () -> Dialogs.messages().contains(refused), 20000);
        // After a wrong PIN the login screen stays open and the signed-in flag stays false.
        assertFalse(login.isFinishing());
        assertFalse(PrefManager.getBooleanPref(app, R.string.signin_is_activated_key, false));
    }

    /** BillingManager has no caller in this build; its activation and 45-day rule. */
    @Test
    public void billingActivatesAndKeepsTheFortyFiveDayCheck() throws Exception {
        // A concurrent map, so the callbacks can store results while waitUntil polls the same map.
        Map<String, BillingResponseObj> results = new ConcurrentHashMap<>();
        BillingManager billing = new BillingManager(app, listener(results));
        // signup, resetPassword and activateUser run in this order, each waiting for its own
        // callback first, because activation uses the PIN the server issued after the reset.
        billing.signup(ME);
        SystemJobs.waitUntil("sign-up", () -> results.containsKey("signUp"), 20000);
        billing.resetPassword(ME);
        SystemJobs.waitUntil("the PIN", () -> results.containsKey("reset"), 20000);
        billing.activateUser(ME, server.lastPin(ME));
        // BillingManager reports activation through onBillingUpdateFinished
        SystemJobs.waitUntil("activation", () -> results.containsKey("update") || results.containsKey("activate"), 20000);
        // Uses the update result when there is one and falls back to the activate result; the wait
        // above ensures one of them exists, and error code 0 means activation succeeded.
        assertEquals(0, results.getOrDefault("update", results.get("activate")).getErrorCode());
        // Records a successful sign-in, so the following online log-in check must come back as
        // STATUS_SUCCESS.
        billing.signinSucceed(ME, ME);
        assertEquals(BillingManager.STATUS_SUCCESS, billing.onCheckActivationFinish(checkLogin(billing, results)));

        // With the server stopped, checkLogin gets a failed answer, and that one result object is
        // reused for both offline checks below.
        server.stop();
        // One day in milliseconds, 86,400,000; the long literal keeps 44 * day = 3,801,600,000
        // from overflowing int.
        long day = 24 * 60 * 60 * 1000L;
        BillingResponseObj noAnswer = checkLogin(billing, results);
        // Last successful authentication 44 days ago is inside the 45-day window: the offline
        // answer gives NO_CONNECTION_ERROR and the app stays activated.
        PrefManager.setLongPref(app, R.string.signin_last_authentication_success_key, System.currentTimeMillis() - 44 * day);
        // Fresh BillingManager instances without a listener, so the result depends only on the
        // stored prefs and the answer passed in.
        assertEquals(BillingManager.NO_CONNECTION_ERROR, new BillingManager(app).onCheckActivationFinish(noAnswer));
        assertTrue(new BillingManager(app).isApplicationActivated());
        // 45 days and one second ago is just past the window, so the same offline answer now
        // blocks the user and the app counts as deactivated.
        PrefManager.setLongPref(app, R.string.signin_last_authentication_success_key, System.currentTimeMillis() - 45 * day - 1000);
        assertEquals(BillingManager.STATUS_BLOCK_USER_AUTHENTICATION, new BillingManager(app).onCheckActivationFinish(noAnswer));
        assertFalse(new BillingManager(app).isApplicationActivated());
    }

    /** The registration details screen has no caller in this build; its details reach the stand-in. */
    @Test
    public void registrationDetailsReachTheServer() throws Exception {
        Session.signUp(server, ME);
        // Started directly with an explicit intent after the sign-up, not reached through the
        // launcher.
        Activity details = Screens.start(new Intent(app, TMRegistrationDetailsActivity.class));
        ((EditText) details.findViewById(R.id.FirstNameEditText)).setText("Dana");
        ((EditText) details.findViewById(R.id.LastNameEditText)).setText("Levi");
        ((EditText) details.findViewById(R.id.CompanyEditText)).setText("Clinic North");
        // The first address must be refused with emailInvalidInput while the screen stays open;
        // the second one must be accepted.
        EditText email = details.findViewById(R.id.EmailEditText);
        email.setText("dana.levi@gmail.com");
        details.findViewById(R.id.StartMessagingButton).performClick();
        assertFalse(details.isFinishing());
        // String.valueOf turns the TextView's CharSequence into a String, and the text is passed
        // as the assertion message so a failure shows what the screen said.
        String error = String.valueOf(((TextView) details.findViewById(R.id.errorMessage)).getText());
        assertTrue(error, error.contains(details.getString(R.string.emailInvalidInput)));

        email.setText("dana.levi@clinic-north.example");
        details.findViewById(R.id.StartMessagingButton).performClick();
        // An accepted form finishes the screen straight away, before the details reach the server,
        // which is why the server record is polled below.
        assertTrue(details.isFinishing());
        // Waits until FIRST_NAME has arrived, then reads the whole record once to check the other
        // fields.
        SystemJobs.waitUntil("the details at the server", () -> "Dana".equals(server.userDetails(ME).get("FIRST_NAME")), 20000);
        Map<String, String> atServer = server.userDetails(ME);
        assertEquals("dana.levi@clinic-north.example", atServer.get("EMAIL"));
        assertEquals("Clinic North", atServer.get("COMPANY"));
        assertTrue(PrefManager.getBooleanPref(app, R.string.completed_registration, false));
    }

    /** A suspended user (code 45) is signed out; back on screen, the notice leads to login. */
    @Test
    public void suspendedUserIsSentBackToLogin() throws Exception {
        Session.signUp(server, ME);
        // Once signed in, the launcher route must reach MainActivity before the suspension is set
        // up.
        Activity main = Screens.follow(Screens.start(Screens.launcherIntent()));
        assertEquals(MainActivity.class, main.getClass());

        // From now on the server answers this user with result code 45; the push below makes the
        // app contact the server and receive it.
        server.setUserResultCode(ME, 45);
        Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
        // The default true means the wait only ends once the flag has really been stored as false.
        SystemJobs.waitUntil("the sign-out", () -> !PrefManager.getBooleanPref(app, R.string.signin_is_activated_key, true), 30000);

        Instrumentation screen = ShadowInstrumentation.getInstrumentation();
        // Pause and resume as when the user comes back; the resume shows the disabled-user notice,
        // whose positive button must lead to LoginActivity.
        screen.callActivityOnPause(main);
        screen.callActivityOnResume(main);
        Dialogs.clickPositive(main.getString(R.string.user_disabled_notify_text));
        assertEquals(LoginActivity.class, Screens.follow(main).getClass());
    }

    /** When the stand-in refuses every token (refresh too), the app signs out. */
    @Test
    public void refusedTokensSignOut() throws Exception {
        Session.signUp(server, ME);
        // Every token is refused from now on, refresh included, so the requests the launch below
        // triggers fail their authentication.
        server.revokeAllTokens(ME);
        Screens.follow(Screens.start(Screens.launcherIntent()));
        SystemJobs.waitUntil("the sign-out", () -> !PrefManager.getBooleanPref(app, R.string.signin_is_activated_key, true), 30000);
        // A null or an empty refresh token both mean it was removed.
        assertTrue(TMCredentialsStore.getInstance().refreshToken(app) == null
                || TMCredentialsStore.getInstance().refreshToken(app).isEmpty());
    }

    /**
     * Drops any earlier checkLogin result first, so the wait sees only this call's answer; 30 s
     * are allowed, tripled inside waitUntil.
     */
    private static BillingResponseObj checkLogin(BillingManager billing, Map<String, BillingResponseObj> results) throws Exception {
        results.remove("checkLogin");
        billing.checkLogin(ME, ME);
        SystemJobs.waitUntil("the log-in check", () -> results.containsKey("checkLogin"), 30000);
        assertNotNull(results.get("checkLogin"));
        return results.get("checkLogin");
    }

    /**
     * Each callback stores its response under a fixed key, so a later callback of the same kind
     * replaces the earlier result.
     */
    private static IBillingRequestsListener listener(Map<String, BillingResponseObj> results) {
        return new IBillingRequestsListener() {
            public void onBillingSignUpFinished(BillingResponseObj r) { results.put("signUp", r); }
            public void onBillingCheckLoginFinished(BillingResponseObj r) { results.put("checkLogin", r); }
            public void onBillingUpdateFinished(BillingResponseObj r) { results.put("update", r); }
            public void onBillingSilentUpdatePasswordFinished(BillingResponseObj r) { results.put("silent", r); }
            public void onBillingActivateUserFinished(BillingResponseObj r) { results.put("activate", r); }
            public void onBillingResetPasswordFinished(BillingResponseObj r) { results.put("reset", r); }
        };
    }
}
