/*
 * Runs notification reply and mark-as-read actions as queued background work and reacts to the
 * outcome of the network send. startEventService and startReadService build intents carrying the
 * action plus "text" and "id" extras and enqueue them, and onHandleWork branches on that action. A
 * send adds the signature, builds a request map through
 * TMSendIPMessageManager.prepareSendingMessage, sends it as a group request or through
 * SendHandler, marks the thread read, may refresh the keep-alive and cancels the notification.
 * onSuccess and onFailure are the request callbacks; failures are either queued for retry while
 * offline or handed to fallback handling, and both end by notifying observers.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequestRetrier;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SendHandler;
import com.tm.mms.TeleMessageClientApp.ui.NetworkService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/*
 * Handles replies and mark-as-read actions from notifications as queued background work.
 */
public class NotificationIntentSender extends JobIntentService implements ITMRequest
{

    public static final String ACTION_SEND = "com.tm.mms.TeleMessageClientApp.clalit.transaction.send_event";
    public static final String ACTION_MARK_AS_READ = "com.tm.mms.TeleMessageClientApp.clalit.transaction.mark_as_read_event";

    static void enqueueWork(Context context, Intent work)
    {
        // Every enqueue uses job id 1901; JobIntentService expects one fixed id per service class.
        enqueueWork(context, NotificationIntentSender.class, 1901, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_SEND.equals(action))
        {
            // A missing id extra yields 0; NotificationReceiver only enqueues ids above 0.
            long threadId = intent.getLongExtra("id", 0);
            Conversation conversation = Conversation.get(this, threadId, true);
            HashMap<Integer, Object> hashMapRequest;
            // The signed text is built once and passed as three of the request arguments, so all
            // of them carry the signature.
            String inputMessage = SignatureUtils.addSignature(this, intent.getStringExtra("text"), conversation.getUri(), conversation.getLocalThreadId());
            hashMapRequest = (HashMap<Integer, Object>) TMSendIPMessageManager.prepareSendingMessage(conversation.getRecipients().getNumbers(),
                    inputMessage,
                    inputMessage,
                    -1,
                    conversation,
                    "",
                    inputMessage,
                    NotificationIntentSender.this,
                    -1L, 0,
                    CommonUtils.generateUniqueID(),
                    false);
            // A group id above 0 selects the group request, tagged with ID 2, which onFailure
            // routes into the offline-retry branch.
            if (conversation.getGroupId() > 0)
            {
                Log.d("NotificationReceiver", "sendIPSmsWorker- GET_SEND_GROUP_MESSAGE_REQUEST");
                TMNetworkManager.getInstance().TMGetSendGroupMessageRequest(NotificationIntentSender.this, NotificationIntentSender.this, hashMapRequest).setID(2);
            } else
            {
                Log.d("NotificationReceiver", "sendIPSmsWorker- IS_ALIVE_REQUEST_ID");
                new SendHandler(this, hashMapRequest, this).prepareToSendMessage();
            }

            // The thread is marked read once the send has been started, without waiting for the
            // send's result.
            conversation.markAsRead();

            if (FlavorConfig.instance().needKeepAlive())
            {
                // With no stored time the default 0 makes the difference huge, so the first reply
                // always refreshes the keep-alive.
                final long keepAliveLastTime = PrefManager.getLongPref(this, R.string.keep_alive_last_time, 0);
                final long diff = System.currentTimeMillis() - keepAliveLastTime;

                // Four minutes is 240000 ms: a keep-alive stored five minutes ago gives 300000,
                // which triggers setKeepAlive; three minutes ago gives 180000 and skips it.
                if (diff > TimeUnit.MINUTES.toMillis(4))
                {
                    TMNetworkManager.getInstance().setKeepAlive(this);
                }
            }

            // Removes the notification whose id is the thread id narrowed to int; the mark-read
            // branch below does not cancel anything.
            MessagingNotification.cancelNotification(this, (int) threadId);
        } else if (ACTION_MARK_AS_READ.equals(action))
        {
            long threadId = intent.getLongExtra("id", 0);
            Conversation.get(this, threadId, true).markAsRead();

            if (FlavorConfig.instance().needKeepAlive())
            {
                final long keepAliveLastTime = PrefManager.getLongPref(this, R.string.keep_alive_last_time, 0);
                final long diff = System.currentTimeMillis() - keepAliveLastTime;

                if (diff > TimeUnit.MINUTES.toMillis(4))
                {
                    TMNetworkManager.getInstance().setKeepAlive(this);
                }
            }
        }
    }

    public static void startEventService(Context context, String msgBody, long threadId)
    {
        Log.d("NotificationIntentSender", "startService");
        Intent intent = new Intent(context, NotificationIntentSender.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra("text", msgBody);
        intent.putExtra("id", threadId);
        NotificationIntentSender.enqueueWork(context, intent);
    }

    public static void startReadService(Context context, long threadId)
    {
        Log.d("NotificationIntentSender", "startService");
        Intent intent = new Intent(context, NotificationIntentSender.class);
        intent.setAction(ACTION_MARK_AS_READ);
        intent.putExtra("id", threadId);
        NotificationIntentSender.enqueueWork(context, intent);
    }

    @Override
    public void onSuccess(final TMRequest request, final Object response)
    {
        // Success only raises the observer event so listeners can refresh; no message state is
        // changed here.
        CommonUtils.sendObserverEvent(this);
    }

    @Override
    public void onFailure(final TMRequest request, final Object response)
    {
        // The failure response is taken to be the same request map that was sent, so it can be
        // retried or rerouted.
        HashMap<Integer, Object> hashMapRequest = CommonUtils.uncheckedCast(response);
        // ID 1 failures: in IP-only mode, being offline signs the message for retry type 1 and
        // schedules the NetworkService job, while being online hands it to handleFailedToSend;
        // otherwise it moves to native messaging, as multimedia when key 15 is set and as SMS when
        // it is not.
        if (request.getID() == 1)
        {
            if (CommonUtils.getInstance(this).onlyIpMessaing())
            {
                if (!CommonUtils.isWifiOr3GConnection(this))
                {
                    TMRequestRetrier.signTheMsg(hashMapRequest, this, 1);
                    NetworkService.scheduleJob(this);
                } else
                {
                    TMSendIPMessageManager.handleFailedToSend(this, hashMapRequest);
                }
            } else
            {
                if (hashMapRequest.get(15) != null)
                {
                    TMSendIPMessageManager.moveIpMultiMediaToNative(this, hashMapRequest, false);
                } else
                {
                    TMSendIPMessageManager.moveIpSmsToNative(this, hashMapRequest);
                }
            }
        } else if (request.getID() == 2 || request.getID() == 3
                || request.getID() == 4)
        {
            // IDs 2 to 4 share one path: offline signs the message with a retry type equal to the
            // request ID and starts NetworkService with state 1, for example a failed group send
            // becomes type 2; online goes to handleFailedToSend.
            if (!CommonUtils.isWifiOr3GConnection(this))
            {
                int type = 0;
                switch (request.getID())
                {
                    case 2:
                        type = 2;
                        break;
                    case 3:
                        type = 3;
                        break;
                    case 4:
                        type = 4;
                        break;
                }
                TMRequestRetrier.signTheMsg(hashMapRequest, this, type);

                final Intent i = new Intent(this, NetworkService.class);
                i.putExtra("state", 1);
                this.startService(i);
            } else
            {
                TMSendIPMessageManager.handleFailedToSend(this, hashMapRequest);
            }
        }
        // Runs after every failure, including IDs outside 1 to 4 that skip both branches.
        CommonUtils.sendObserverEvent(this);
    }
}
