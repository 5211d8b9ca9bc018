/*
 * Brings the app's static state back to what a new process has, between Robolectric tests. reset
 * runs first: it drops the default EventBus, and for every app class Robolectric's loader has
 * already loaded it clears each initialized static field holding an instance of that class. It
 * also restores the listed flags, empties the screen lists, and nulls WorkManager's, the start-up
 * initializer's and JobIntentService's per-process statics. Singletons made by a static
 * initializer are kept aside in later and replaced in afterStart once the new Application has
 * started, unless that start already replaced them.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;
import org.greenrobot.eventbus.EventBus;

/**
 * Robolectric reuses one class loader for all tests of a run, so the app's static state (its
 * singletons, which keep the previous test's context, open databases and caches, the EventBus
 * with the previous test's subscribers, once-per-process flags) would carry over from earlier
 * tests, where on Android each start is a new process. {@link #reset()} puts it back to what a
 * new process has; {@link #reset()} runs before the Application is created and {@link #afterStart()}
 * after it, which {@link FreshProcessRunner} does for every test.
 */
public final class NewProcess {
    private NewProcess() {}

    /**
     * field() prepends this package prefix to the short class names, and loadedAppClasses turns it
     * into the folder it searches for class files.
     */
    private static final String APP = "com.tm.mms.TeleMessageClientApp.";

    /** Static flags and times that are not singletons, with their values in a new process. */
    private static final Object[][] FLAGS = {
            {"ui.activityBase.ActivityHelperBase", "TTL_ONCE", false},
            {"ui.activityBase.ActivityHelperBase", "isPinLockShown", false},
            {"ui.activityBase.ActivityHelperBase", "_savedTime", true},
            {"ui.activityBase.ActivityHelperBase", "getServerSettings", false},
            {"ui.activityBase.ActivityHelperBase", "isAppOnForeground", false},
            {"ui.activityBase.ActivityHelperBase", "_lastRestartCheck", 0L},
            {"ui.activityBase.ActivityHelperBase", "_lastUserUpdateCheck", 0L},
            {"ui.activityBase.ActivityHelperBase", "_lastTime", 0L},
            {"contacts.MergeContactManager", "inWork", false},
            {"contacts.SyncAccountsServiceBase", "mAccountSyncInJob", false},
    };

    /** Singletons with a no-argument constructor, replaced once the new Application exists. */
    private static final List<Object[]> later = new ArrayList<>();

