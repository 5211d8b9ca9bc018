/*
 * Runs the resend of pending messages as a JobScheduler job that needs a network connection. Both
 * scheduling paths use one fixed job id, so a new schedule replaces a pending one instead of
 * adding another. The static back-off delay is shared across calls and guarded by the class lock.
 * When the job starts, it does the resend on a background thread and reports completion when that
 * thread ends.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequestRetrier;

/**
 * Resends the IP messages that are marked pending once the device is online again. scheduleJob
 * waits for any network; scheduleJobForException (server error while online) also waits a delay
 * that doubles on each call, from 30 s up to 30 min, until a send succeeds (resetWaitingTime).
 * Starting the service directly schedules the network job.
 */
public class NetworkService extends JobService {

    private static final String TAG = "NetworkService";
    /**
     * The fixed id is what makes each schedule() call replace the job already pending.
     */
    private static final int JOB_ID = 30561300;
    private static final long FIRST_WAITING_TIME = 30 * 1000L;
    private static final long MAX_WAITING_TIME = 30 * 60 * 1000L;

    private static long sWaitingTime = FIRST_WAITING_TIME;

    public static synchronized void resetWaitingTime() {
        sWaitingTime = FIRST_WAITING_TIME;
    }

    public static void scheduleJob(Context context) {
        schedule(context, 0);
    }

    public static void scheduleJobForException(Context context) {
        long delay;
        synchronized (NetworkService.class) {
            delay = sWaitingTime;
            // The returned delay is the value before doubling, so calls wait 30 s, 60 s, 120 s,
            // 240 s, 480 s, 960 s and then 1800 s, because 1920 s is capped at 30 min.
            sWaitingTime = Math.min(sWaitingTime * 2, MAX_WAITING_TIME);
        }
        schedule(context, delay);
    }

    private static void schedule(Context context, long delay) {
        Log.d(TAG, "schedule retry job, delay " + delay);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, NetworkService.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if (delay > 0) {
            // With a delay of 0, no latency is set and the job only waits for a network.
            builder.setMinimumLatency(delay);
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(builder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleJob(this);
        // The service exists only to enqueue the job, so it stops right after scheduling and is
        // not restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs off the main thread because onStartJob is called on the main
                    // thread; the false argument is passed unchanged.
                    TMRequestRetrier.retryAllMessageOnStart(getApplicationContext(), false);
                } catch (Exception e) {
                    Log.e(TAG, "retry failed", e);
                }
                // Reached on success and on failure alike, so the job is never left open; false
                // means it is not rescheduled.
                jobFinished(params, false);
            }
        }).start();
        // Returning true keeps the job running until jobFinished is called from the thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job when the system stops it early.
        return true;
    }
}
