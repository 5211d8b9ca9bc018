/*
 * Static state links the methods: app is the Application the job state belongs to, and running
 * holds the one JobService that was started and has not finished. waitUntil idles the main looper,
 * calls step, idles again and checks the condition, sleeping 20 ms between rounds until its
 * deadline. step either finishes the running job or picks the next due one through nextDue, builds
 * its JobParameters through parameters and starts it. Because the state is static, step resets it
 * whenever RuntimeEnvironment hands out a different application, as happens in the next test.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import java.lang.reflect.Constructor;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the system's JobScheduler for the app under Robolectric, which only records scheduled
 * jobs: a one-shot job of the app's own JobServices that is due now (minimum latency up to 1 s)
 * is started as Android starts it (service created, onStartJob with the job's id and extras),
 * one at a time, and destroyed once it returned false from onStartJob or called jobFinished.
 * Periodic and later jobs, and JobIntentService work (Robolectric keeps no work item), are left
 * pending. Use {@link #waitUntil} wherever the app's work goes
 * through its sync queue (TaskHandlerManager -> CommunicateWithServerService).
 */
public final class SystemJobs {
    private SystemJobs() {}

    /**
     * A job counts as due when its minimum latency is at most 1000 ms: 500 ms runs, 5000 ms stays
     * pending.
     */
    private static final long DUE_MS = 1000;
    private static Application app;
    /**
     * Only one job runs at a time; step starts no other while this one has not finished.
     */
    private static ServiceController<? extends JobService> running;

    /** Like Screens.waitUntil, and runs the app's due jobs meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition, long millis) throws Exception {
        // Three times the given time, e.g. 20000 ms allows 60 s.
        long end = System.currentTimeMillis() + 3 * millis; // slow machines: three times the time
        while (true) {
            // Idling both before and after step lets main-thread work that schedules a job, or
            // that follows one, run in the same round.
            ShadowLooper.idleMainLooper();
            step();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // Names the running job, if there is one, to show where the wait got stuck.
                throw new AssertionError("timed out waiting for " + what
                        + (running != null ? " (job running: " + running.get().getClass().getSimpleName() + ")" : ""));
            }
            // The short sleep gives the app's background threads time to move on before the next
            // round.
            Thread.sleep(20);
        }
    }

    /** Runs due jobs until none is due or running any more (max millis). */
    public static void runUntilIdle(long millis) throws Exception {
        // Done only when no job is running and none is due.
        waitUntil("the app's jobs to finish", () -> running == null && nextDue() == null, millis);
    }

    /** Finishes the running job if it is done, else starts the next due job; false if nothing to do. */
    public static boolean step() throws Exception {
        // A new application means a new test, so a controller from the old one is dropped without
        // being destroyed.
        Application current = RuntimeEnvironment.getApplication();
        if (current != app) {
            app = current;
            running = null;
        }
        if (running != null) {
            // While the running job has neither returned false nor called jobFinished, step
            // reports work and starts nothing else.
            if (!shadowOf(running.get()).getIsJobFinished()) {
                return true;
            }
            running.destroy();
            running = null;
        }
        JobInfo job = nextDue();
        if (job == null) {
            return false;
        }
        // Cancelling first takes the job off the pending list, so nextDue never picks it again.
        scheduler().cancel(job.getId()); // a one-shot job leaves the pending list when it starts
        @SuppressWarnings("unchecked")
        Class<? extends JobService> c = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
        ServiceController<? extends JobService> controller = Robolectric.buildService(c).create();
        running = controller;
        boolean more = controller.get().onStartJob(parameters(job));
        // The running field is cleared only if it still refers to this controller, so a reference
        // set again during onStartJob is kept.
        if (!more && running == controller) {
            controller.destroy();
            running = null;
        }
        // True means step finished or started a job, or one is still running.
        return true;
    }

    private static JobScheduler scheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static JobInfo nextDue() {
        // Before the first step there is no application to ask, so nothing is due.
        if (app == null) {
            return null;
        }
        // The first matching job in the scheduler's order wins; periodic jobs, later jobs, other
        // packages' services and non-JobService classes are skipped.
        for (JobInfo job : scheduler().getAllPendingJobs()) {
            if (!job.isPeriodic() && job.getMinLatencyMillis() <= DUE_MS
                    && job.getService().getPackageName().equals(app.getPackageName())
                    && isJobService(job.getService().getClassName())) {
                return job;
            }
        }
        return null;
    }

    /** JobIntentService work is enqueued as a job too, but Robolectric keeps no work item to run. */
    private static boolean isJobService(String className) {
        try {
            // A class that cannot be loaded counts as no JobService, so its job stays pending.
            return JobService.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** JobParameters as the system fills them: the job's id and extras, no binder callback. */
    static JobParameters parameters(JobInfo job) throws Exception {
        // Tries each public constructor and uses the first one that takes an int, the job's id.
        for (Constructor<?> k : JobParameters.class.getConstructors()) {
            Class<?>[] types = k.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean idSet = false;
            for (int i = 0; i < types.length; i++) {
                // The first int gets the job id and any later int 0; booleans get false,
                // PersistableBundle the extras, Bundle the transient extras, and any other
                // parameter stays null.
                if (types[i] == int.class) {
                    args[i] = idSet ? 0 : job.getId();
                    idSet = true;
                } else if (types[i] == boolean.class) {
                    args[i] = false;
                } else if (types[i] == PersistableBundle.class) {
                    args[i] = job.getExtras();
                } else if (types[i] == Bundle.class) {
                    args[i] = job.getTransientExtras();
                }
            }
            if (idSet) {
                return (JobParameters) k.newInstance(args);
            }
        }
        // Reached only when no public constructor takes an int.
        throw new IllegalStateException("no JobParameters constructor");
    }
}
