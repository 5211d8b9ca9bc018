/*
 * Drives the app's real screens under Robolectric against a local server object and checks
 * messaging from end to end. setUp resets process state, starts the server, points the app at it,
 * registers the peer and wraps the server in a ConvSteps helper that performs user actions and
 * waits. Tests act through views, menu items and dialogs, then check the outcome in up to three
 * places: the server's record of deliveries, the app's stored messages counted per content URI,
 * and the rows of the conversation list. Shared helpers open the compose screen, pick contacts
 * through the picker's company tab and hand its result back, have the peer create a group, and
 * find the pending retry job.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.ME;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.PEER;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.await;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.conversations;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.messages;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.press;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.row;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.send;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.texts;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.touch;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import androidx.recyclerview.widget.RecyclerView;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.InviteComposeActivity;
import com.tm.mms.TeleMessageClientApp.ui.NetworkService;
import com.tm.mms.TeleMessageClientApp.ui.ShareComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.settings.QuickTextSettingsActivity;
import com.tm.stub.server.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Conversations and messages across conversations and screens, and the mistakes the compose screen checks.
 */
@RunWith(FreshProcessRunner.class)
@Config(shadows = {MainThreadQueries.class, JobWork.class})
public class ConvListTest {
    // PEER2 is registered only by the tests that need a second user; NOT_A_USER is never
    // registered with the server.
    private static final String PEER2 = "+15551230303", NOT_A_USER = "+15551239999";
    // Box sub-paths of the SMS content URI; user.count queries them to tell whether a text still
    // waits to be sent or was marked failed.
    private static final Uri OUTBOX = Uri.withAppendedPath(UriDeclarationsMsg.TMSms.CONTENT_URI, "outbox"),
            FAILED = Uri.withAppendedPath(UriDeclarationsMsg.TMSms.CONTENT_URI, "failed");
    // Started in setUp and stopped in tearDown; unsentMessageRetried also stops and restarts it
    // partway through.
    private StandInServer server;
    private ConvSteps user;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Runs before the application is fetched and the server is pointed at it, so the rest of
        // setUp works on the state it prepares.
        ConvSteps.newProcess();
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer().start();
        // pointAppAt follows start because the server must be running; unsentMessageRetried
        // repeats both steps in this order after its restart.
        server.pointAppAt(app);
        // Only PEER is registered for every test; tests that need ME or PEER2 as users register
        // them themselves.
        server.registerUser(PEER, "Dana", "Levi");
        user = new ConvSteps(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The new-message screen the list's button opens. */
    private ComposeMessageActivity newMessage(Activity main) throws Exception {
        // Robolectric records a started activity rather than running it, so the intent the button
        // fired is read from the shadow and started through ConvSteps.
        main.findViewById(R.id.floating_action_button).performClick();
        return user.startCompose(ComposeMessageActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** A new message whose recipient is picked from the company contacts reaches that contact; the list shows it. */
    @Test
    public void newMessageToContactPickedFromContacts() throws Exception {
        server.addDirectoryContact("Dana", "Levi", PEER, "dana@example.com");
        Activity main = user.mainScreen();
        ComposeMessageActivity compose = newMessage(main);
        // The click starts the picker intent that pickCompanyContacts then reads from this same
        // activity's shadow.
        compose.findViewById(R.id.compose_add_contacts).performClick();
        pickCompanyContacts(compose, "Dana Levi");
        send(compose, "hello from the picker");
        user.awaitAtPeer(PEER, "hello from the picker");
        user.leave(compose);
        // The list row is awaited only after leave(compose), once the main screen is back in
        // front.
        waitForRow(conversations(main), "hello from the picker");
    }

    /** A group the peer made shows in the list with names; a text sent to it reaches the peer and shows there. */
    @Test
    public void sendToGroup() throws Exception {
        Activity main = user.mainScreen();
        RecyclerView list = conversations(main);
        team(list);
        String shown = texts(row(list, "Team")).toString();
        // The row must name the group's creator and must not show the literal "@@<", so
        // unformatted text in the row fails the check.
        assertTrue(shown, shown.contains("Dana Levi created the group") && !shown.contains("@@<"));
        ComposeMessageActivity compose = user.open(main, "Team");
        send(compose, "hello team");
        user.awaitAtPeer(PEER, "hello team");
        user.leave(compose);
        waitForRow(list, "hello team");
    }

    /** The peer makes the group "Team" with this user; its row comes with the pushes. Returns its id. */
    private long team(RecyclerView list) throws Exception {
        long group = server.createGroup(PEER, "Team", ME);
        // The group reaches the app only through pushes, so pushUntil keeps delivering them until
        // the row appears, failing after 30 seconds.
        user.pushUntil("the group's row", () -> row(list, "Team") != null, 30000);
        return group;
    }

    /** A group selected in the list is left (exit group): the user is out of it at the server and the group's row, no other, says so. */
    @Test
    public void exitGroupFromTheList() throws Exception {
        Activity main = user.mainScreen();
        RecyclerView list = conversations(main);
        long group = team(list);
        // The row is selected first; the exit-group menu item clicked next acts on the selected
        // conversation.
        touch(list, row(list, "Team"), true);
        shadowOf(main).clickMenuItem(R.id.exit_group);
        press(AlertDialog.BUTTON_POSITIVE);
        await("out of the group at the server", () -> {
            // server.group can throw a checked exception; it is rethrown as an AssertionError so
            // the wait fails with the cause attached.
            try {
                // The user counts as out once ME no longer appears anywhere in the group's string
                // form.
                return !server.group(group).toString().contains(ME);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20000);
        String left = app.getString(R.string.you_group_member_left);
        View row = waitForRow(list, left);
        assertTrue("the row saying it: " + texts(row), texts(row).toString().contains("Team"));
        // Exactly one row may carry the left text, so leaving one group must not mark any other
        // conversation.
        assertEquals("rows saying it: " + texts(list), 1, texts(list).stream().filter(s -> s.contains(left)).count());
    }

    /** In the contacts picker the screen opened, picks those showing these names in the company tab; the screen gets them. */
    private static void pickCompanyContacts(Activity from, String... names) throws Exception {
        // Takes the picker intent the caller's click or menu item started; reading it consumes it,
        // so the caller must not have read it first.
        Intent pick = shadowOf(from).getNextStartedActivity();
        Activity picker = Screens.start(pick);
        ((Spinner) picker.findViewById(R.id.contacts_spinner_tabs)).setSelection(1); // the company's contacts
        // Idling the main looper lets the tab change load the company contacts before rows are
        // searched.
        ShadowLooper.idleMainLooper();
        ListView contacts = (ListView) picker.findViewById(R.id.contacts_spinner_list).findViewById(android.R.id.list);
        for (String name : names) {
            View row = waitForRow(contacts, name);
            // performItemClick needs the row's adapter position and item id, both derived from the
            // found view, to select the contact as a tap would.
            int position = contacts.getPositionForView(row);
            contacts.performItemClick(row, position, contacts.getItemIdAtPosition(position));
        }
        // Accepting sets the picker's result; Robolectric does not deliver it, so the next line
        // hands it to the opener with the original request intent.
        shadowOf(picker).clickMenuItem(R.id.contactlist_accept);
        shadowOf(from).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** A new broadcast to two contacts picked from the company's contacts reaches both; the list shows it. */
    @Test
    public void newBroadcastToPickedContacts() throws Exception {
        server.registerUser(PEER2, "Avi", "Cohen");
        server.addDirectoryContact("Dana", "Levi", PEER, "dana@example.com");
        server.addDirectoryContact("Avi", "Cohen", PEER2, "avi@example.com");
        Activity main = user.mainScreen();
        shadowOf(main).clickMenuItem(R.id.conversation_list_new_broadcast_menu);
        pickCompanyContacts(main, "Dana Levi", "Avi Cohen");
        // Once the picker result arrives, the main screen starts the compose screen itself; its
        // intent is read here.
        ComposeMessageActivity compose = user.startCompose(ComposeMessageActivity.class, shadowOf(main).getNextStartedActivity());
        send(compose, "to both of you");
        user.awaitAtPeer(PEER, "to both of you");
        user.awaitAtPeer(PEER2, "to both of you");
        user.leave(compose);
        // The broadcast row shows both recipients' names joined by a comma, in the order the
        // assertion expects.
        waitForRow(conversations(main), "Avi Cohen, Dana Levi");
    }

    /** Searching the list keeps the conversations whose messages hold the text. */
    @Test
    public void searchMessages() throws Exception {
        server.registerUser(PEER2, "Avi", "Cohen");
        Activity main = user.mainScreen();
        user.receive(PEER, "pizza tonight?");
        user.receive(PEER2, "meeting moved");
        RecyclerView list = conversations(main);
        // Waiting for the second text ensures both rows exist before filtering, so one vanishing
        // later is due to the search.
        waitForRow(list, "meeting moved");
        shadowOf(main).clickMenuItem(R.id.conversation_list_search);
        ((EditText) main.findViewById(R.id.edtSearch)).setText("pizza");
        // Both must hold at once: the matching row present and the other row gone, within 20
        // seconds.
        await("only the matching conversation", () -> row(list, "pizza tonight?") != null && row(list, "meeting moved") == null, 20000);
    }

    /** A conversation selected in the list is muted, then deleted. */
    @Test
    public void muteAndDeleteConversation() throws Exception {
        Activity main = user.mainScreen();
        user.receive("spam spam");
        RecyclerView list = conversations(main);
        touch(list, waitForRow(list, "spam spam"), true);
        shadowOf(main).clickMenuItem(R.id.conversation_mute);
        press(AlertDialog.BUTTON_POSITIVE); // eight hours
        // The mute is checked in storage through the peer's thread id, not only in the list view.
        long threadId = Conversation.getConversation(app, PEER, false).getThreadId();
        assertTrue(ThreadsStorage.getInstance(app).getObj(threadId, PEER).isMutedNow());

        // The row is selected again before the delete menu item is clicked.
        touch(list, row(list, "spam spam"), true);
        shadowOf(main).clickMenuItem(R.id.exit_and_delete_group);
        press(AlertDialog.BUTTON_POSITIVE);
        // Deletion must clear both the list row and the stored messages; after that the empty-list
        // view is expected to be visible.
        await("the conversation gone", () -> row(list, "spam spam") == null
                && user.count(UriDeclarationsMsg.TMSms.CONTENT_URI, "spam spam") == 0, 20000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyConversationList).getVisibility());
    }

    /** With a time to live set for the user, a sent message is deleted when it expires. */
    @Test
    public void sentMessageExpires() throws Exception {
        // ME is registered here so the time-to-live setting can be attached to this user at the
        // server.
        server.registerUser(ME, "Me", "Myself");
        server.setAppSetting(ME, "APP_MESSAGE_TTL", "20");
        Activity main = user.mainScreen();
        ComposeMessageActivity compose = newMessage(main);
        ((EditText) compose.findViewById(R.id.compose_recipients_editor)).setText(PEER);
        send(compose, "self-destructing");
        user.awaitAtPeer(PEER, "self-destructing");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A scheduled alarm shows the app set up the expiry before the clock is moved at all.
        await("the expiry alarm", () -> !alarms.getScheduledAlarms().isEmpty(), 20000);
        // Up to five rounds of 16 seconds each, 80 in all; the loop stops early once no stored
        // message holds the text.
        for (int round = 0; round < 5 && user.count(UriDeclarationsMsg.TMSms.CONTENT_URI, "self-destructing") > 0; round++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
            // Alarms are fired from a copy because firing one can add or remove entries in the
            // scheduled list.
            for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
                alarms.fireAlarm(a);
            }
            // The predicate is always true; the call is used only for whatever await does before
            // returning, between rounds.
            await("the TTL work", () -> true, 2000);
        }
        assertEquals(0, user.count(UriDeclarationsMsg.TMSms.CONTENT_URI, "self-destructing"));
    }

    /** An invitation to a non-user is marked failed, not sent; InviteComposeActivity has no caller in this build. */
    @Test
    public void inviteToNonUserIsMarkedFailed() throws Exception {
        Activity main = user.mainScreen();
        InviteComposeActivity invite = user.startCompose(InviteComposeActivity.class, InviteComposeActivity.createIntent(main, 0));
        ((EditText) invite.findViewById(R.id.compose_recipients_editor)).setText(NOT_A_USER);
        send(invite, "join us on the app");
        // Sending the invitation finishes the screen at once, without waiting for the failed mark.
        assertTrue(invite.isFinishing());
        await("the invitation marked failed", () -> user.count(FAILED, "join us on the app") == 1, 20000);
        // The server's SMS log must hold nothing addressed to NOT_A_USER.
        assertTrue(server.smsLog().stream().noneMatch(s -> s.to.equals(NOT_A_USER)));
    }

    /** Text shared from another app opens the compose screen with it; it is sent to the peer and listed. */
    @Test
    public void shareTextIntoTheApp() throws Exception {
        Activity main = user.mainScreen();
        // setPackage limits resolution to this app, so resolveActivity returns the app's own share
        // target.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")
                .setPackage(app.getPackageName());
        android.content.pm.ActivityInfo target = app.getPackageManager().resolveActivity(share, 0).activityInfo;
        // An explicit class name lets startCompose launch exactly the resolved activity.
        share.setClassName(target.packageName, target.name);
        ShareComposeMessageActivity compose = user.startCompose(ShareComposeMessageActivity.class, share);
        assertEquals("look at this", ((EditText) compose.findViewById(R.id.compose_text_editor)).getText().toString());
        ((EditText) compose.findViewById(R.id.compose_recipients_editor)).setText(PEER);
        // Send is clicked directly rather than through send(), because the shared text is already
        // in the editor.
        compose.findViewById(R.id.compose_send).performClick();
        user.awaitAtPeer(PEER, "look at this");
        user.leave(compose);
        waitForRow(conversations(main), "look at this");
    }

    /**
     * A text sent while the phone is offline and the server down waits in the outbox;
     * when both are back, the app's retry job (NetworkService, TMRequestRetrier) sends it.
     */
    @Test
    public void unsentMessageRetried() throws Exception {
        Activity main = user.mainScreen();
        user.receive("are you up?");
        ComposeMessageActivity compose = user.open(main, "are you up?");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the outage.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network and the server stopped next, the send cannot go out and stays in
        // the outbox.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop();
        send(compose, "sorry, was offline");
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Passes once the retry job is pending and exactly one copy of the text sits in the
        // outbox, within 7 seconds.
        Screens.waitUntil("the message waiting in the outbox, with the retry job", // no job runs while offline
                () -> retryJob(jobs) != null && user.count(OUTBOX, "sorry, was offline") == 1, 7000);

        // Restarted and repointed in setUp's order before the network returns, so the retry finds
        // the server running.
        server.start();
        server.pointAppAt(app);
        shadowOf(cm).setActiveNetworkInfo(online);
        user.awaitAtPeer(PEER, "sorry, was offline");
        // The outbox must also empty, so the app recorded the send and not only the server its
        // arrival.
        await("the message sent", () -> user.count(OUTBOX, "sorry, was offline") == 0, 10000);
    }

    // Returns the first pending job whose service is NetworkService, or null when none is pending.
    private static JobInfo retryJob(JobScheduler jobs) {
        return jobs.getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(NetworkService.class.getName())).findFirst().orElse(null);
    }

    /** A quick text added in its settings screen is kept when the screen is left, offered in compose and sent. */
    @Test
    public void quickTextAddedAndUsed() throws Exception {
        String quick = "Parking at gate 3"; // not one of the defaults
        Activity main = user.mainScreen();
        user.receive("status?");
        Activity settings = Screens.start(new Intent(main, QuickTextSettingsActivity.class));
        shadowOf(settings).clickMenuItem(R.id.quicktext_add);
        ShadowLooper.idleMainLooper();
        android.app.Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) add.findViewById(android.R.id.custom)).getChildAt(0)).setText(quick);
        press(AlertDialog.BUTTON_POSITIVE);
        // Leaving with back is the step after which the quick text must be kept.
        settings.onBackPressed();

        ComposeMessageActivity compose = user.open(main, "status?");
        shadowOf(compose).clickMenuItem(R.id.compose_menu_quick_text);
        ListView offered = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getPosition returns -1 when the text is not in the list the compose menu offers.
        int at = ((android.widget.ArrayAdapter) offered.getAdapter()).getPosition(quick);
        assertTrue("the quick text is offered", at >= 0);
        // Picking the item fills compose with the quick text; send is then clicked directly.
        shadowOf(offered).performItemClick(at);
        compose.findViewById(R.id.compose_send).performClick();
        user.awaitAtPeer(PEER, quick);
    }

    /** A blank message is not sent: nothing is stored and the text field keeps what was typed. */
    @Test
    public void blankMessageIsNotSent() throws Exception {
        Activity main = user.mainScreen();
        user.receive("anything new?");
        ComposeMessageActivity compose = user.open(main, "anything new?");
        // Only spaces, which the compose screen must refuse to send.
        send(compose, "   ");
        await("a moment", () -> true, 1000);
        assertEquals("   ", ((EditText) compose.findViewById(R.id.compose_text_editor)).getText().toString());
        // The thread keeps only the one received message; a sent blank would add a second item.
        assertEquals(1, messages(compose).getAdapter().getItemCount());
        assertTrue(server.inboxTexts(PEER).isEmpty());
    }
}
