/*
 * Wraps the sibling request of SiblingRequestManager in a JobScheduler job. scheduleJob converts a
 * Bundle into job extras and enqueues the job under an id from CommonUtils. onStartJob keeps the
 * JobParameters, starts the request and returns true so the job stays active. The job ends when a
 * JobEvent arrives over the default EventBus, which the service subscribes to in onCreate, or when
 * the system stops it.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Handle job schedule of {@link SiblingRequestManager#executeGetSiblingRequestIfNeeded(boolean)}
 *
 */
public class RunServerJob extends JobService {
    public static final String JOB_TYPE = "job_type";
    public static final int SERVER_COMMUNICATE = 0;
    public static final int ADDRESSBOOK  = 1;
    private static final String TAG = "RunServerJob";

    private JobParameters params = null;

    public static void scheduleJob(Context context, Bundle data)
    {
        PersistableBundle pBundle = JobUtils.toPersistableBundle(data);

        ComponentName serviceComponent = new ComponentName(context, RunServerJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(CommonUtils.getServiceId(),  serviceComponent);

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Extras are set only when the conversion returned a bundle; otherwise the job has none.
        if(pBundle != null)
            builder.setExtras(pBundle);
        JobInfo job = builder.build();
        JobScheduler jobScheduler = null;
        // Both branches get the same system service; the class-based lookup needs API 23.
        if(CommonUtils.IsApi23AndAbove())
        {
            jobScheduler=  (JobScheduler) context.getSystemService(JobScheduler.class);
        }
        else
        {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        jobScheduler.schedule(job);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");

        // The check avoids EventBus throwing when the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();

        Log.i(TAG,  "Service destroyed");
    }


    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG,"onStartJob");
        this.params = params;
        SiblingRequestManager.getInstance(this).executeGetSiblingRequestIfNeeded(true);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG,"onStopJob");
        clearJob();
        EventBus.getDefault().unregister(this);
        // Returning false tells the system not to retry the stopped job.
        return false;
    }

    private void clearJob() {
        params = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If the service is started with startService, the system does not recreate it after it is
        // killed.
        return  START_NOT_STICKY;
    }


    @Subscribe
    public void onMessageEvent(JobEvent event) {
        Log.d(TAG, "get onMessageEvent");
        // params is null once the job was stopped or already finished, so a late or repeated
        // JobEvent does nothing.
        if (params != null) {
            jobFinished(params, false);
            clearJob();
        }
    }
}
