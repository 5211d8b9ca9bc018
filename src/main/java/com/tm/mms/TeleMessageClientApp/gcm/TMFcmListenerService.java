/*
 * Receives Firebase push messages and turns the message's "Type" data value into server work: it
 * queues operation ids in TaskHandlerManager, schedules a job, refreshes archive settings or
 * starts an incoming call, then starts the queued run with a priority taken from the push.
 * Messages are handled only for an activated user or when the build flavor uses a token. Token
 * refreshes are passed to CommonUtils.getFcmToken.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.archive.ArchiveManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.comunication.RunServerJob;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager;
import com.tm.mms.TeleMessageClientApp.server.network.GetGroupListener;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.Map;

public class TMFcmListenerService extends FirebaseMessagingService{

    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FirebaseMessagingService: onMessageReceived");

        Map data = remoteMessage.getData();
        Log.d(TAG, "data: " + data.toString());
        Log.d(TAG, "FirebaseMessagingService TTL: " + remoteMessage.getTtl());
        Log.d(TAG, "FirebaseMessagingService Priority is:" + remoteMessage.getPriority() + " " + (remoteMessage.getPriority() == 1 ? "high " : "normal ") );
        Log.d(TAG, "FirebaseMessagingService getOriginalPriority is:" + remoteMessage.getOriginalPriority());
        Log.d(TAG, "FirebaseMessagingService sent " + (System.currentTimeMillis() - remoteMessage.getSentTime()) + " ago ");


        // The standby-bucket query exists only from Android P, so older versions skip this log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
            Log.d(TAG, "FirebaseMessagingService queryUsageStats " + usageStatsManager.getAppStandbyBucket());
        }

        boolean activatedUser = PrefManager.getBooleanPref(this, R.string.signin_is_activated_key, false);
        // When neither condition holds, the push is dropped after the logging above.
        if (activatedUser || FlavorConfig.instance().useToken()) {
            // The type is compared case-insensitively; a missing or unknown type queues nothing
            // but still reaches the run step below.
            String action = (String) data.get("Type");

            Intent i = new Intent();
            boolean startOperationNeeded = true;
            if (action != null) {
                if (action.equalsIgnoreCase("Get Inbox")) {
                    Log.d("TaskHandlerManager", "inside Get Inbox");
                    // After a first full group fetch, only group updates are requested; otherwise
                    // all groups are fetched. For "Get Inbox" the queue order is groups, then
                    // inbox, then folder updates.
                    if (GetGroupListener.GetGroupsWasDone(this)) {
                        TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_GROUP_OPERATION_UPDATE.getID());
                    } else {
                        TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_ALL_GROUPS.getID());
                    }
                    TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_INBOX.getID());
                    TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_FOLDER_UPDATE.getID());

                } else if (action.equalsIgnoreCase("Message Operation")) {
                    TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_FOLDER_UPDATE.getID());

                } else if (action.equalsIgnoreCase("newUpdate")) {
                    TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_USER_UPDATES.getID());
                    ArchiveManager.getInstance(this).callGetSetting(this);

                } else if (action.equalsIgnoreCase("dialogGroupUpdate")) {
                    if (GetGroupListener.GetGroupsWasDone(this)) {
                        TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_GROUP_OPERATION_UPDATE.getID());
                    } else {
                        TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_ALL_GROUPS.getID());
                    }

                } else if (action.equalsIgnoreCase("addressBookUpdate")) {
                    // Only job_type 1 is placed in the extras bundle handed to
                    // RunServerJob.scheduleJob.
                    i.putExtra("job_type", 1);
                    RunServerJob.scheduleJob(this, i.getExtras());

                } else if (action.equalsIgnoreCase("voip") && CommonUtils.getVoiceCallFlag(this)) {
                    WebRtcHelper.startIncomingCall(this);
                    // Returning here skips startRunOperation, so this push does not start queued
                    // server work.
                    return;
                }
            }

            if (activatedUser) {
                // Priority 1 is RemoteMessage.PRIORITY_HIGH, so high-priority pushes run as High
                // and all others as Normal.
                if (startOperationNeeded)
                    TaskHandlerManager.getInstance(this).startRunOperation(this, remoteMessage.getPriority() == 1 ? TaskHandlerManager.Priority.High : TaskHandlerManager.Priority.Normal);
            } else {
                // For a non-activated user in a token flavor, queued actions are not run here; a
                // "Get Inbox" push only raises the sign-in notification.
                if ("Get Inbox".equalsIgnoreCase(action)) {
                    MessagingNotification.setLoginNotification(this);
                }
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.v("TMFcmListenerService", "onNewToken");
        // The refreshed token is handed to CommonUtils.getFcmToken together with this service as
        // the context.
        CommonUtils.getFcmToken(this, s);

    }
}
