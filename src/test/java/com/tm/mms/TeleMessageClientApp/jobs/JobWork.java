/*
 * enqueue checks that the manifest declares the service and then records the service class name
 * and intent in a static queue instead of dispatching anything. run drains that queue on the test
 * thread: for each item it creates the service, invokes onHandleWork on a worker thread while
 * idling the main looper, then destroys the service. startNow takes the first pending job for a
 * JobService out of the scheduler and calls onStartJob directly. reset empties the queue between
 * tests.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.JobIntentService;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the system's JobScheduler where Robolectric's drops the work: JobIntentService work
 * (JobScheduler.enqueue) is kept here and {@link #run()} hands each intent to a new instance of
 * the service named by the job, on a worker thread, as the system's job does (onHandleWork).
 * {@link #startNow} starts a job scheduled for later as if its time had come. Use with
 * {@code @Config(shadows = JobWork.class)}.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Each entry is {service class name, intent}; every access locks the list because enqueue may
     * be called from any thread.
     */
    private static final List<Object[]> queue = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        try { // as the system's JobScheduler, only for a service the manifest declares
            // getServiceInfo throws NameNotFoundException for an undeclared service; that is
            // rethrown as IllegalArgumentException.
            RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(job.getService(), 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("No such service " + job.getService());
        }
        synchronized (queue) {
            // Only the class name and intent are kept; the JobInfo's other settings and its id are
            // dropped.
            queue.add(new Object[] {job.getService().getClassName(), work.getIntent()});
        }
        return JobScheduler.RESULT_SUCCESS;
    }

    @Resetter
    public static void reset() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /** Runs the enqueued work, oldest first, until none is left; returns how many were run. */
    public static int run() {
        Method handle;
        try {
            // onHandleWork is protected in JobIntentService; it is looked up on the base class,
            // and invoke dispatches to the subclass's override.
            handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
        handle.setAccessible(true);
        int n = 0;
        while (true) {
            Object[] next;
            synchronized (queue) {
                // The queue is rechecked on every pass, so work enqueued during the run, even by
                // the work itself, runs in the same call.
                if (queue.isEmpty()) return n;
                next = queue.remove(0);
            }
            ServiceController<? extends Service> service;
            try {
                // create() runs onCreate, so each item gets a fresh service instance.
                service = Robolectric.buildService(Class.forName((String) next[0]).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // A one-slot array lets the worker hand its failure back to this thread; reflection
            // wraps the work's exceptions in InvocationTargetException.
            Throwable[] failure = new Throwable[1];
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service.get(), next[1]);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }, "JobIntentService work");
            worker.start();
            // The main looper is idled while waiting, so work that posts to the main thread and
            // waits on it does not hang; join(20) bounds each wait.
            while (worker.isAlive()) {
                ShadowLooper.idleMainLooper();
                try {
                    worker.join(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // The service is destroyed before any failure is rethrown; a failed item is not
            // counted in n.
            service.destroy();
            if (failure[0] != null) throw new AssertionError("work of " + next[0] + " failed", failure[0]);
            n++;
        }
    }

    /** Starts the pending job of this JobService now (it leaves the scheduler); false if none is pending. */
    public static boolean startNow(Class<? extends JobService> type) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(type.getName())) {
                // Cancelling first removes the job from the pending list, so a second call finds
                // nothing and returns false.
                scheduler.cancel(job.getId());
                Robolectric.buildService(type).create().get().onStartJob(SystemJobs.parameters(job));
                // Idling runs main-thread work that onStartJob posted.
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        return false;
    }
}
