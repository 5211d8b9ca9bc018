package com.tm.mms.TeleMessageClientApp.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does for the app what Android does in the background and Robolectric does not, beside the
 * JobServices that {@link SystemJobs} runs: hands the work a JobIntentService was given to its
 * onHandleWork (needs {@link KeepsWork} in the test's {@code @Config(shadows=...)}), and starts the
 * services the app started (onCreate + onStartCommand with their intent).
 */
public final class Background {
    private Background() {}

    /** The services this helper created, so a test can look at them. */
    public static final List<Service> started = new ArrayList<>();

    /** Forgets work and services of an earlier test (call in {@code @Before}). */
    public static void reset() {
        synchronized (KeepsWork.work) {
            KeepsWork.work.clear();
        }
        started.clear();
        synchronized (workers) {
            workers.clear();
        }
    }

    /** Robolectric's JobScheduler, keeping the work items of enqueue (Robolectric drops them). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeepsWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final Map<Integer, List<Intent>> work = new HashMap<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                work.computeIfAbsent(job.getId(), k -> new ArrayList<>()).add(item.getIntent());
            }
            return super.enqueue(job, item);
        }
    }

    /** Worker threads running JobIntentService work, one per service class at a time. */
    private static final Map<Class<?>, Thread> workers = new HashMap<>();

    /**
     * Hands the work enqueued for a JobIntentService (e.g. TTLServiceIP, NotificationIntentSender)
     * to its onHandleWork on a worker thread, items in order, as the system does; returns how many
     * items were started. Only the given class, or every one when null. The main looper must keep
     * being idled meanwhile ({@link #waitUntil}).
     */
    public static int runWork(Class<? extends Service> only) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int n = 0;
        for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
            Class<?> c = Class.forName(job.getService().getClassName());
            if (JobService.class.isAssignableFrom(c) || (only != null && c != only)) {
                continue;
            }
            synchronized (workers) {
                Thread busy = workers.get(c);
                if (busy != null && busy.isAlive()) {
                    continue; // the next items wait until this service is done, as with the system
                }
            }
            List<Intent> items;
            synchronized (KeepsWork.work) {
                items = KeepsWork.work.remove(job.getId());
            }
            scheduler.cancel(job.getId());
            if (items == null) {
                continue;
            }
            Service service = Robolectric.buildService(c.asSubclass(Service.class)).create().get();
            started.add(service);
            Method handle = onHandleWork(c);
            Thread t = new Thread(() -> {
                for (Intent work : items) {
                    try {
                        handle.invoke(service, work);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, c.getSimpleName() + "-work");
            synchronized (workers) {
                workers.put(c, t);
            }
            t.start();
            n += items.size();
        }
        ShadowLooper.idleMainLooper();
        return n;
    }

    /** True while JobIntentService work is running. */
    public static boolean workRunning() {
        synchronized (workers) {
            for (Thread t : workers.values()) {
                if (t.isAlive()) return true;
            }
        }
        return false;
    }

    private static Method onHandleWork(Class<?> c) throws NoSuchMethodException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod("onHandleWork", Intent.class);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        throw new NoSuchMethodException(c + ".onHandleWork");
    }

    /** Starts every service the app asked to start since the last call (its own classes only). */
    public static int runStartedServices() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int n = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                continue;
            }
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(c.asSubclass(Service.class), intent).create().startCommand(0, ++n).get();
            started.add(service);
        }
        ShadowLooper.idleMainLooper();
        return n;
    }

    /** Screens.waitUntil, running the app's due jobs (SystemJobs), its JobIntentService work and started services meanwhile. */
    public static void waitUntil(String what, java.util.function.BooleanSupplier condition, long millis) throws Exception {
        SystemJobs.waitUntil(what, () -> {
            try {
                runWork(null);
                runStartedServices();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return condition.getAsBoolean();
        }, millis);
    }
}
