/*
 * Stands in for the system's running of the app's background work in Robolectric tests. waitUntil
 * repeats rounds of idling the main looper, starting due jobs, running JobIntentService work and
 * starting requested services, then idling again. After each round it checks the condition and
 * sleeps 20 ms until the deadline. The lists of started services and of running job controllers
 * are static and live as long as the process, so reset must be called before each test.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's background work as Android runs it, for tests of work that arrives from outside
 * (pushes, alarms, notification actions): its due jobs (side by side, as the system runs jobs of
 * different ids; {@link SystemJobs} runs one at a time), its JobIntentService
 * work ({@link JobWork}, needs {@code @Config(shadows = JobWork.class)}) and the services it
 * starts itself (e.g. IdleService: onCreate + onStartCommand with its intent).
 */
public final class Background {
    /**
     * Holds only static helpers, so it has no instances.
     */
    private Background() {}

    /** The services started by {@link #runStartedServices}, so a test can see which ran. */
    public static final List<Service> started = new ArrayList<>();

    /** Forgets the services of an earlier test (call in {@code @Before}). */
    public static void reset() {
        started.clear();
        running.clear();
    }

    /** Starts every service the app asked to start since the last call (its own classes only). */
    public static int runStartedServices() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int n = 0;
        Intent intent;
        // Drains the application's queue of started-service intents. Intents with no component or
        // for another package are skipped and not queued again.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                continue;
            }
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            // ++n gives the services of one call start ids 1, 2, 3 and so on; the returned n is
            // how many were started.
            Service service = Robolectric.buildService(c.asSubclass(Service.class), intent).create().startCommand(0, ++n).get();
            started.add(service);
        }
        // Idles once at the end, so work that onCreate or onStartCommand posted runs before the
        // caller looks.
        ShadowLooper.idleMainLooper();
        return n;
    }

    /** Like Screens.waitUntil, running the app's due jobs, JobIntentService work and started services meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition, long millis) throws Exception {
        waitFor(what, condition, millis);
    }

    private static void waitFor(String what, BooleanSupplier condition, long millis) throws Exception {
        // The deadline is wall-clock time. The condition is tested before the deadline in each
        // round, so even a zero timeout gets one full round.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            runDueJobs();
            JobWork.run();
            runStartedServices();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The message gives the number of jobs still unfinished, to tell a job that hangs
                // from a condition that is never met.
                throw new AssertionError("timed out waiting for " + what + " (jobs running: " + running.size() + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Jobs started and not finished yet (the system runs jobs of different ids side by side). */
    private static final List<ServiceController<? extends JobService>> running = new ArrayList<>();

    /**
     * As the system's JobScheduler: destroys the jobs that finished and starts every one-shot job
     * of the app's JobServices that is due (minimum latency up to 1 s), whatever else still runs.
     */
    public static void runDueJobs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Iterates over a copy because finished jobs are removed from running inside the loop.
        for (ServiceController<? extends JobService> job : new ArrayList<>(running)) {
            // Only jobs whose JobService reported them finished are destroyed; the others keep
            // running across rounds.
            if (shadowOf(job.get()).getIsJobFinished()) {
                job.destroy();
                running.remove(job);
            }
        }
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Iterates over a copy because each started job is cancelled inside the loop, which
        // changes the pending set.
        for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
            Class<?> c = Class.forName(job.getService().getClassName());
            // Periodic jobs, jobs delayed more than 1000 ms and classes that are not JobServices
            // are left pending and untouched.
            if (job.isPeriodic() || job.getMinLatencyMillis() > 1000 || !JobService.class.isAssignableFrom(c)) {
                continue;
            }
            // Cancelled before starting, so the next round does not start the same job again.
            scheduler.cancel(job.getId());
            ServiceController<? extends JobService> controller = Robolectric.buildService(c.asSubclass(JobService.class)).create();
            started.add(controller.get());
            // onStartJob returning true means the job goes on after returning, so its controller
            // is kept in running until it reports finished. When it returns false, the controller
            // is destroyed at once.
            if (controller.get().onStartJob(SystemJobs.parameters(job))) {
                running.add(controller);
            } else {
                controller.destroy();
            }
        }
    }
}
