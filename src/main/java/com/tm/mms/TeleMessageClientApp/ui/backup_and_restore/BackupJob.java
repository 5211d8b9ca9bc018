/*
 * Schedules and runs a JobScheduler job that starts BackupService, optionally only while Wi-Fi is
 * connected. scheduleJob replaces any pending job with the same id and sets its run window.
 * onStartJob stores the JobParameters in params while a backup runs. The EventBus subscription
 * made in onCreate then delivers BackupFinishEvent, whose handler calls jobFinished with those
 * parameters and clears them. onStopJob and onDestroy unregister from the bus.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BackupJob extends JobService {

    public static final String TAG = "BackupJob";
    /**
     * A fixed id lets scheduleJob cancel the earlier job before scheduling, so at most one backup
     * job is pending.
     */
    public static final int jobID = 108859874;
    /**
     * Parameters of the run still owed a jobFinished call; null when no backup is in progress.
     */
    private JobParameters params = null;

    public BackupJob() {
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "onStartJob");

        // Only the first parameters are kept; if a run starts while one is still pending, the
        // earlier parameters are the ones onMessageEvent finishes.
        if (params == null) {
            params = jobParameters;
        }

        boolean startBackup = false;

        int pref = PrefManager.getIntPref(this, R.string.wifi_pref);
        // 0 means backup only over a connected Wi-Fi network
        if (pref == 0) {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
            if ( wifiManager.isWifiEnabled() ) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // A network id of -1 means Wi-Fi is on but not associated with a network, so no
                // backup starts.
                if (wifiInfo.getNetworkId() != -1) {
                    startBackup = true;
                }
            }
        } else {
            startBackup = true;
        }

        if (startBackup) {
            Intent paramIntent = new Intent();
            paramIntent.setClass(getApplicationContext(),BackupService.class);

            // From Android 8.0 a service started from the background must use
            // startForegroundService and then promote itself to the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(paramIntent);
            }
            else {
                getApplicationContext().startService(paramIntent);
            }
        }

        // Returning true keeps the job running until jobFinished is called. When no backup was
        // started, false ends the job at once.
        if (!startBackup && params == jobParameters) {
            params = null;
        }
        return startBackup;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "onStopJob");
        EventBus.getDefault().unregister(this);
        // Returning false asks the scheduler not to retry this interrupted run.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");

        // The guard avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i1) {

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }

    public static void scheduleJob(Context context, long delay) {

        ComponentName serviceName = new ComponentName(context, BackupJob.class);

        JobInfo.Builder builder = new JobInfo.Builder(jobID, serviceName);
        // With delay 60000 the job runs no sooner than one minute and no later than six minutes
        // after scheduling, even if the network constraint is still unmet.
        builder.setMinimumLatency(delay)
               .setOverrideDeadline(delay + TimeUnit.MINUTES.toMillis(5));

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        JobInfo myJobInfo = builder.build();

        JobScheduler jobScheduler = null;

        // API 23 and later offer the typed getSystemService(Class) lookup.
        if (CommonUtils.IsApi23AndAbove())
            jobScheduler = context.getSystemService(JobScheduler.class);
        else
            jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.cancel(jobID);
        jobScheduler.schedule(myJobInfo);
    }

    @Subscribe
    public void onMessageEvent(BackupFinishEvent event) {
        Log.d(TAG, "get onMessageEvent");

        // The null check ignores duplicate events or events arriving when no run is pending.
        // Passing false to jobFinished means the run is not rescheduled.
        if (params != null) {
            jobFinished(params, false);
            params = null;
        }
    }
}
