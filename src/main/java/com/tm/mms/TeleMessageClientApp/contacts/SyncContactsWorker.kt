/*
 * WorkManager job that launches SyncContactsServer, using startForegroundService on Android O and
 * later and startService before that. It returns success as soon as the start request is issued,
 * not when the sync finishes.
 */
package com.tm.mms.TeleMessageClientApp.contacts

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.tm.logger.Log

class SyncContactsWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        Log.d(TAG, "start worker")
        val intent = Intent()
        intent.setClass(applicationContext, SyncContactsServer::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(intent)
        } else {
            applicationContext.startService(intent)
        }

        return Result.success()
    }


    companion object {
        const val TAG = "SyncContactsWorker"
    }


}
