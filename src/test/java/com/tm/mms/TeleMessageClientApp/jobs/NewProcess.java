package com.tm.mms.TeleMessageClientApp.jobs;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import org.greenrobot.eventbus.EventBus;

/**
 * Robolectric reuses one class loader for every test of a run, so the app's static state (its
 * singletons and once-per-process flags) would carry over from earlier tests, where on Android
 * each start is a new process. This puts the process-wide state the start-up jobs rest on back to
 * what a new process has. Call it first in {@code @Before}.
 */
public final class NewProcess {
    private NewProcess() {}

    private static final String P = "com.tm.mms.TeleMessageClientApp.";

    /** Lazily created singletons: a new process has none yet. */
    private static final String[][] SINGLETONS = {
            {"server.comunication.TaskHandlerManager", "_instance"},
            {"server.network.TokenRefreshManager", "_instance"},
            {"server.comunication.CommunicateWithServerHandleManager", "instance"},
            {"server.network.TMNetworkManager", "_instance"},
            {"server.settings.ServerSettings", "instance"},
            {"utils.CommonUtils", "sInstance"},
            {"ui.pinlock.BackgroundTimeManager", "sInstance"},
            {"ui.pinlock.IdleTimeManager", "sInstance"},
            {"messagingstate.DefaultMessagingManager", "sInstance"},
    };

    public static void reset() throws Exception {
        for (String[] s : SINGLETONS) {
            Field f = field(s[0], s[1]);
            if (f != null) {
                Object old = f.get(null);
                if (old != null && EventBus.getDefault().isRegistered(old)) {
                    EventBus.getDefault().unregister(old);
                }
                f.set(null, null);
            }
        }
        Field dialogs = field("utils.TMDialogManager", "_instace");
        if (dialogs != null) {
            Constructor<?> k = dialogs.getType().getDeclaredConstructor();
            k.setAccessible(true);
            dialogs.set(null, k.newInstance());
        }
        set("ui.activityBase.ActivityHelperBase", "TTL_ONCE", false);
        set("ui.activityBase.ActivityHelperBase", "isPinLockShown", false);
        set("ui.activityBase.ActivityHelperBase", "_savedTime", true);
        set("ui.activityBase.ActivityHelperBase", "getServerSettings", false);
        set("ui.activityBase.ActivityHelperBase", "_lastRestartCheck", 0L);
        set("ui.activityBase.ActivityHelperBase", "_lastUserUpdateCheck", 0L);
        set("ui.activityBase.ActivityHelperBase", "_lastTime", 0L);
        Field created = field("ui.activityBase.ActivityHelperBase", "createdActivities");
        if (created != null) {
            ((Collection<?>) created.get(null)).clear();
        }
    }

    private static void set(String cls, String name, Object value) throws Exception {
        Field f = field(cls, name);
        if (f != null) {
            f.set(null, value);
        }
    }

    private static Field field(String cls, String name) {
        try {
            Field f = Class.forName(P + cls).getDeclaredField(name);
            if (!Modifier.isStatic(f.getModifiers())) {
                return null;
            }
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
