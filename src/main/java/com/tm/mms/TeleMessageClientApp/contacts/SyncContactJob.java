/*
 * Schedules a one-shot JobScheduler job that needs any network connection. When the job runs, it
 * starts the SyncContactsServer service, in the foreground on API 26 and above, and reports that
 * its own work is already done. Each schedule call draws a new id from a static counter, so it
 * adds a job rather than replacing one with the same id.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class SyncContactJob extends JobService {

    public static final String TAG = "SyncContactJob";
    /**
     * A static counter that getJobID advances before every schedule; it restarts from this value
     * in a new process.
     */
    public static int jobID =  108833374;
    private JobParameters params = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    public static void scheduleJob(Context context, long minimumLatency){
        ComponentName serviceName = new ComponentName(context,
                SyncContactJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(getJobID(), serviceName);
        builder.setMinimumLatency(minimumLatency)
                .setOverrideDeadline(minimumLatency == 0 ? 100 : minimumLatency + 30 * 60 * 1000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobInfo myJobInfo = builder.build();

        JobScheduler jobScheduler = null;
        // The class-based getSystemService needs API 23, so older versions look the scheduler up
        // by its service name.
        if(CommonUtils.IsApi23AndAbove()) {
            jobScheduler = context.getSystemService(JobScheduler.class);
        } else {
            jobScheduler =  (JobScheduler) context.getSystemService("jobscheduler");
        }

        jobScheduler.schedule(myJobInfo);
    }


    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "onStartJob");
        // Only the first parameters received are kept; later runs leave them unchanged.
        if (params == null){
            params = jobParameters;
        }
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), SyncContactsServer.class);
        if (Build.VERSION.SDK_INT >= 26) {
            getApplicationContext().startForegroundService(intent);
        } else {
            getApplicationContext().startService(intent);
        }
        // Returning false tells the scheduler the job has finished, because the work continues in
        // the started service.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the scheduler not to reschedule a stopped job.
        return false;
    }

    public static int getJobID() {
        // The id is incremented before it is returned, so no two calls in one process return the
        // same id unless the reset below is reached.
        jobID = jobID + 1;

        if(jobID == 15948753)
            jobID = 15933021;

        return jobID;
    }
}
