/*
 * Drives activities under Robolectric as a small back stack. start pushes a screen and settle
 * drops finished ones; both go through move, which applies Android's lifecycle order and then
 * drains the main looper. follow and next read the intents a screen started to open the following
 * one, waitUntil polls a condition while settling, and visibleTexts and screenshot read what a
 * screen shows. The stack is static and is reset whenever the test's application object changes.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: start screens as Android does and read what they show. */
public final class Screens {
    private Screens() {}

    /** The launcher intent that Android's home screen would send. */
    public static Intent launcherIntent() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The screens started, top first, and the app they run in. */
    private static final ArrayDeque<ActivityController<?>> stack = new ArrayDeque<>();
    /**
     * The application the stack belongs to; a different application object means a new test, and
     * move then forgets the old screens.
     */
    private static Object process;

    /** Starts the activity that the intent names and runs it to resumed; the one below stops. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        return move(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Ends the screens that finished; if the top one did, the one below resumes. */
    public static void settle() {
        move(null, null);
    }

    /** As Android: the top screen pauses, the next resumes, then the one left stops and the finished end. */
    private static Activity move(Class<? extends Activity> screen, Intent intent) {
        if (process != RuntimeEnvironment.getApplication()) { // a new test
            stack.clear();
            process = RuntimeEnvironment.getApplication();
        }
        ActivityController<?> top = stack.peek();
        List<ActivityController<?>> ended = new ArrayList<>();
        // removeIf both removes and collects: ended.add returns true, so each finishing screen
        // leaves the stack and lands in ended.
        stack.removeIf(s -> s.get().isFinishing() && ended.add(s));
        // Lifecycle moves happen only when a screen is started or the top one finished; if only
        // lower screens finished, they are just closed.
        if (screen != null || ended.contains(top)) {
            if (top != null) {
                top.pause();
            }
            if (screen != null) {
                stack.push(Robolectric.buildActivity(screen, intent).setup());
            } else if (!stack.isEmpty()) {
                // Example: with stack [B, A] and B finished, B is paused, A restarts and resumes,
                // B is not stopped because it has left the stack, and B is closed below.
                stack.peek().restart().resume();
            }
            // The old top stops only if it is still on the stack, meaning it was covered rather
            // than finished.
            if (stack.contains(top)) {
                top.stop();
            }
        }
        ended.forEach(ActivityController::close);
        // Runs posted main-thread work, such as callbacks from the new screen's start-up, before
        // the caller looks at the result.
        ShadowLooper.idleMainLooper();
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Starts the screen that the given one started, which must be of the expected class. */
    public static Activity next(Activity from, Class<?> expected) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent fails this assertion with null as the actual class name.
        org.junit.Assert.assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return start(intent);
    }

    /** Follows the screens each one starts, from the given one, until one stays; returns it. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Activity current = from;
        // At most eight hand-offs; after that the last screen started is returned without a final
        // settle.
        for (int i = 0; i < 8; i++) {
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                // Intents started from the application context are recorded on the application
                // rather than the activity, so both are checked.
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next == null) {
                settle();
                return current;
            }
            current = start(next);
        }
        return current;
    }

    /** Runs the main looper until the condition holds (background work runs on its own threads). */
    public static void waitUntil(String what, java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // Example: millis 1000 gives a 3-second deadline, checked every 20 ms after a settle.
        long end = System.currentTimeMillis() + 3 * millis; // slow machines: three times the time
        while (true) {
            settle();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the visible TextViews (buttons and fields included), in layout order. */
    public static List<String> visibleTexts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The texts of the visible TextViews in the view, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible view hides its whole subtree, so no child of a GONE or INVISIBLE parent is
        // collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty text falls back to the hint, so an empty field with a hint still appears in
            // the list.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                out.add(s.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the screen into a PNG under target/ (needs Robolectric's native graphics). */
    public static File screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView().getRootView();
        // Both sides are at least 1 pixel, because Bitmap.createBitmap refuses a zero size, which
        // a root that has not been laid out would give.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The path is relative to the test run's working directory, and an existing file of the
        // same name is overwritten.
        File f = new File("target", name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
