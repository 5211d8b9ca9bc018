/*
 * Runs a restore as an Android service that reports its progress in a notification. onCreate
 * subscribes the service to the default EventBus and, on Android O and later, puts it in the
 * foreground. Each start command then asks GoogleApiInstance for the app data files. Progress
 * arrives as UpdateProgressEvent and becomes a 0–100 notification bar, while
 * BackupInternetConnectionError posts a separate error notification and stops the service. The
 * EventBus subscription lasts from onCreate to onDestroy.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.tm.logger.Log
import com.tm.mms.TeleMessageClientApp.R

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class RestoreService : Service() {

    /**
     * Both startForeground and updateNotification use this id, so each progress update replaces
     * the foreground notification instead of adding a second one.
     */
    private val NOTIF_ID = 20201
    lateinit var handler: Handler
    val TAG = "RestoreService"

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        // Registering here, before any start command starts work, lets the service receive
        // progress events; the check avoids a double registration, and onDestroy undoes it.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        handler = Handler()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Empty progress makes the first notification show the in-progress text with no bar.
            startForeground(NOTIF_ID, createNotification("", false))
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        GoogleApiInstance.getGoogleApiInstance(this).getAppDataFiles()
        // Asks the system to recreate the service if it is killed, which runs this method and the
        // data-file request again.
        return Service.START_STICKY
    }

    fun stopService(){
        Log.d(TAG, "stopService")
        stopSelf()
    }

    private fun createNotification(progree:String, isNetworkProblem:Boolean): Notification {
        Log.d(TAG, "createNotification")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel =
                    NotificationChannel(RESTORE_SERVIC_NOTIFICATION_ID, RESTORE_SERVIC_NOTIFICATION_CHANEL_NAME, importance)
            notificationChannel.setShowBadge(false)
            // Creating a channel whose id already exists does not make a duplicate, so repeating
            // this on every call does no harm.
            notificationManager.createNotificationChannel(notificationChannel)
        }

        var contentText:String
        if(isNetworkProblem) contentText =  getString(R.string.restore_internet_connection_error_text)
        else  contentText = if (progree.isEmpty()) getString(R.string.restore_in_progress) else progree

        val rebuildBuilder = NotificationCompat.Builder(this, RESTORE_SERVIC_NOTIFICATION_ID)
                .setContentTitle(getString(R.string.restore_notification_title, getString(R.string.app_label)))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.icon_notification)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
        // Progress is a whole-number percentage string, so "37" draws a bar at 37 of 100.
        if(!progree.isEmpty()) rebuildBuilder.setProgress(100, progree.toInt(), false)
        return rebuildBuilder.build()


    }

    private fun createErrorNotification(): Notification {
        Log.d(TAG, "createNotification")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel =
                    NotificationChannel(RESTORE_ERROR_SERVIC_NOTIFICATION_ID, RESTORE_SERVIC_NOTIFICATION_CHANEL_NAME, importance)
            notificationChannel.setShowBadge(false)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val contentText:String =  getString(R.string.restore_internet_connection_error_text)
        val rebuildBuilder = NotificationCompat.Builder(this, RESTORE_ERROR_SERVIC_NOTIFICATION_ID)
                .setContentTitle(getString(R.string.restore_notification_title, getString(R.string.app_label)))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.icon_notification)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
        return rebuildBuilder.build()


    }


    private fun updateNotification(progree: String) {
        Log.d(TAG, "updateNotification")
        val notification = createNotification(progree, false)
        val mNotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Before Android O no foreground notification exists, so the first update is what makes a
        // notification appear.
        mNotificationManager.notify(NOTIF_ID, notification)
    }

    @Subscribe
    fun onMessageEvent(event: UpdateProgressEvent) {
        Log.d(TAG, (event.progress*100).toString())
        // toInt truncates toward zero, so -2 stops the service and -1 means finished and shows a
        // full bar; any other value is a fraction scaled by 100, so 0.375 becomes 37.
        if (event.progress.toInt() == -2){
            stopService()
        }
        else if (event.progress.toInt() == -1 ){
            updateNotification( (100).toString() )
        }else updateNotification( (event.progress*100).toInt().toString() )
    }

    @Subscribe
    fun onMessageEvent(event: BackupInternetConnectionError) {
        var notification = createErrorNotification()
        val mNotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 0 and the error channel keep this notification apart from the progress one posted
        // under NOTIF_ID.
        mNotificationManager.notify(0, notification)
        stopService()
    }

}
