/*
 * Runs a JobIntentService job that keeps working for 30 seconds, with isRun true only while it is
 * sleeping.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.tm.logger.Log;

public class WakeJobService extends JobIntentService {
    /**
     * Static flag shared across the process; set at the start of onHandleWork and cleared at its
     * end.
     */
    public static boolean isRun = false;
    static void enqueueWork(Context context, Intent work) {
        // Job id 1906 ties all work for this class to one JobIntentService job.
        enqueueWork(context, WakeJobService.class, 1906, work);
    }

    public WakeJobService(){
        Log.d("WakeJobService", "WakeJobService");
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d("WakeJobService", "onHandleWork");
        isRun = true;
        try {
            // Holds the job for 30000 ms; an interrupt ends the wait early, and isRun is still
            // cleared afterwards.
            Thread.sleep(30000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        isRun = false;
        Log.d("WakeJobService", "onHandleWork - stop");
    }

    public static void startWakeService(Context context){
        Log.d("WakeJobService", "startWakeService");
        enqueueWork(context, new Intent(context, WakeJobService.class));
    }
}
