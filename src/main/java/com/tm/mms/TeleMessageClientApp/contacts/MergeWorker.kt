/*
 * WorkManager job that runs MergeContactManager's fillContact on the worker thread, then
 * broadcasts a background-event intent with an integer extra through the app context.
 */
package com.tm.mms.TeleMessageClientApp.contacts

import android.content.Context
import android.content.Intent

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.tm.logger.Log
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase

class MergeWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        Log.d(TAG, "start worker")
        MergeContactManager.getInstance().fillContact(applicationContext)
        val intent = Intent("com.tm.mms.BACKGROUND_EVENT")
        intent.putExtra("EXTRA", 7)
        TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(intent)

        // Success is reported once both steps return; an exception thrown by fillContact would
        // propagate out of doWork instead.
        return Result.success()
    }


    companion object {
        const val TAG = "MergeWorker"
    }


}
