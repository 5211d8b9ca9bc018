/*
 * Foreground service that drives one contacts sync. Each start resets sibling timing, starts
 * SyncAccountsService, resets TmContacts and, when READ_CONTACTS is granted, loads device contacts
 * into PhoneIDCache. The service ends through stopService, which records the finish time in
 * preferences and then calls stopSelf. stopService is reached either by a JobEvent posted on the
 * default EventBus or by a timeout handler scheduled in onStartCommand. onCreate registers with
 * EventBus and, on Android O and later, promotes the service to the foreground with a silent
 * notification; onDestroy unregisters.
 */
package com.tm.mms.TeleMessageClientApp.contacts

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message

import androidx.core.app.NotificationCompat

import com.tm.logger.Log
import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.pref.PrefManager
import com.tm.mms.TeleMessageClientApp.server.comunication.JobEvent
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager
import com.tm.mms.TeleMessageClientApp.ui.TmContacts
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SyncContactsServer() : Service() {
    lateinit var handler: Handler
    /**
     * Recreated on every onStartCommand; a replaced handler keeps its pending timeout message, so
     * each start schedules its own stop.
     */
    protected var timeOutHandler: Handler? = null
    private val NOTIF_ID = 20223
    val TAG = "SyncContactsServer"

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Created without an explicit looper, so it binds to the looper of the thread running
        // onCreate.
        handler = Handler()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the service is started with startForegroundService, which requires
            // startForeground to follow promptly.
            startForeground(NOTIF_ID, createNotification())
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        // Stop the service if the sync has not finished within five minutes
        timeOutHandler = Handler { message: Message? ->
            Log.v(
                TAG,
                "time out "
            )
            stopService()
            true
        }
        val msg = timeOutHandler!!.obtainMessage()
        msg.what = 0
        // 5 * 60 * 1000 = 300000 ms; the callback ignores the message contents, so what = 0 only
        // marks it.
        timeOutHandler!!.sendMessageDelayed(msg, 5 * 60 * 1000.toLong())
        SiblingRequestManager.getInstance(this).resetSiblingTime()
        SyncAccountsService.startService(this)
        TmContacts.reset()
        if (CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
            PhoneIDCache.getInstance().initDeviceContacts(this)
        }




        // START_STICKY lets the system recreate the service after a kill and call this again with
        // a null intent, which reruns the whole sequence; the intent is never read.
        return START_STICKY
    }


    fun stopService() {
        Log.d(TAG, "stopService")
        // Stores the stop time in epoch milliseconds under last_sync_contact before the service
        // stops.
        PrefManager.setLongPref(
            this,
            R.string.last_sync_contact,
            System.currentTimeMillis()
        )
        stopSelf()
    }

    private fun createNotification(): Notification {
        Log.d(TAG, "createNotification")
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                SYNC_SERVIC_NOTIFICATION_ID,
                SYNC_SERVIC_NOTIFICATION_CHANEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            mChannel.setShowBadge(false)
            // A null channel sound keeps notifications on this channel silent, matching
            // setSound(null) on the builder.
            mChannel.setSound(null, null)
            manager.createNotificationChannel(mChannel)
        }

        val title = getString(R.string.message_sync_contacts_notification_title)

        val notification = NotificationCompat.Builder(this, SYNC_SERVIC_NOTIFICATION_ID)
            .setContentTitle(getString(R.string.message_sync_contacts_notification_title))
            .setContentText(title)
            .setSmallIcon(R.drawable.icon_notification)
            .setAutoCancel(true)
            .setSound(null)
            .setOnlyAlertOnce(true)
            .build()

        return notification
    }


    private fun updateNotification() {
        Log.d(TAG, "updateNotification")
        val notification: Notification = createNotification()
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(NOTIF_ID, notification)
    }

    /**
     * Any JobEvent ends the service whatever its contents; with the default thread mode it runs on
     * the posting thread.
     */
    @Subscribe
    fun onMessageEvent(event: JobEvent) {
        stopService();
    }
}
