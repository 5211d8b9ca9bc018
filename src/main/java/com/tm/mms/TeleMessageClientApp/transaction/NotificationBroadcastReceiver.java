/*
 * Turns a reply typed into a notification into a sent message on the same thread.
 * getReplyMessageIntent packs the reply action, phone number and thread id into an intent aimed at
 * this receiver. onReceive unpacks them, takes the typed text from
 * MessagingNotification.getReplyMessage and hands everything to handleSendMessage.
 * handleSendMessage always marks the conversation read first and then calls sendMsg. sendMsg
 * builds a WorkingMessage for that conversation with a single recipient and sends it with
 * sendFromPopUp.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;

import java.util.ArrayList;
import java.util.List;

public class NotificationBroadcastReceiver extends BroadcastReceiver
{

    private static final String KEY_PHONE_NUMBER = "key_phone_number";
    private static final String KEY_THREAD_ID = "key_thread_id";
    private static final String REPLY_ACTION = "com.tm.mms.TeleMessageClientApp.clalit.transaction.REPLY_ACTION";

    /**
     * Returns an intent that sends a reply to {@code phoneNumber} in the thread with {@code threadId}.
     */
    public static Intent getReplyMessageIntent(final Context context, final String phoneNumber, final int threadId)
    {
        final Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction(REPLY_ACTION);
        intent.putExtra(KEY_PHONE_NUMBER, phoneNumber);
        intent.putExtra(KEY_THREAD_ID, threadId);

        return intent;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        String action = intent.getAction();

        if (REPLY_ACTION.equals(action))
        {
            CharSequence reply = MessagingNotification.getReplyMessage(intent);
            String phoneNumber = intent.getStringExtra(KEY_PHONE_NUMBER);
            // A missing thread id extra falls back to 0, which is then used as-is for both the
            // mark-read and the send lookups.
            int threadId = intent.getIntExtra(KEY_THREAD_ID, 0);
            // A null reply is passed on as null so that sendMsg can drop it; the thread is still
            // marked read.
            handleSendMessage(context, reply == null ? null : reply.toString(), phoneNumber, threadId);
        }
    }

    private void handleSendMessage(final Context context, final String msg, final String phoneNumber, final int threadId)
    {
        // Marking read comes before the empty-text check in sendMsg, so even an empty reply clears
        // the thread's unread state.
        markAsRead(context, threadId);
        sendMsg(context, msg, phoneNumber, threadId);
    }

    protected void markAsRead(final Context context, final int threadId)
    {
        Conversation.get(context, threadId, false).markAsRead();
    }

    private void sendMsg(final Context context, final String msg, final String phoneNumber, final int threadId)
    {
        // Null or empty text returns here without building any message.
        if (TextUtils.isEmpty(msg))
        {
            return;
        }

        Conversation conversation = Conversation.get(context, threadId, false);
        // Every listener callback is empty, so progress and results of this send are not reported
        // back through this receiver.
        WorkingMessage workingMessage = WorkingMessage.createEmpty(context, new WorkingMessage.MessageStatusListener()
        {

            @Override
            public void onProtocolChanged(final boolean mms)
            {

            }

            @Override
            public void onAttachmentChanged()
            {

            }

            @Override
            public void onPreMessageSent()
            {

            }

            @Override
            public void onMessageSent()
            {

            }

            @Override
            public void onMaxPendingMessagesReached()
            {

            }
        });
        workingMessage.setConversation(conversation);
        // Only the phone number from the intent is set as recipient, whatever else the
        // conversation holds.
        final List<String> recipient = new ArrayList<>();
        recipient.add(phoneNumber);
        workingMessage.setWorkingRecipients(recipient);
        workingMessage.setText(msg);
        workingMessage.sendFromPopUp();
    }
}