    /**
     * Before the Application is created: every loaded app class's singleton (a static, non-final
     * field of the class's own type) is dropped (a database helper closed, an EventBus subscriber
     * unregistered, the EventBus itself replaced). Those created on first use or by the app's start
     * are set to null; those created with the class (its static initializer), which may read the
     * app's context, are replaced by {@link #afterStart()} once the new Application exists.
     */
    public static void reset() throws Exception {
        ClassLoader loader = NewProcess.class.getClassLoader();
        // The default bus is taken out before the loop so that singletons registered on it can
        // still be unregistered from it, while EventBus.getDefault() builds a new one.
        Field eventBus = EventBus.class.getDeclaredField("defaultInstance");
        eventBus.setAccessible(true);
        EventBus oldBus = (EventBus) eventBus.get(null);
        eventBus.set(null, null);
        // Entries left by an earlier reset whose afterStart did not run are dropped.
        later.clear();
        for (Class<?> c : loadedAppClasses(loader)) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Only static, non-final fields whose declared type is exactly the class itself
                // count; a class not yet initialized is skipped, because reading its field would
                // run its static initializer now.
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getType() != c || !initialized(c)) {
                    continue;
                }
                f.setAccessible(true);
                Object old = f.get(null);
                if (old == null) {
                    continue;
                }
                // Unregistered from the old bus, so that bus keeps no subscriber from the last
                // test.
                if (oldBus != null && oldBus.isRegistered(old)) {
                    oldBus.unregister(old);
                }
                // close is attempted on every singleton, whatever then happens to its field.
                close(old);
                // A singleton built by the static initializer is kept, because that initializer
                // will not run again in this loader; it is replaced after the start, which needs a
                // no-argument constructor. Every other singleton is set to null and gets recreated
                // on first use.
                if (createdWithClass(loader, c, f.getName()) && noArgs(c) != null) {
                    later.add(new Object[] {f, old});
                } else {
                    f.set(null, null);
                }
            }
        }
        // field() returns null for a missing class or field, and that flag is then skipped.
        for (Object[] flag : FLAGS) {
            Field f = field((String) flag[0], (String) flag[1]);
            if (f != null) {
                f.set(null, flag[2]);
            }
        }
        // Each of these static collections is emptied in place and not replaced.
        for (Field list : new Field[] {field("ui.activityBase.ActivityHelperBase", "createdActivities"),
                field("TeleMessageAppBase", "activitiesList"), field("TeleMessageAppBase", "activities")}) {
            ((Collection<?>) list.get(null)).clear(); // the screens a process has started
        }
        // WorkManager is made once per process, by the start-up provider's initializers: the next
        // start makes new ones
        Object[][] perProcess = {{androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance"},
                {androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance"}, {androidx.startup.AppInitializer.class, "sInstance"}};
        // With these set to null, the new Application's start builds a fresh WorkManager bound to
        // the new context.
        for (Object[] p : perProcess) {
            Field f = ((Class<?>) p[0]).getDeclaredField((String) p[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // JobIntentService keeps, per service, the JobScheduler of the first context that enqueued work
        Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The map is cleared while holding its own monitor.
        enqueuers.setAccessible(true);
        synchronized (enqueuers.get(null)) {
            ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        }
    }

    /** After the new Application's start: the remaining old singletons get new instances. */
    public static void afterStart() throws Exception {
        // Each entry holds the field and the instance it held during reset.
        for (Object[] entry : later) {
            Field f = (Field) entry[0];
            Object old = f.get(null);
            // A field that no longer holds the old instance was set by the app's start, and that
            // value is kept.
            if (old != entry[1]) {
                continue; // the app's start made a new one already
            }
            if (EventBus.getDefault().isRegistered(old)) {
                EventBus.getDefault().unregister(old);
            }
            // noArgs cannot return null here, since reset keeps an entry only when its class had a
            // no-argument constructor.
            f.set(null, noArgs(f.getDeclaringClass()).newInstance());
        }
        // Cleared so that the next reset starts from an empty list.
        later.clear();
    }

    /** True when the class's static initializer stores a new object into the field (not null). */
    private static boolean createdWithClass(ClassLoader loader, Class<?> c, String field) {
        // Reads the class's bytecode through the loader and looks in <clinit> for a PUTSTATIC to a
        // field of that name whose previous instruction is not ACONST_NULL. For example, static
        // Foo INSTANCE = new Foo() ends with INVOKESPECIAL and then PUTSTATIC, giving true, while
        // = null gives ACONST_NULL and then PUTSTATIC, giving false.
        try (java.io.InputStream in = loader.getResourceAsStream(c.getName().replace('.', '/') + ".class")) {
            if (in == null) {
                return false;
            }
            org.objectweb.asm.tree.ClassNode node = new org.objectweb.asm.tree.ClassNode();
            new org.objectweb.asm.ClassReader(in).accept(node, 0);
            for (org.objectweb.asm.tree.MethodNode m : node.methods) {
                if (!"<clinit>".equals(m.name)) {
                    continue;
                }
                for (org.objectweb.asm.tree.AbstractInsnNode insn : m.instructions) {
                    if (insn.getOpcode() == org.objectweb.asm.Opcodes.PUTSTATIC
                            && field.equals(((org.objectweb.asm.tree.FieldInsnNode) insn).name)
                            && insn.getPrevious() != null
                            && insn.getPrevious().getOpcode() != org.objectweb.asm.Opcodes.ACONST_NULL) {
                        return true;
                    }
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            // Bytecode that cannot be read counts as not created with the class, so reset sets the
            // field to null.
            return false;
        }
        return false;
    }

    private static Constructor<?> noArgs(Class<?> c) {
        try {
            // getDeclaredConstructor also finds private constructors, which setAccessible then
            // opens.
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** False for a class loaded but not yet initialized (reading its fields would initialize it now). */
    private static boolean initialized(Class<?> c) {
        try {
            // Asks sun.misc.Unsafe whether the class still needs initializing, without triggering
            // it; when that cannot be reached, the class is treated as initialized.
            Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            return !(Boolean) unsafe.getClass().getMethod("shouldBeInitialized", Class.class).invoke(unsafe, c);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return true;
        }
    }

    /**
     * Closeable objects and SQLiteOpenHelper are closed directly; any other object is closed
     * through a public no-argument close only when its class name contains Database.
     */
    private static void close(Object o) {
        try {
            if (o instanceof Closeable) {
                ((Closeable) o).close();
            } else if (o instanceof android.database.sqlite.SQLiteOpenHelper) {
                ((android.database.sqlite.SQLiteOpenHelper) o).close();
            } else {
                Method close = o.getClass().getMethod("close");
                if (close.getParameterCount() == 0 && o.getClass().getName().contains("Database")) {
                    close.invoke(o);
                }
            }
        } catch (Exception | LinkageError e) {
            // a helper that cannot close is dropped all the same
        }
    }

    /** The app's classes this class loader has loaded so far (Robolectric's loader tells which). */
    private static List<Class<?>> loadedAppClasses(ClassLoader loader) throws Exception {
        List<Class<?>> out = new ArrayList<>();
        Method isLoaded;
        try {
            // Without Robolectric's isClassLoaded there is no way to tell which classes are
            // loaded, and the empty list means no singleton is reset.
            isLoaded = loader.getClass().getMethod("isClassLoaded", String.class);
        } catch (NoSuchMethodException e) {
            return out;
        }
        String dir = APP.replace('.', '/');
        // TeleMessageApp.class locates the app's compiled classes; a location that is not a plain
        // file, such as a jar, gives an empty list.
        java.net.URL app = loader.getResource(dir + "TeleMessageApp.class");
        if (app == null || !"file".equals(app.getProtocol())) {
            return out;
        }
        Path pkg = Paths.get(app.toURI()).getParent();
        Path top = pkg;
        // dir has four parts, com, tm, mms and TeleMessageClientApp, because split drops the
        // trailing empty string, so the root is four levels above the package folder; for
        // /build/classes/com/tm/mms/TeleMessageClientApp this gives /build/classes.
        for (int i = 0; i < dir.split("/").length; i++) {
            top = top.getParent();
        }
        Path root = top;
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(pkg)) {
            files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                String rel = root.relativize(p).toString();
                // Strips .class and turns path separators into dots; nested classes keep their $
                // and load under that name.
                names.add(rel.substring(0, rel.length() - ".class".length()).replace(java.io.File.separatorChar, '.'));
            });
        }
        for (String name : names) {
            // Only classes already loaded are returned, and Class.forName with false loads them
            // without initializing them.
            if ((Boolean) isLoaded.invoke(loader, name)) {
                try {
                    out.add(Class.forName(name, false, loader));
                } catch (ClassNotFoundException | LinkageError e) {
                    // not loadable: nothing to reset
                }
            }
        }
        return out;
    }

    /**
     * Returns the accessible static field of the named app class, or null when the class or field
     * is missing or the field is not static.
     */
    private static Field field(String cls, String name) {
        try {
            Field f = Class.forName(APP + cls).getDeclaredField(name);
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
