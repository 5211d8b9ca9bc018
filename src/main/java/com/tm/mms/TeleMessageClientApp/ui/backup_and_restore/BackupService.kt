/*
 * Foreground service that starts a backup through GoogleApiInstance and shows its progress in a
 * notification until an EventBus event ends it. onCreate registers on the bus and, on API 26 and
 * up, enters the foreground with a default notification. Each onStartCommand calls backUpFiles
 * again. UpdateProgressEvent values either update the progress or stop the service, and
 * BackupInternetConnectionError switches to an error notification. Both stopping paths go through
 * stopService, and onDestroy unregisters and cancels the progress notification.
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
import android.util.Log

import androidx.core.app.NotificationCompat

import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.pref.PrefManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BackupService : Service(){
    val TAG : String = "BackupService"
    /**
     * The foreground and progress notifications share this id, so each notify replaces the last
     * one. The error notification uses id 0 instead, so onDestroy's cancel leaves it showing.
     */
    private val NOTIF_ID: Int = 20200
    /**
     * Only the connection-error handler sets this, and it stops stopService from saving a
     * last-backup time for a failed run.
     */
    private var isConnectionError : Boolean = false

    lateinit var handler : Handler

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")

        // EventBus throws if the same subscriber registers twice, so the check guards against
        // that.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        handler = Handler()

        // Below API 26 the service runs without startForeground. The empty progress string selects
        // the default text and no progress bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForeground(NOTIF_ID, createNotification("", false))
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        EventBus.getDefault().unregister(this)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIF_ID)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        GoogleApiInstance.getGoogleApiInstance(this).backUpFiles()
        // START_STICKY lets the system recreate the service after a kill, which calls
        // onStartCommand again and starts a new backup.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    fun stopService(){
        Log.d(TAG, "stopService")
        if (!isConnectionError)
            // The time is saved before BackupFinishEvent is posted, so subscribers handled on the
            // posting thread already read the new value.
            PrefManager.setLongPref(this, R.string.google_drive_last_pref, System.currentTimeMillis())

        EventBus.getDefault().post(BackupFinishEvent())

        stopForeground(true)
        stopSelf()
    }

    private fun createNotification(progree: String, isNetworkProblem: Boolean) : Notification {
        Log.d(TAG, "createNotification")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so calling
            // this on every build is allowed.
            val channel = NotificationChannel(
                    BACKAP_SERVIC_NOTIFICATION_ID,
                    BACKAP_SERVIC_NOTIFICATION_CHANEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT)

            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
        }
        var notificationTyle = if (isNetworkProblem) {
            getString(R.string.backup_internet_connection_error_text)
        } else if (progree.isEmpty()){
            getString(R.string.message_backup_notification_title)
        } else progree

        val notification = NotificationCompat.Builder(this, BACKAP_SERVIC_NOTIFICATION_ID)
                .setContentTitle(getString(R.string.backup_notification_title, getString(R.string.app_label)))
                .setContentText(notificationTyle)
                .setSmallIcon(R.drawable.icon_notification)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)

        if (progree.isNotEmpty()) {
            notification.setProgress(100, progree.toDouble().toInt(), false)
        }

        return notification
                .build()
    }
    /**
     * Uses its own channel id but the same visible channel name as the progress channel.
     */
    private fun createErrorNotification() : Notification {
        Log.d(TAG, "createNotification")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    BACKAP_EROR_SERVIC_NOTIFICATION_ID,
                    BACKAP_SERVIC_NOTIFICATION_CHANEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT)

            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
        }
        var notificationTyle = getString(R.string.backup_internet_connection_error_text)

        return NotificationCompat.Builder(this, BACKAP_EROR_SERVIC_NOTIFICATION_ID)
                .setContentTitle(getString(R.string.backup_notification_title, getString(R.string.app_label)))
                .setContentText(notificationTyle)
                .setSmallIcon(R.drawable.icon_notification)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build()
    }

    /**
     * setOnlyAlertOnce keeps the repeated progress updates under NOTIF_ID from alerting again.
     */
    private fun updateNotification(progree: String){
        Log.d(TAG, "updateNotification")
        val notification = createNotification(progree, false)
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(NOTIF_ID, notification)
    }

    @Subscribe
    fun onMessageEvent(event: UpdateProgressEvent){
        // progress is a fraction that is multiplied by 100 for display. Because toInt truncates,
        // 0.427 is shown as "42".
        Log.d(TAG, "${(event.progress * 100)}" )
        when {
            // A value of -1 marks completion: the bar is shown full, then the service stops. A
            // value of -3 stops the service without a final update.
            event.progress.toInt() == -1 -> {
                updateNotification("${(100)}")
                stopService()
            }
            event.progress.toInt() == -3 -> {
                stopService()
            }
            else -> {
                updateNotification("${(event.progress * 100).toInt()}")
            }
        }
    }
    @Subscribe
    fun onMessageEvent(event: BackupInternetConnectionError) {
        // The flag is set before stopService runs, so the last-backup time is not saved.
        isConnectionError = true
        val notification = createErrorNotification()
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(0, notification)
        stopService()
    }
}
