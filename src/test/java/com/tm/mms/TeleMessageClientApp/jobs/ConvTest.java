package com.tm.mms.TeleMessageClientApp.jobs;

import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.PEER;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.await;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.conversations;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.messages;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.onMessage;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.press;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.send;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.texts;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.type;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.MessageStatusDetailsActivity;
import com.tm.mms.TeleMessageClientApp.ui.ViewStaredMessageActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.stub.server.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Conversations and messages, in one conversation. */
@RunWith(FreshProcessRunner.class)
@Config(shadows = {MainThreadQueries.class, JobWork.class})
public class ConvTest {
    // A new server per test, stopped in tearDown.
    private StandInServer server;
    private ConvSteps user;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Must run before any screen starts, so the conversation list does not see a retry left by
        // an earlier test.
        ConvSteps.newProcess();
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer().start();
        server.pointAppAt(app);
        // The peer gets a name as well as a number, so rows may show either.
        server.registerUser(PEER, "Dana", "Levi");
        user = new ConvSteps(server);
    }

    @After
    public void tearDown() {
        // Stops the server even when the test failed.
        server.stop();
    }

    /** The local copy of a sent text is in the sent box (only sent messages can be deleted for everyone), and the screen has reloaded it. */
    private void awaitSent(String text) throws Exception {
        // Waits for the stored type to become the sent type; the later status lookups are matched
        // against this sent copy.
        await("'" + text + "' in the sent box", () -> smsColumnIs(text, "type", android.provider.Telephony.Sms.MESSAGE_TYPE_SENT), 20000);
        // Then 1.5 s of real time passes under await, which keeps pumping jobs and the looper, so
        // reloads caused by the status change finish before a long press; the 5 s limit is never
        // the one reached.
        long settled = System.currentTimeMillis() + 1500;
        await("the screen to settle", () -> System.currentTimeMillis() > settled, 5000);
    }

    private boolean smsColumnIs(String body, String column, int value) {
        try (Cursor c = app.getContentResolver().query(UriDeclarationsMsg.TMSms.CONTENT_URI, new String[] {column},
                "body = ?", new String[] {body}, null)) {
            // Reads only the first row with that body; no row gives false.
            return c.moveToFirst() && c.getInt(0) == value;
        }
    }

    /** The list is empty after sign-up; a received text adds its row with an unread badge. */
    @Test
    public void conversationListShowsRowsAndUnreadBadge() throws Exception {
        Activity main = user.mainScreen();
        // Right after sign-up, the empty-list view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyConversationList).getVisibility());

        user.receive("are you there?");
        View row = waitForRow(conversations(main), "are you there?");
        // The first received text hides the empty view and adds a row.
        assertEquals(View.GONE, main.findViewById(R.id.emptyConversationList).getVisibility());
        TextView badge = row.findViewById(R.id.unread_counter);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // One unread text gives a badge of "1".
        assertEquals("1", badge.getText().toString());
        // Either the number or the registered name is accepted; the failure message lists the
        // row's texts.
        assertTrue(texts(row).toString(), texts(row).contains(PEER) || texts(row).contains("Dana Levi"));
    }

    /** Tapping a row opens the conversation; a text sent there reaches the peer. */
    @Test
    public void openConversationAndSendText() throws Exception {
        Activity main = user.mainScreen();
        user.receive("lunch?");
        ComposeMessageActivity compose = user.open(main, "lunch?");
        // The received text must also appear in the opened conversation before sending.
        waitForRow(messages(compose), "lunch?");

        send(compose, "yes, at noon");
        user.awaitAtPeer(PEER, "yes, at noon");
        waitForRow(messages(compose), "yes, at noon");
        // A successful send clears the editor.
        assertEquals("", ((EditText) compose.findViewById(R.id.compose_text_editor)).getText().toString());
    }

    /**
     * A selected message is copied to the clipboard, answered as a reply to it, and
     * forwarded from a new compose screen.
     */
    @Test
    public void copyReplyAndForwardMessage() throws Exception {
        Activity main = user.mainScreen();
        long serverId = user.receive("door code 4411");
        ComposeMessageActivity compose = user.open(main, "door code 4411");
        onMessage(compose, "door code 4411", R.id.compose_menu_copy);
        // The first copy shows a notice that must be dismissed before the clipboard is read.
        press(AlertDialog.BUTTON_POSITIVE); // the one-time copy notice
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("door code 4411", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        onMessage(compose, "door code 4411", R.id.compose_menu_reply);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.compose_reply_preview).getVisibility());
        send(compose, "thanks");
        user.awaitAtPeer(PEER, "thanks");
        // The reply is linked to the quoted message: its originalMsgId at the server equals the id
        // that receive returned.
        assertEquals(serverId, server.pendingMessages(PEER).stream().filter(m -> "thanks".equals(m.optString("text")))
                .findFirst().get().getLong("originalMsgId"));

        onMessage(compose, "door code 4411", R.id.compose_menu_forward);
        Intent forward = shadowOf(compose).getNextStartedActivity(); // ForwardMessageActivity, an alias of compose
        CommonUtils.setCopyFlag(app, true); // copy turned off by the server: copied text is wiped when the app leaves the screen
        // The forward intent is retargeted to ComposeMessageActivity, so Screens.start builds the
        // compose screen itself.
        ComposeMessageActivity fwd = user.startCompose(ComposeMessageActivity.class, forward.setClass(app, ComposeMessageActivity.class));
        assertEquals("door code 4411", clipboard.getPrimaryClip().getItemAt(0).getText().toString()); // first compose stopped, app on screen
        String body = ((EditText) fwd.findViewById(R.id.compose_text_editor)).getText().toString();
        // The forwarded text is prefilled, possibly with more around it, hence contains.
        assertTrue(body, body.contains("door code 4411"));
        ((EditText) fwd.findViewById(R.id.compose_recipients_editor)).setText(PEER);
        fwd.findViewById(R.id.compose_send).performClick();
        // Matched by substring because the forwarded body may carry more than the original text.
        await("the forward at the peer", () -> server.inboxTexts(PEER).stream().anyMatch(t -> t.contains("door code 4411")), 20000);
    }

    /** A starred message is listed by the starred-messages screen. */
    @Test
    public void starMessageAndViewStarred() throws Exception {
        Activity main = user.mainScreen();
        user.receive("keep this one");
        ComposeMessageActivity compose = user.open(main, "keep this one");
        onMessage(compose, "keep this one", R.id.compose_menu_star);
        // Starring is checked in storage, as locked = 1 on the message row, before the screen is
        // left.
        await("the message starred", () -> smsColumnIs("keep this one", "locked", 1), 10000);

        // The compose screen is left first, so the menu click lands on the main screen; follow
        // then picks up the screen the click started.
        user.leave(compose);
        shadowOf(main).clickMenuItem(R.id.conversation_menu_view_star_message);
        Activity starred = Screens.follow(main);
        assertTrue(starred instanceof ViewStaredMessageActivity);
        await("the starred message listed", () -> Screens.visibleTexts(starred).contains("keep this one"), 10000);
    }

    /** Rule: an own message more than an hour old can only be deleted on this device. */
    @Test
    public void deleteForEveryoneOnlyWithinAnHour() throws Exception {
        Activity main = user.mainScreen();
        user.receive("hi");
        ComposeMessageActivity compose = user.open(main, "hi");
        send(compose, "old news");
        user.awaitAtPeer(PEER, "old news");
        awaitSent("old news");
        // Moves the system clock 61 minutes on, one minute past the limit, while real time does
        // not move.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(61));
        // The settle wait runs the work that came due in the jump, such as reloads, before the
        // long press.
        long settled = System.currentTimeMillis() + 1500; // what was due meanwhile runs first
        await("the screen to settle", () -> System.currentTimeMillis() > settled, 5000);
        // The confirmation dialog that the delete item opens is read below as the latest dialog.
        onMessage(compose, "old news", R.id.compose_menu_delete);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, confirm.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility()); // no "delete for everyone"
        press(AlertDialog.BUTTON_POSITIVE);
        await("the message deleted here", () -> user.count(UriDeclarationsMsg.TMSms.CONTENT_URI, "old news") == 0, 10000);
        // No delete request text ever reached the peer.
        assertTrue(server.inboxTexts(PEER).stream().noneMatch(t -> t.contains("requested to delete message")));
    }

    /**
     * An own message under an hour old is deleted for everyone: the peer is sent the
     * delete request and the local copy says it was deleted.
     */
    @Test
    public void deleteForEveryone() throws Exception {
        Activity main = user.mainScreen();
        user.receive("hi");
        ComposeMessageActivity compose = user.open(main, "hi");
        send(compose, "sent by mistake");
        user.awaitAtPeer(PEER, "sent by mistake");
        awaitSent("sent by mistake");
        // The message is under an hour old here, so the dialog offers the neutral
        // delete-for-everyone button.
        onMessage(compose, "sent by mistake", R.id.compose_menu_delete);
        press(AlertDialog.BUTTON_NEUTRAL); // delete for everyone
        press(AlertDialog.BUTTON_POSITIVE); // the one-time notice
        // The request travels to the peer as an ordinary text that starts with "User " and
        // contains the request words.
        await("the delete request at the peer", () -> server.inboxTexts(PEER).stream()
                .anyMatch(t -> t.startsWith("User ") && t.contains("requested to delete message")), 20000);
        String deleted = app.getString(R.string.you_delete_this_msg);
        // The local copy is rewritten, not removed: exactly one row holds the app's own "you
        // deleted" string, and none keeps the old body.
        await("the local copy rewritten", () -> user.count(UriDeclarationsMsg.TMSms.CONTENT_URI, deleted) == 1
                && user.count(UriDeclarationsMsg.TMSms.CONTENT_URI, "sent by mistake") == 0, 20000);
        // the peer deletes its own text for everyone: the received copy says it was deleted
        long oops = user.receive("oops");
        // The peer's own request is sent by hand in that same text form and carries the server id
        // of the received text.
        server.sendText(PEER, 0, "User Dana requested to delete message " + oops, ConvSteps.ME);
        String gone = app.getString(R.string.message_was_deleted);
        // The request only arrives through a push, so pushes repeat until the inbox copy is
        // rewritten and no row keeps "oops".
        user.pushUntil("the received copy rewritten", () -> user.count(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI, gone) == 1
                && user.count(UriDeclarationsMsg.TMSms.CONTENT_URI, "oops") == 0, 20000);
    }

    /** The peer receives and reads a sent text; the status details screen lists the peer as read. */
    @Test
    public void deliveryAndReadStatus() throws Exception {
        Activity main = user.mainScreen();
        user.receive("ping");
        ComposeMessageActivity compose = user.open(main, "ping");
        send(compose, "pong");
        user.awaitAtPeer(PEER, "pong");
        awaitSent("pong"); // statuses are matched to the sent copy
        // The server's last message for the peer is the "pong" just sent; the peer confirms its
        // inbox and then reads that message.
        long serverId = server.lastMessageId(PEER);
        server.confirmInbox(PEER);
        server.markRead(PEER, serverId);
        // The status change reaches the app only through a push, so pushes repeat until the sent
        // copy's status column holds 3.
        user.pushUntil("the read status stored", () -> smsColumnIs("pong", "tm_ip_msg_status", 3), 20000);

        onMessage(compose, "pong", R.id.compose_menu_details);
        Activity details = Screens.follow(compose);
        assertTrue(details instanceof MessageStatusDetailsActivity);
        // The details screen's list is the first child of the content view.
        ListView rows = (ListView) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        await("the peer under the \"Read\" title", () -> { // the status rows may follow the message's status
            // Item 1 is read as the row under the "Read" title, and its device_value must be the
            // peer's number; waiting lets the rows be rebuilt as the status changes.
            Cursor readSection = (Cursor) rows.getAdapter().getItem(1);
            return PEER.equals(readSection.getString(readSection.getColumnIndex("device_value")));
        }, 10000);
    }

    /** Text left in a conversation, after a forward from it, is kept as its draft and comes back when it is opened again. */
    @Test
    public void draftKeptAndRestored() throws Exception {
        Activity main = user.mainScreen();
        user.receive("meeting at 3?");
        ComposeMessageActivity compose = user.open(main, "meeting at 3?");
        onMessage(compose, "meeting at 3?", R.id.compose_menu_forward);
        // The recorded forward intent is started as the compose screen, which startCompose
        // retargets.
        ComposeMessageActivity fwd = user.startCompose(ComposeMessageActivity.class, shadowOf(compose).getNextStartedActivity());
        // Backing out of the unsent forward asks through a dialog; its positive button is pressed
        // and the screens settle, so the first compose screen is in front again.
        fwd.onBackPressed(); // the forward is not sent
        press(AlertDialog.BUTTON_POSITIVE);
        Screens.settle();
        // The draft is typed into the original conversation only after the forward screen has
        // gone.
        type(compose, "I will be a bit la");
        user.leave(compose);
        // Drafts are read through the draft path of the messages URI, and exactly one must hold
        // the typed text.
        await("the draft stored", () -> user.count(UriDeclarationsMsg.TMSms.CONTENT_URI.buildUpon().appendPath("draft").build(),
                "I will be a bit la") == 1, 10000);

        ComposeMessageActivity again = user.open(main, "meeting at 3?");
        // Reopening the same conversation puts the draft back into the editor.
        assertEquals("I will be a bit la", ((EditText) again.findViewById(R.id.compose_text_editor)).getText().toString());
    }
}
