package com.tm.mms.TeleMessageClientApp.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.IChatItemClick;
import com.tm.stub.server.Push;
import com.tm.stub.server.StandInServer;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What a user does on the conversation screens, for ConvTest and ConvListTest. */
final class ConvSteps {
    /**
     * ME is the number that signs up and receives pushes; PEER is the other party that the
     * one-argument receive uses.
     */
    static final String ME = "+15551230301", PEER = "+15551230302";

    /**
     * The server that receive, push and awaitAtPeer talk to; the test starts and stops it.
     */
    final StandInServer server;
    final Context app;

    ConvSteps(StandInServer server) {
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
    }

    /** A new process has no conversation-list retry pending (a static flag the process reset leaves). */
    static void newProcess() throws Exception {
        // The field is private and static, so it is set by reflection with a null target; if it is
        // renamed, getDeclaredField throws NoSuchFieldException and every test fails at setup.
        java.lang.reflect.Field retry = com.tm.mms.TeleMessageClientApp.ui.ConversationListActivityBase.class
                .getDeclaredField("startHandler");
        retry.setAccessible(true);
        retry.set(null, false);
    }

    /**
     * Waits for the condition while the app works: its due jobs and queued work run (needs
     * {@code @Config(shadows = JobWork.class)}), and the main thread's clock
     * keeps up with real time, so delayed work (list requeries, reloads) runs as on a device.
     */
    static void await(String what, BooleanSupplier condition, long millis) throws Exception {
        // end is the deadline; last is when the looper clock was last advanced, so each pass moves
        // it by exactly the real time since then.
        long end = System.currentTimeMillis() + millis, last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // Moves the looper clock by the elapsed real time, at least 1 ms: a 20 ms sleep plus 5
            // ms of work moves it 25 ms, so delayed posts come due at wall-clock pace.
            ShadowLooper.idleMainLooper(Math.max(1, now - last), TimeUnit.MILLISECONDS);
            last = now;
            // Screens settle first, then system jobs and job work run; the idle after them runs
            // what they posted to the main thread before the condition is read.
            Screens.settle();
            SystemJobs.step();
            JobWork.run();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is always checked once more before the deadline test, so a millis of 0
            // still gives one pass and an already true condition never times out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The short sleep lets other threads make progress between passes.
            Thread.sleep(20);
        }
    }

    /** Signs up and goes on from the congratulation screen to the main screen. */
    Activity mainScreen() throws Exception {
        Session.signUp(server, ME);
        return SettingsTest.mainScreen();
    }

    void push() {
        // Each push builds and creates a new listener service instead of reusing one.
        Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
    }

    /**
     * Pushes until the condition holds: a push that comes while a sync is under way can be folded
     * into it, as the server pushes again for what is still waiting.
     */
    void pushUntil(String what, BooleanSupplier condition, long millis) throws Exception {
        // The push sits inside the condition, so it repeats on every pass until the condition
        // holds or millis runs out.
        await(what, () -> {
            push();
            return condition.getAsBoolean();
        }, millis);
    }

    /** A peer sends a text; the push reaches the app, which fetches and stores it; returns its server id. */
    long receive(String from, String text) throws Exception {
        // The server gives the message its id before the app has seen anything.
        long id = server.sendText(from, 0, text, ME);
        // Exactly one inbox row must hold the body, so bodies must be unique within a test; a
        // second copy makes the count 2, and the wait fails after 30 s.
        pushUntil("'" + text + "' stored", () -> count(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI, text) == 1, 30000);
        return id;
    }

    /** The peer's text; returns its server id. */
    long receive(String text) throws Exception {
        return receive(PEER, text);
    }

    int count(Uri uri, String body) {
        // The body is matched exactly through a bound argument; a null cursor counts as 0.
        try (Cursor c = app.getContentResolver().query(uri, new String[] {"_id"}, "body = ?", new String[] {body}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** The row (direct child of the list) that shows text, or null (also when the list is not shown). */
    static View row(ViewGroup list, String text) {
        // Checking isShown first stops the rows of a hidden list from matching.
        if (!list.isShown()) {
            return null;
        }
        // Only attached children are searched, so a row scrolled out is not found; matching is by
        // substring, so "hi" also matches a row showing "this".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).stream().anyMatch(s -> s.contains(text))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static List<String> texts(View v) {
        return Screens.texts(v);
    }

    /** A finger on the row: a tap, or a press held past the long-press time. */
    static void touch(RecyclerView list, View row, boolean hold) {
        // Aims at the row's centre in the list's coordinates, which are what dispatchTouchEvent on
        // the list expects.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 1000 ms hold lets the long press fire, while 80 ms stays a tap; the up event's time is
        // read after idling because idling advances the uptime clock.
        ShadowLooper.idleMainLooper(hold ? 1000 : 80, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The trailing 400 ms runs the click handlers and anything else posted after the finger
        // lifts.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    static RecyclerView conversations(Activity main) {
        return main.findViewById(R.id.ConversationListView);
    }

    static RecyclerView messages(Activity compose) {
        return compose.findViewById(R.id.compose_message_list);
    }

    /** Waits until the list shows a row with text, and returns it. */
    static View waitForRow(ViewGroup list, String text) throws Exception {
        try {
            await("a row showing '" + text + "'", () -> row(list, text) != null, 20000);
        } catch (AssertionError e) {
            // The error is rethrown with every text of the list, to show what was there instead.
            throw new AssertionError(e.getMessage() + "; the list shows " + texts(list));
        }
        // The row is looked up again after the wait, so a list that changed in between can still
        // give null.
        return row(list, text);
    }

    /** Starts the screen, with the intent, as Android does. */
    <T extends ComposeMessageActivity> T startCompose(Class<T> screen, Intent intent) throws Exception {
        // setClass retargets the intent, so an intent built for an alias starts the requested
        // class.
        return screen.cast(Screens.start(intent.setClass(app, screen)));
    }

    /** Opens the conversation the list shows with text. */
    ComposeMessageActivity open(Activity main, String text) throws Exception {
        RecyclerView list = conversations(main);
        touch(list, waitForRow(list, text), false);
        // The tap only records the intent; the test checks its target and then starts the screen
        // by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), intent.getComponent().getClassName());
        return startCompose(ComposeMessageActivity.class, intent);
    }

    /** Leaves the compose screen (back), as Android ends it. */
    void leave(ComposeMessageActivity compose) {
        compose.onBackPressed();
        // Settling after back lets the closing screen run its lifecycle before the caller goes on.
        Screens.settle();
    }

    static void type(Activity compose, String text) {
        ((EditText) compose.findViewById(R.id.compose_text_editor)).setText(text);
    }

    static void send(Activity compose, String text) {
        type(compose, text);
        compose.findViewById(R.id.compose_send).performClick();
        // Runs what the send click posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the message showing text and picks the menu item. */
    static void onMessage(Activity compose, String text, int menuItem) throws Exception {
        select(compose, text);
        shadowOf(compose).clickMenuItem(menuItem);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the message showing text until it is selected. */
    static void select(Activity compose, String text) throws Exception {
        RecyclerView list = messages(compose);
        // the list reloading (a status that changed) during the press cancels it, as on a device: press again
        IChatItemClick messages = (IChatItemClick) list.getAdapter();
        // The selection count before the first press is the baseline; a changed count means the
        // long press took.
        int selected = messages.getSelectedItems().size();
        // Tries at most five presses and stops at the first change; if none takes, the method
        // returns without failing.
        for (int tries = 0; tries < 5 && messages.getSelectedItems().size() == selected; tries++) {
            touch(list, waitForRow(list, text), true);
        }
    }

    /** Presses a button of the dialog in front. */
    static void press(int which) {
        // The front dialog may be an AndroidX or a platform AlertDialog, which share no type, so
        // each is cast separately; any other dialog throws ClassCastException.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    void awaitAtPeer(String peer, String text) throws Exception {
        // contains on the inbox list needs an entry equal to the text, not one that only includes
        // it.
        await("'" + text + "' at " + peer, () -> server.inboxTexts(peer).contains(text), 20000);
    }
}
