package com.tm.mms.TeleMessageClientApp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.stub.server.Push;
import com.tm.stub.server.StandInServer;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The receive side: what other users and the server send to the app. */
@RunWith(FreshProcessRunner.class)
@Config(shadows = JobWork.class)
public class RecvTest {
    private static final String ME = "+15551230101", PEER = "+15551230202";
    /**
     * The upper bound passed to every wait in this class.
     */
    private static final long WAIT = 30000;
    private StandInServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Runs first, before the application is fetched, so no pending intent or posted thread
        // from an earlier test is seen.
        newProcessToo();
        Background.reset();
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer().start();
        server.pointAppAt(app);
        server.registerUser(PEER, "Dana", "Levi");
    }

    @After
    public void tearDown() throws Exception {
        try {
            // let the sync and the background work end here, so none of it runs on in the next test
            TaskHandlerManager queue = TaskHandlerManager.getInstance(app);
            // The wait ends once managerIsWork is false, meaning the task queue has nothing
            // running.
            Background.waitUntil("the app's background work to end", () -> !queue.managerIsWork(), WAIT);
        } finally {
            // In finally, so the server stops even when the wait times out.
            server.stop();
        }
    }

    /** Process-wide state of the receive side that NewProcess leaves (not singletons). */
    private static void newProcessToo() throws Exception {
        String p = "com.tm.mms.TeleMessageClientApp.";
        // Each pair is a class name relative to the app package and one of its static fields,
        // which is set to null below to drop a PendingIntent kept from an earlier test.
        String[][] fields = {{"ttl.TTLServiceIP", "_pendingIntent"}, {"transaction.ReminderReceiver", "reminderPendingIntent"}};
        for (String[] f : fields) {
            // Class.forName and getDeclaredField throw if a class or field is renamed, failing
            // setUp instead of silently skipping the reset.
            Field field = Class.forName(p + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The set of threads with posted notifications is emptied in place rather than replaced.
        Field posted = Class.forName(p + "transaction.MessagingNotification").getDeclaredField("sPostedThreads");
        posted.setAccessible(true);
        ((Collection<?>) posted.get(null)).clear();
    }

    /** Hands the stand-in's pushes for ME to the app's FCM service, as FCM would. */
    private void push() {
        // create() is called before get(), so the service's onCreate has run before it handles the
        // push.
        Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
    }

    /** Pushes and runs the app's background work until the condition holds. */
    private void pushUntil(String what, java.util.function.BooleanSupplier condition) throws Exception {
        Background.waitUntil(what, () -> {
            // Push comes before the check in every round, so each poll gives the app a chance to
            // fetch what the server has queued.
            push();
            return condition.getAsBoolean();
        }, WAIT);
    }

    private Cursor query(Uri uri, String[] columns, String where, String... args) {
        // Every read of the app's store in these tests goes through this query, with the URI first
        // passed to appendIPParameter.
        return app.getContentResolver().query(CommonUtils.appendIPParameter(uri), columns, where, args, null);
    }

    private int count(Uri uri, String where, String... args) {
        try (Cursor c = query(uri, new String[] {"_id"}, where, args)) {
            // A null cursor counts as zero rows, so a missing result reads as "not there yet"
            // inside a wait rather than throwing.
            return c == null ? 0 : c.getCount();
        }
    }

    private int inboxCount(String body) {
        // Exact body match; each test sends its own text, so the count is 1 once that message is
        // stored.
        return count(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI, "body = ?", body);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<String> notificationTexts() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            // Each entry is "title: text"; a missing title or text prints as "null" through string
            // concatenation.
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out;
    }

    /** The notification of a conversation (the one with reply and mark-read actions). */
    private Notification conversationNotification() {
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            // Two actions mark the conversation notification; tests use actions[0] as reply and
            // actions[1] as mark-read.
            if (n.actions != null && n.actions.length == 2) return n;
        }
        // Null, rather than a failure, so tests can wait for the notification to go away.
        return null;
    }

    /** Taps a notification action; a reply action gets the typed text as its RemoteInput result. */
    private void tap(Notification.Action action, String typed) throws Exception {
        // The fill-in intent stays empty when typed is null, as for mark-read.
        Intent fill = new Intent();
        if (typed != null) {
            Bundle results = new Bundle();
            results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), typed);
            // The typed text goes under the first RemoteInput's key, the way the system hands back
            // an inline reply.
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, results);
        }
        // Sending with a fill-in intent merges the RemoteInput results into the action's own
        // intent.
        action.actionIntent.send(app, 0, fill);
    }

    /** Signs up ME (and waits for the company address book, which names PEER) and has PEER's text arrive. */
    private long signUpAndReceive(String text) throws Exception {
        Session.signUp(server, ME);
        // The name must resolve first so that the message's notification is titled with the name
        // rather than the number.
        Background.waitUntil("the address book", () -> "Dana Levi".equals(com.tm.mms.TeleMessageClientApp.data.Contact.get(PEER, false).getName()), WAIT);
        long id = server.sendText(PEER, 0, text, ME);
        // Both hold once the text is stored once and the server has nothing left to deliver to ME,
        // which means the app has confirmed it.
        pushUntil("the message stored and confirmed", () -> inboxCount(text) == 1 && server.pendingInbox(ME) == 0);
        return id;
    }

    /** A text another user sends arrives by push, is stored, confirmed and notified. */
    @Test
    public void pushedMessageIsStoredAndNotified() throws Exception {
        signUpAndReceive("hello from Dana");
        // On failure, the message lists every notification shown.
        assertTrue(notificationTexts().toString(), notificationTexts().contains("Dana Levi: hello from Dana"));
    }

    /** The reply typed into the notification goes to the sender. */
    @Test
    public void replyFromTheNotificationReachesTheSender() throws Exception {
        signUpAndReceive("are you coming?");
        Notification n = conversationNotification();
        assertNotNull(notificationTexts().toString(), n);
        tap(n.actions[0], "on my way");
        // The reply reaches the peer only through the server, so its inbox is polled.
        Background.waitUntil("the reply at the sender", () -> server.inboxTexts(PEER).contains("on my way"), WAIT);
    }

    /** "mark read" on the notification marks the conversation read and removes the notification. */
    @Test
    public void markReadFromTheNotification() throws Exception {
        signUpAndReceive("read me");
        // actions[1] is mark-read and takes no typed text.
        tap(conversationNotification().actions[1], null);
        Background.waitUntil("the message read", () -> count(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI,
                "body = ? AND read = 1", "read me") == 1, WAIT);
        // Both the read flag in the store and the removed notification are awaited.
        Background.waitUntil("no conversation notification", () -> conversationNotification() == null, WAIT);
    }

    /** The sender's copy goes to delivered, then read, as the recipient's device reports. */
    @Test
    public void sentMessageShowsDeliveredThenRead() throws Exception {
        signUpAndReceive("ping");
        tap(conversationNotification().actions[0], "pong");
        Background.waitUntil("the reply at the sender", () -> server.inboxTexts(PEER).contains("pong"), WAIT);
        // The server's id of the reply is what links the later status reports to the local sent
        // copy.
        long id = server.lastMessageId(PEER);
        Uri sent = UriDeclarationsMsg.TMSms.CONTENT_URI; // statuses are matched to the sent copy by its server id
        // The sent copy is awaited before any status is reported, so the reports have a row to
        // update.
        Background.waitUntil("the sent copy", () -> count(sent, "server_msg_id = ?", String.valueOf(id)) == 1, WAIT);
        server.confirmInbox(PEER);
        // Each status is awaited only after the server event that produces it, so the order
        // delivered-then-read is checked.
        pushUntil("delivered", () -> count(sent, "server_msg_id = ? AND tm_ip_msg_status = 2", String.valueOf(id)) == 1);
        server.markRead(PEER, id);
        pushUntil("read", () -> count(sent, "server_msg_id = ? AND tm_ip_msg_status = 3", String.valueOf(id)) == 1);
    }

    /** A message with a time to live is deleted when it runs out (server time, alarm, TtlReceiver), not before. */
    @Test
    public void messageIsDeletedWhenItsTimeToLiveEnds() throws Exception {
        // The time to live is set in the sender's settings, so it travels with the message to ME.
        server.setAppSetting(PEER, "APP_MESSAGE_TTL", "20");
        signUpAndReceive("gone in 20 s");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Background.waitUntil("the expiry alarm", () -> !alarms.getScheduledAlarms().isEmpty(), WAIT);
        passAndFireAlarms(alarms, 16); // the first check (15 s at most) finds 4 s left and sets the next alarm
        assertEquals("still there after 16 s", 1, inboxCount("gone in 20 s"));
        // Five more seconds bring the total to 21, past the 20-second life, and the alarm set by
        // the first check deletes the message.
        passAndFireAlarms(alarms, 5);
        assertEquals("gone after 21 s", 0, inboxCount("gone in 20 s"));
    }

    /** Lets the seconds pass and has the alarms that are due go off (with the work they start). */
    private void passAndFireAlarms(ShadowAlarmManager alarms, int seconds) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        // Alarms are compared against elapsed realtime, which advanceBy has just moved.
        long now = android.os.SystemClock.elapsedRealtime();
        // A copy is iterated because firing an alarm can schedule or cancel alarms; each alarm due
        // at or before now fires once.
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (a.getTriggerAtMs() <= now) alarms.fireAlarm(a);
        }
        // A condition that holds at once still lets the wait run the background work the fired
        // alarms started.
        Background.waitUntil("the work of the alarms", () -> true, WAIT);
    }

    /** A group another user creates arrives with the server's group updates; its messages go to it. */
    @Test
    public void groupCreatedOnTheServerGetsItsMessages() throws Exception {
        Session.signUp(server, ME);
        // The group exists only on the server until pushes bring its update and a local thread is
        // mapped to the group id.
        long group = server.createGroup(PEER, "Team", ME);
        pushUntil("the group thread", () -> GroupOperationUtils.getThreadIdByGroupId(app, group) > 0);
        server.sendText(PEER, group, "hi team");
        pushUntil("the group message", () -> inboxCount("hi team") == 1);
        long thread = GroupOperationUtils.getThreadIdByGroupId(app, group);
        // The stored thread id is converted with revertOffsetID before it is compared with the
        // inbox's thread_id column.
        assertEquals(1, count(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI, "body = ? AND thread_id = ?",
                "hi team", String.valueOf(CommonUtils.revertOffsetID(thread))));
    }

    /** An opened screen of the signed-in app tells the server it is alive. */
    @Test
    public void openScreenSendsKeepAlive() throws Exception {
        Session.signUp(server, ME);
        Session.nextScreen();
        // The keep-alive is seen as a lastSeen entry in the device record on the server.
        Background.waitUntil("keep-alive", () -> server.deviceInfo(ME).get("lastSeen") != null, WAIT);
    }

    /** The app reports its version once its device is registered. */
    @Test
    public void openScreenReportsTheAppVersion() throws Exception {
        Session.signUp(server, ME);
        Session.nextScreen();
        // The expected version is the versionName of the installed package.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        Background.waitUntil("the version report", () -> version.equals(server.deviceInfo(ME).get("reportedVersion")), WAIT);
    }

    /** A push for a number not signed in on this device asks the user to sign in. */
    @Test
    public void pushBeforeSignInShowsTheSignInNotification() throws Exception {
        // The app is opened from the launcher without signing in, while ME exists only on the
        // server.
        Screens.follow(Screens.start(Screens.launcherIntent()));
        server.registerUser(ME, "Me", "Myself");
        server.sendText(PEER, 0, "are you there?", ME);
        push();
        assertTrue(notificationTexts().toString(), notificationTexts().contains(
                app.getString(R.string.app_label) + ": " + app.getString(R.string.notification_sign_in)));
        // The message stays pending on the server, because no one is signed in on the device to
        // fetch it.
        assertEquals(1, server.pendingInbox(ME));
    }

    /** A signature the server sets (getAppSettings) is added to what the user sends. */
    @Test
    public void serverSignatureIsAddedToReplies() throws Exception {
        signUpAndReceive("how are you?");
        server.setAppSetting(ME, "SIGNATURE_TEXT", "Clalit Health");
        // Both settings are set, and the wait below checks only that the signature text was taken.
        server.setAppSetting(ME, "SIGNATURE_OVERRIDE", "true");
        pushUntil("the settings", () -> "Clalit Health".equals(com.tm.mms.TeleMessageClientApp.utils.SignatureUtils.getSignature(app)));
        tap(conversationNotification().actions[0], "fine");
        // The signature is added on its own line after the typed reply.
        Background.waitUntil("the signed reply", () -> server.inboxTexts(PEER).contains("fine\nClalit Health"), WAIT);
    }

    /** The server's wipe command deletes the messages and is confirmed to the server. */
    @Test
    public void wipeCommandDeletesMessagesAndIsConfirmed() throws Exception {
        signUpAndReceive("secret");
        server.queueCommand(ME, 0);
        // Pushes repeat until the app has confirmed the command, leaving nothing pending at the
        // server.
        pushUntil("the wipe confirmed", () -> server.pendingCommands(ME).isEmpty());
        assertEquals(0, inboxCount("secret"));
    }

    /** A new push token is registered with the server (ensureIPDevice). */
    @Test
    public void newPushTokenIsRegistered() throws Exception {
        Session.signUp(server, ME);
        Map<String, String> first = server.deviceInfo(ME);
        // The device record from sign-up is kept to compare after the token changes.
        assertEquals("CLIENT", first.get("clientType"));
        Robolectric.buildService(TMFcmListenerService.class).create().get().onNewToken("token-2");
        Background.waitUntil("the new token", () -> "token-2".equals(server.deviceInfo(ME).get("pushToken")), WAIT);
        // The same deviceId after the change shows the record was updated, not registered anew.
        assertEquals(first.get("deviceId"), server.deviceInfo(ME).get("deviceId"));
    }

    /** When the access token is refused (401) the app refreshes it and the sync goes on. */
    @Test
    public void refusedTokenIsRefreshedAndTheSyncGoesOn() throws Exception {
        Session.signUp(server, ME);
        // The server now refuses ME's access tokens, so the next sync first meets a refusal.
        server.revokeAccessTokens(ME);
        server.sendText(PEER, 0, "after the refresh", ME);
        pushUntil("the message", () -> inboxCount("after the refresh") == 1);
        // The app is still signed in after refreshing the token.
        assertTrue(PrefManager.getBooleanPref(app, R.string.signin_is_activated_key, false));
    }

    /** The app keeps the server's clock (server ahead by an hour). */
    @Test
    public void serverTimeIsTakenFromTheServer() throws Exception {
        // 3,600,000 ms is one hour.
        server.setClockOffsetMillis(3_600_000L);
        Session.signUp(server, ME);
        ServerTimeManager time = ServerTimeManager.get(app);
        // A minute of tolerance is allowed; for example, a measured offset of 3,590,000 differs by
        // 10,000 and passes.
        Background.waitUntil("the server time", () -> Math.abs(time.getServerOffsetTime() - 3_600_000L) < 60_000L, WAIT);
    }

    /** A high-priority push while the app is in the background syncs through IdleService. */
    @Test
    public void backgroundPushSyncsThroughIdleService() throws Exception {
        Session.signUp(server, ME);
        Activity main = Session.nextScreen();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main); // the user leaves the app
        server.sendText(PEER, 0, "while away", ME);
        pushUntil("the message", () -> inboxCount("while away") == 1);
        android.app.Service idle = null;
        // Background.started records the services run; the last IdleService instance found is
        // kept.
        for (android.app.Service s : Background.started) {
            if (s instanceof com.tm.mms.TeleMessageClientApp.server.comunication.IdleService) idle = s;
        }
        assertNotNull("IdleService ran", idle);
        // a foreground service's notification needs a small icon, or Android refuses it
        assertNotNull(shadowOf(idle).getLastForegroundNotification().getSmallIcon());
    }

    /** Opens page `page` of the app's settings (MainPrefsActivity) as its callers do. */
    private Activity settingsPage(int page) throws Exception {
        return Screens.start(new Intent(app, com.tm.mms.TeleMessageClientApp.ui.settings.MainPrefsActivity.class)
                .putExtra(com.tm.mms.TeleMessageClientApp.ui.settings.MainPrefsActivity.PREF_NAME, page));
    }

    /** Taps the row of the preference with this key on a MainPrefsActivity page. */
    private void tapRow(Activity page, int key) {
        // The page's preferences live in a PreferenceFragment placed in android.R.id.content.
        android.preference.PreferenceFragment f = (android.preference.PreferenceFragment) page.getFragmentManager().findFragmentById(android.R.id.content);
        android.widget.ListAdapter rows = f.getPreferenceScreen().getRootAdapter();
        android.widget.ListView list = f.getView().findViewById(android.R.id.list);
        // Rows are matched by preference key, not by title, because two rows on the forward page
        // share one title.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof android.preference.Preference
                    && app.getString(key).equals(((android.preference.Preference) rows.getItem(i)).getKey())) {
                // Header views come before the adapter's rows in the ListView, so they are added
                // to the clicked position.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when no row has this key.
        throw new AssertionError("no row " + app.getString(key));
    }

    /** The next activity the app started outside an activity, of this class (others are skipped). */
    private Intent started(Class<?> type) {
        Intent i;
        // Drains the application's queue of started activities, discarding other classes, so a
        // match behind other starts is still found; returns null once the queue is empty.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** With pop-ups switched on, a new message opens the pop-up; closing it tells the server it was read. */
    @Test
    public void popupShowsTheMessageAndClosingReportsItRead() throws Exception {
        Session.signUp(server, ME);
        SettingsDriver.tap(settingsPage(com.tm.mms.TeleMessageClientApp.ui.settings.MainPrefsActivity.POPUP), "Show pop-up for new messages");
        long id = server.sendText(PEER, 0, "pop!", ME);
        Intent[] popup = new Intent[1];
        // A one-element array lets the lambda hand out the intent it found.
        pushUntil("the pop-up", () -> (popup[0] = started(com.tm.mms.TeleMessageClientApp.ui.MultiPopUpActivity.class)) != null);
        Activity shown = Screens.start(popup[0]);
        assertTrue(Screens.visibleTexts(shown).toString(), Screens.visibleTexts(shown).contains("pop!"));
        ((android.widget.TextView) shown.findViewById(R.id.ReplyEditText)).setText("ok"); // typing a reply enables send
        assertTrue(shown.findViewById(R.id.SendBtn).isEnabled());
        // The close button finishes the pop-up, and the read report is then awaited at the server.
        shown.findViewById(R.id.CloseIV).performClick();
        assertTrue(shown.isFinishing());
        Background.waitUntil("the read report", () -> server.isRead(id, ME), WAIT);
    }

    /** With auto-forward set in the settings, an incoming text is sent on to the chosen number. */
    @Test
    public void incomingTextIsForwardedToTheChosenNumber() throws Exception {
        String third = "+15551230303";
        server.registerUser(third, "Avi", "Cohen");
        Session.signUp(server, ME);
        Activity forward = settingsPage(com.tm.mms.TeleMessageClientApp.ui.settings.MainPrefsActivity.FORWARD);
        // both rows are titled "Forward to number" here: the switch first, then the number
        tapRow(forward, R.string.pref_key_enable_auto_forward);
        tapRow(forward, R.string.pref_key_set_auto_forward_number);
        ((android.widget.EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText(third);
        SettingsDriver.ok();
        server.sendText(PEER, 0, "forward me", ME);
        // The forwarded text wraps the original body in this fixed form.
        pushUntil("the forwarded text", () -> server.inboxTexts(third).contains("FW:{ORIGINAL- forward me}"));
    }

    /** With reminders on, an unread message is notified again when the reminder alarm comes. */
    @Test
    public void unreadMessageIsRemindedByTheAlarm() throws Exception {
        Session.signUp(server, ME);
        SettingsDriver.tap(settingsPage(com.tm.mms.TeleMessageClientApp.ui.settings.MainPrefsActivity.REMINDER), "Remind me of unread messages");
        server.sendText(PEER, 0, "don't forget", ME);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Waits for the message and the reminder alarm together, since the alarm is scheduled only
        // after the message arrives.
        pushUntil("the reminder alarm", () -> inboxCount("don't forget") == 1 && reminderAlarm(alarms) != null);
        // Cancelling all notifications lets the wait below see only what the reminder posts.
        notifications().cancelAll(); // the user swipes the notification away
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // The alarm is fired directly, whatever its trigger time, after five minutes have passed.
        alarms.fireAlarm(reminderAlarm(alarms));
        Background.waitUntil("the reminder notification", () -> conversationNotification() != null, WAIT);
        assertTrue(notificationTexts().toString(), notificationTexts().contains("Dana Levi: don't forget"));
    }

    private ShadowAlarmManager.ScheduledAlarm reminderAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Alarms without a PendingIntent operation are skipped.
            if (a.operation == null) continue;
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Matched by class-name suffix against the component of the alarm's saved intent.
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith("ReminderBroadcastReceiver")) return a;
        }
        return null;
    }

    /** Receive side: a file another user sends is stored as a multimedia message with its part and notified. */
    @Test
    public void receivedFileIsStoredWithItsPart() throws Exception {
        Session.signUp(server, ME);
        long id = server.sendFile(PEER, "", "photo.jpg", "image/jpeg", new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3}, ME);
        // Multimedia messages are read from the inbox path under the multimedia content URI.
        Uri inbox = Uri.withAppendedPath(UriDeclarationsMsg.TMMms.CONTENT_URI, "inbox");
        pushUntil("the multimedia message and its notification",
                () -> count(inbox, "server_msg_id = ?", String.valueOf(id)) == 1 && conversationNotification() != null);
        long msg;
        // The local row id of the message is needed to reach its parts at msg/part.
        try (Cursor c = query(inbox, new String[] {"_id"}, "server_msg_id = ?", String.valueOf(id))) {
            c.moveToFirst();
            msg = c.getLong(0);
        }
        // The part is found by file name; its ct is the content type and its cl is the location
        // passed to the server to find the stored bytes.
        try (Cursor part = query(Uri.withAppendedPath(UriDeclarationsMsg.TMMms.CONTENT_URI, msg + "/part"),
                new String[] {"cl", "ct"}, "name = ?", "photo.jpg")) {
            assertTrue(part.moveToFirst());
            assertEquals("image/jpeg", part.getString(1));
            assertNotNull("the file is at the server under " + part.getString(0), server.fileBytes(part.getString(0)));
        }
        // Searched in the joined list, because the multimedia label is only part of a
        // notification's text.
        assertTrue(notificationTexts().toString(), notificationTexts().toString().contains(app.getString(R.string.notification_multimedia_message)));
    }

    /** The server's claim command asks the user on the open screen; the answer goes back to the server. */
    @Test
    public void claimCommandIsAnsweredOnTheOpenScreen() throws Exception {
        Session.signUp(server, ME);
        Session.nextScreen();
        String claim = app.getString(R.string.claim_body);
        // Each pair is the dialog button to press and the status the server should record; both
        // answers run in turn against a fresh claim.
        for (int[] answer : new int[][] {{android.app.AlertDialog.BUTTON_POSITIVE, 2}, {android.app.AlertDialog.BUTTON_NEGATIVE, 1}}) {
            server.queueCommand(ME, 3); // status 2 confirms, 1 rejects
            pushUntil("the claim question", () -> Dialogs.messages().contains(claim));
            Dialogs.click(claim, answer[0]);
            // The answer has reached the server once no command is pending for ME.
            Background.waitUntil("the answer at the server", () -> server.pendingCommands(ME).isEmpty(), WAIT);
            assertEquals(Integer.valueOf(answer[1]), server.commandAnswer(ME, 3));
        }
    }

    /**
     * This build keeps SMS off (IP messaging only), so a native SMS that Android broadcasts
     * (SMS_RECEIVED; SMS_DELIVER goes to the default SMS app only) is left to the device's SMS app.
     */
    @Test
    public void nativeSmsIsLeftToTheSmsAppInThisBuild() throws Exception {
        Session.signUp(server, ME);
        // Only the privileged SMS receiver is reported as receiving this broadcast.
        assertEquals(List.of(com.tm.mms.TeleMessageClientApp.transaction.PrivilegedSmsReceiver.class.getName()),
                Session.deliverSms(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "hi"));
        // Nothing is stored and no conversation notification is shown for the native SMS.
        assertEquals(0, count(UriDeclarationsMsg.TMSms.CONTENT_URI, "body = ?", "hi"));
        assertNull(conversationNotification());
    }
}
