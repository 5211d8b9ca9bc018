/*
 * Starts the app through its launcher intent under Robolectric, follows the screens it opens until
 * one stays, and checks that a fresh install ends on the login screen with some visible text. It
 * also prints that text and saves a screenshot so the result can be looked at after the run.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.tm.mms.TeleMessageClientApp.ui.InfoScreenActivity;
import com.tm.mms.TeleMessageClientApp.ui.LoginActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start and the README's start command: the app is created from the manifest, its start-up
 * work runs, the launcher screen opens and a fresh install lands on the login screen.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void freshInstallStartsAtLogin() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TeleMessageApp);
        assertEquals(InfoScreenActivity.class.getName(), Screens.launcherIntent().getComponent().getClassName());

        // follow passes through screens that hand off at once, such as the launcher screen, and
        // settles the stack before returning the last one.
        Activity screen = Screens.follow(Screens.start(Screens.launcherIntent()));

        assertEquals(LoginActivity.class, screen.getClass());
        List<String> texts = Screens.visibleTexts(screen);
        System.out.println("Screen " + screen.getClass().getSimpleName() + " shows: " + texts);
        System.out.println("Screenshot: " + Screens.screenshot(screen, "start-screen").getAbsolutePath());
        // The list of texts serves as the failure message, so a failing run shows what the screen
        // held.
        assertTrue(texts.toString(), !texts.isEmpty());
    }
}
