/*
 * Runs as a WorkManager job that calls VersionAutomaticRollOutManager.manageVersions with this
 * worker's context, reporting success unless that call throws.
 */
package com.tm.mms.TeleMessageClientApp.version_automatic_roll_out

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class VersionAutomaticRollOutWorker(
        var context: Context,
        params: WorkerParameters
        ) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            VersionAutomaticRollOutManager.manageVersions(context)
            Result.success()
        } catch (e: Exception) {
            // Any exception ends as failure rather than retry, so WorkManager does not rerun this
            // attempt.
            Result.failure()
        }
    }
}
