package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.pref.PrefManager

/**
 * Handles data processing with WorkManager.
 */
class BackupWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    /**
     * Start backup on
     * WIFI  if preference is set on WIFI or on Mobile Data if preference is set to it.
     */
    override fun doWork(): Result {
        val preference = PrefManager.getIntPref(applicationContext, R.string.wifi_pref)
        var isOnline = false
        // Preference 0 restricts backup to Wi-Fi. Any other value counts as online without
        // checking mobile data.
        if (preference == 0) {
            val wifiManager =
                applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiManager.isWifiEnabled) {
                val wifiInfo = wifiManager.connectionInfo
                // A networkId of -1 means Wi-Fi is enabled but not associated with an access
                // point.
                if (wifiInfo.networkId == -1) {
                    isOnline = false // Not connected to an access point
                } else {
                    isOnline = true // Connected to an access point
                }
            }
        } else {
            isOnline = true
        }

        // If the preferred network is available then start the backup service
        if (isOnline) {
            // create and start BackupService : before backup
            val intent = Intent()
            intent.setClass(
                applicationContext, BackupService::class.java
            )
            // From Android O, background code must use startForegroundService, and the service
            // must then promptly call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(intent)
            } else {
                applicationContext.startService(intent)
            }
        }
        //startWorkManager
        GoogleApiInstance.getGoogleApiInstance(applicationContext).startWorkManager()
        // Success is returned even when offline and no backup started, so WorkManager does not
        // retry this run.
        return Result.success()
    }

    companion object {
        const val TAG = "BackupWorker"
    }
}
