/*
 * Runs the server-sync work as a JobScheduler job. scheduleJob enqueues a job for this service,
 * and onStartJob hands control to the shared CommunicateWithServerHandleManager singleton and
 * keeps the JobParameters. The manager later ends the job through onFinishService, tryStopService
 * or handleTryStop. The stored params field links a job's start to its finish, so a callback that
 * arrives after it is cleared has nothing to finish. Job ids rotate through a fixed range held in
 * a static counter shared by all callers.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Job scheduler service  to communicate with server
 */
public class CommunicateWithServerService extends JobService  implements CommunicateWithServerHandleManager.CommunicateWithServerHandleManagerCallBack {
    private final static String TAG = CommunicateWithServerService.class.getSimpleName();
    private static final Long JOB_PERRIODIC = 60 * 1000L;
    private static int JOB_ID = 30561100;
    private static final int MIN_ID = 30561100;
    private static final int MAX_ID = 30561200;
    private JobParameters params = null;

    @Override
    public synchronized void tryStopService() {
        // onStopJob saves the current job, resets the action and, on API 24 and above, reschedules
        // and returns false; its result becomes the reschedule flag passed to jobFinished.
        boolean needsReschedule = onStopJob(null);
        jobFinished(params, needsReschedule);
        params = null;
        Log.d(TAG,"tryStopService params=null");
    }

    @Override
    public void handleTryStop() {
        // Failure path: pending actions are cleared rather than saved, and the job is finished
        // without asking the system to reschedule it.
        TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).clearActions(TeleMessageApp.getTeleMessageAppContext());
        TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).releaseWIFI(TeleMessageApp.getTeleMessageAppContext());
        jobFinished(params, false);
        params = null;
        Log.d(TAG,"onFailure params=null");
    }

    @Override
    public void onFinishService() {
        TaskHandlerManager.getInstance(this).clearActions(this);
        TaskHandlerManager.getInstance(this).releaseWIFI(this);
        // params is null when no job is running or another callback already finished it, so
        // jobFinished is skipped.
        if (params != null) {
            jobFinished(params, false);
            params = null;
            Log.d(TAG, "handleJob params=null");
        } else {
            Log.d(TAG, "handleJob params  is null!!!!");
        }
    }

    /**
     * Advances the shared id and wraps to MIN_ID on reaching MAX_ID, so ids stay in
     * 30561100..30561199; for example, 30561199 becomes 30561200 and then wraps to 30561100.
     */
    public static void incJobId() {
        JOB_ID++;
        if (JOB_ID >= MAX_ID) {
            JOB_ID = MIN_ID;
        }
    }

    public static void scheduleJob(Context context, boolean isPerriodic) {
        Log.d(TAG, "inside scheduleJob start");
        ComponentName serviceComponent = new ComponentName(context, CommunicateWithServerService.class);
        // The builder takes the current id before it is incremented, so each call uses a new id
        // and does not replace the previously pending job until the range wraps.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);
        incJobId();

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // The job may run 1 ms after any network is available, and the 300 s override deadline
        // makes it run even if that constraint is still unmet.
        builder.setMinimumLatency(1);
        builder.setOverrideDeadline(300 * 1000);
        JobInfo job = builder.build();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(job);

        Log.d(TAG, "inside scheduleJob finish");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also stops IdleService, which drives the same manager singleton.
        CommunicateWithServerHandleManager.getInstance().unregisterEventBus();

        TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).releaseWIFI(TeleMessageApp.getTeleMessageAppContext());
        Intent intent = new Intent(this, IdleService.class);
        stopService(intent);

        Log.d(TAG, "Destroying service");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        CommunicateWithServerHandleManager.getInstance().setCommunicateWithServerHandleManagerCallBack(this);
        CommunicateWithServerHandleManager.getInstance().registerEventBus();
        Log.d(TAG, "onStartJob id=" + params.getJobId());
        // handleJob's result goes back to the system; true keeps the job active until jobFinished
        // is called with the params saved on the next line.
        boolean isWorkFinished = CommunicateWithServerHandleManager.getInstance().handleJob();
        this.params = params;
        return  isWorkFinished;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        TaskHandlerManager.getInstance(this).saveCurrentJob(this);
        TaskHandlerManager.getInstance(this).setCurrentAction(0);
        CommunicateWithServerHandleManager.getInstance().unregisterEventBus();

        // On API 24 and above a fresh job is scheduled at once and the system is told not to
        // retry; below that, the system's own reschedule is requested instead.
        if(CommonUtils.IsApi24AndAbove())
        {
            scheduleJob(this,true);
            return false;
        }
        else {
            return true;
        }
    }


    /**
     * Codes are distinct powers of two, but getOperationByID looks up exact values only, so a
     * combined value such as 3 maps to UNKNOWN.
     */
    public static enum serverOperation {
        UNKNOWN(0), GET_USER_UPDATES(1), ENSURE_IP(2), UPDATE_MESSAGE_OPERATION(4),
        GET_GROUP_OPERATION_UPDATE(8), GET_ALL_GROUPS(16), GET_ADDRESS_BOOK_OPRATION(32),
        GET_INBOX(64), GET_FOLDER_UPDATE(128);

        /**
         * Reverse lookup, filled once from values() in the static block below.
         */
        private static final Map<Integer, serverOperation> intToTypeMap = new HashMap<Integer, serverOperation>();

        static {
            for (serverOperation type : serverOperation.values()) {
                intToTypeMap.put(type.id, type);
            }
        }

        private int id;

        serverOperation(int i) {
            id = i;
        }

        public int getID() {
            return id;
        }

        public static serverOperation getOperationByID(int ID) {
            serverOperation currOper = intToTypeMap.get(ID);
            if (currOper == null) {
                return serverOperation.UNKNOWN;
            } else {
                return currOper;
            }
        }
    }
}
