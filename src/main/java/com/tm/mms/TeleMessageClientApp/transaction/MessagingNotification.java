package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.MultiPopUpActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's notifications: one per conversation with unread incoming messages (with reply and
 * mark-read actions that NotificationReceiver handles) under a summary, the failed-send
 * notification, and the sign-in notification shown when a push arrives before sign-in.
 */
public class MessagingNotification
{
    private static final String TAG = "MessagingNotification";

    private static final String CHANNEL_MESSAGES = "com.tm.mms.TeleMessageClientApp.clalit.notification_id";
    private static final String CHANNEL_LOGIN = "com.tm.mms.TeleMessageClientApp.clalit.login_id";
    private static final String GROUP_NEW_MESSAGES = "com.tm.mms.TeleMessageClientApp.clalit.NEW_MESSAGES";
    private static final String KEY_TEXT_REPLY = "key_text_reply";

    /** Summary of the per-conversation notifications; the conversation list cancels it. */
    public static final int NEW_MESSAGES_NOTIFICATION_ID = 239;
    /** The sign-in notification; the conversation list cancels it too. */
    public static final int LOGIN_NOTIFICATION_ID = 2000003;
    public static final int MESSAGE_FAILED_NOTIFICATION_ID = 789;

    private static final int SMS_FAILED_TYPE = 5;
    private static final int MMS_PERMANENT_ERROR_TYPE = 10;

    /** Tag of the conversation notifications, so a thread id never replaces one of the ids above. */
    private static final String CONVERSATION_TAG = "conversation";

    /** Conversation notifications posted by this process, so stale ones can be cancelled. */
    private static final HashSet<Integer> sPostedThreads = new HashSet<Integer>();

    private MessagingNotification()
    {
    }

    /**
     * Brings the notifications in line with the unread messages, without alerting.
     */
    public static void updateNewMessageIndicator(Context context)
    {
        updateNewMessageIndicator(context, false, false, true, null, false);
    }

    /**
     * Posts one notification per conversation with unread incoming messages and removes those of
     * conversations read meanwhile.
     *
     * @param isReminder      an unread reminder: alert again for every conversation
     * @param isNew           messages just arrived in newMsgThreads: alert for those
     * @param isStatusMessage kept for the callers' shape (every caller passes true); the alert
     *                        follows isReminder / isNew
     * @param newMsgThreads   conversations with new messages, null when unknown
     * @param isGroupMuteSound a muted group is among the new messages: alert silently
     */
    public static void updateNewMessageIndicator(Context context, boolean isReminder, boolean isNew,
            boolean isStatusMessage, ArrayList<Long> newMsgThreads, boolean isGroupMuteSound)
    {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        boolean enabled = PrefManager.getBooleanPref(context, R.string.pref_key_enable_notifications, true);
        boolean ip = CommonUtils.getInstance(context).getSupportIpMessaging();
        LinkedHashMap<Long, UnreadThread> unread = enabled ? loadUnread(context, ip) : new LinkedHashMap<Long, UnreadThread>();
        HashSet<Long> newThreads = null;
        if (newMsgThreads != null)
        {
            newThreads = new HashSet<Long>();
            for (Long threadId : newMsgThreads)
            {
                newThreads.add(ip ? CommonUtils.changeToOffsetID(threadId) : threadId);
            }
        }

        boolean alerted = false;
        synchronized (sPostedThreads)
        {
            HashSet<Integer> stale = new HashSet<Integer>(sPostedThreads);
            for (Long threadId : unread.keySet())
            {
                stale.remove((int) threadId.longValue());
            }
            for (Integer id : stale)
            {
                manager.cancel(CONVERSATION_TAG, id);
                sPostedThreads.remove(id);
            }
            if (unread.isEmpty())
            {
                manager.cancel(NEW_MESSAGES_NOTIFICATION_ID);
                if (!stale.isEmpty() && reminders(context))
                {
                    ReminderService.startService(context, ReminderService.STOP);
                }
                finishReminder(isReminder);
                return;
            }

            boolean preview = FlavorConfig.instance().ignoreSecurityForNotification(context);
            boolean sound = !isReminder || PrefManager.getBooleanPref(context, R.string.pref_reminder_sound_cb_key, true);
            boolean popup = isNew && !isReminder && newThreads != null && PrefManager.getBooleanPref(context, R.string.pref_enable_popup_key, false);
            int total = 0;
            for (UnreadThread thread : unread.values())
            {
                total += thread.count;
                boolean alert = isReminder || (isNew && (newThreads == null || newThreads.contains(thread.threadId)));
                boolean silent = !alert || thread.muted || isGroupMuteSound;
                int id = (int) thread.threadId;
                manager.notify(CONVERSATION_TAG, id, buildConversationNotification(context, thread, preview, silent, sound));
                sPostedThreads.add(id);
                alerted |= alert && !isReminder;
                if (popup && alert && !thread.muted)
                {
                    showPopup(context, thread, ip);
                }
            }
            NotificationCompat.Builder summary = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle(context.getString(R.string.app_label))
                    .setContentText(unreadText(context, total))
                    .setNumber(total)
                    .setGroup(GROUP_NEW_MESSAGES)
                    .setGroupSummary(true)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setContentIntent(openConversationIntent(context, unread.values().iterator().next().threadId));
            manager.notify(NEW_MESSAGES_NOTIFICATION_ID, summary.build());
        }
        // New unread messages (re)start the unread reminders (ReminderService, alarms).
        if (alerted && reminders(context))
        {
            ReminderService.startService(context, ReminderService.START_SERVICE);
        }
        finishReminder(isReminder);
    }

    private static boolean reminders(Context context)
    {
        return PrefManager.getBooleanPref(context, R.string.pref_reminder_cb_key, false);
    }

    /** A reminder's notifications are up: the reminder job waiting for it may finish. */
    private static void finishReminder(boolean isReminder)
    {
        if (isReminder)
        {
            EventBus.getDefault().post(new ReminderEvent());
        }
    }

    /**
     * Opens the incoming-message pop-up (MultiPopUpActivity) on the conversation's newest unread
     * message. IP messages go with their ids in the offset form; SMS rows are marked as SMS.
     */
    private static void showPopup(Context context, UnreadThread thread, boolean ip)
    {
        if (thread.messageId <= 0)
        {
            return;
        }
        Intent popup = new Intent(context, MultiPopUpActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("com.tm.mmssms.EXTRAS_MESSAGE_ID", ip && thread.isSms ? CommonUtils.changeToOffsetID(thread.messageId) : thread.messageId)
                .putExtra("com.tm.mmssms.EXTRAS_THREAD_ID", thread.threadId)
                .putExtra("com.tm.mmssms.EXTRAS_IS_SMS", thread.isSms)
                .putExtra("com.tm.mmssms.EXTRAS_MESSAGE_BODY", thread.lastText)
                .putExtra("com.tm.mmssms.EXTRAS_FROM_ADDRESS", thread.address)
                .putExtra("com.tm.mmssms.EXTRAS_MESSAGE_TIME", android.text.format.DateFormat.getTimeFormat(context).format(new java.util.Date(thread.date)))
                .putExtra("com.tm.mmssms.EXTRAS_SERVER_MESSAGE_ID", thread.serverMessageId);
        try
        {
            context.startActivity(popup);
        } catch (RuntimeException e)
        {
            Log.w(TAG, "no pop-up: " + e);
        }
    }

    /**
     * Shows, or removes, the notification about messages that could not be sent: SMS in the
     * failed box and multimedia messages with a permanent send error.
     */
    public static void updateSendFailedNotification(Context context)
    {
        boolean ip = CommonUtils.getInstance(context).getSupportIpMessaging();
        int failed = count(context, store(Telephony.Sms.CONTENT_URI, ip), "type = ?", String.valueOf(SMS_FAILED_TYPE))
                + count(context, store(Telephony.MmsSms.PendingMessages.CONTENT_URI, ip), "err_type >= ?",
                String.valueOf(MMS_PERMANENT_ERROR_TYPE));
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (failed == 0)
        {
            manager.cancel(MESSAGE_FAILED_NOTIFICATION_ID);
            return;
        }
        Intent open = FlavorConfig.instance().createIntentFroActiveUser(context, null, true);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(context.getString(R.string.app_label))
                .setContentText(context.getString(R.string.message_failed))
                .setNumber(failed)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, MESSAGE_FAILED_NOTIFICATION_ID, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | immutable()));
        manager.notify(MESSAGE_FAILED_NOTIFICATION_ID, builder.build());
    }

    /**
     * Asks the user to sign in: shown when messages wait on the server before the app is
     * activated. Opens the app's launcher screen.
     */
    public static void setLoginNotification(Context context)
    {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null)
        {
            launch = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        }
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_LOGIN)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(context.getString(R.string.app_label))
                .setContentText(context.getString(R.string.notification_sign_in))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, LOGIN_NOTIFICATION_ID, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | immutable()));
        NotificationManagerCompat.from(context).notify(LOGIN_NOTIFICATION_ID, builder.build());
    }

    public static void caneclLoginnotification(Context context)
    {
        cancelNotification(context, LOGIN_NOTIFICATION_ID);
    }

    public static void cancelNotification(Context context, int notificationId)
    {
        NotificationManagerCompat.from(context).cancel(notificationId);
        NotificationManagerCompat.from(context).cancel(CONVERSATION_TAG, notificationId);
        synchronized (sPostedThreads)
        {
            sPostedThreads.remove(notificationId);
        }
    }

    /**
     * The text typed into a notification's reply field, or null.
     */
    public static CharSequence getReplyMessage(Intent intent)
    {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        return remoteInput == null ? null : remoteInput.getCharSequence(KEY_TEXT_REPLY);
    }

    private static android.app.Notification buildConversationNotification(Context context, UnreadThread thread,
            boolean preview, boolean silent, boolean sound)
    {
        int requestCode = (int) thread.threadId;
        String title = thread.title(context);
        String text = preview && !TextUtils.isEmpty(thread.lastText) ? thread.lastText : unreadText(context, thread.count);

        Intent replyIntent = new Intent(context, NotificationReceiver.class)
                .setAction(NotificationReceiver.reply)
                .putExtra("id", thread.threadId);
        PendingIntent replyPending = PendingIntent.getBroadcast(context, requestCode, replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | mutable());
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(0,
                context.getString(R.string.notification_reply), replyPending)
                .addRemoteInput(new RemoteInput.Builder(KEY_TEXT_REPLY)
                        .setLabel(context.getString(R.string.notification_reply)).build())
                .build();

        Intent readIntent = new Intent(context, NotificationReceiver.class)
                .setAction(NotificationReceiver.read)
                .putExtra("id", thread.threadId);
        PendingIntent readPending = PendingIntent.getBroadcast(context, requestCode, readIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutable());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(preview ? title + ": " + text : title)
                .setWhen(thread.date)
                .setShowWhen(true)
                .setNumber(thread.count)
                .setGroup(GROUP_NEW_MESSAGES)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOnlyAlertOnce(silent)
                .setSilent(silent)
                .setContentIntent(openConversationIntent(context, thread.threadId))
                .addAction(replyAction)
                .addAction(0, context.getString(R.string.notification_mark_read), readPending);
        if (preview)
        {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }
        if (!silent && sound)
        {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        return builder.build();
    }

    /**
     * Opens the main screen, which then opens the conversation (extras "open_compose" and "id").
     */
    private static PendingIntent openConversationIntent(Context context, long threadId)
    {
        Intent open = FlavorConfig.instance().createIntentFroActiveUser(context, null, true);
        open.putExtra("open_compose", true);
        open.putExtra("id", threadId);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, (int) threadId, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable());
    }

    /**
     * Unread incoming SMS and multimedia messages per conversation, newest conversation first.
     * Hidden conversations and conversations whose notifications are off are left out. With IP
     * messaging the conversations are keyed by their local (offset) thread id.
     */
    private static LinkedHashMap<Long, UnreadThread> loadUnread(Context context, boolean ip)
    {
        LinkedHashMap<Long, UnreadThread> threads = new LinkedHashMap<Long, UnreadThread>();
        ContentResolver resolver = context.getContentResolver();
        Cursor sms = SqliteWrapper.query(context, resolver, store(Telephony.Sms.Inbox.CONTENT_URI, ip),
                new String[] { "thread_id", "address", "body", "date", "_id", "server_msg_id" }, "read = ?", new String[] { "0" }, "date DESC");
        if (sms != null)
        {
            try
            {
                while (sms.moveToNext())
                {
                    add(context, threads, threadKey(sms.getLong(0), ip), sms.getString(1), sms.getString(2), sms.getLong(3),
                            sms.getLong(4), sms.getLong(5), true);
                }
            } finally
            {
                sms.close();
            }
        }
        Cursor mms = SqliteWrapper.query(context, resolver, store(Telephony.Mms.Inbox.CONTENT_URI, ip),
                new String[] { "thread_id", "sub", "date", "_id", "server_msg_id", "ct_t" }, "read = ?", new String[] { "0" }, "date DESC");
        if (mms != null)
        {
            try
            {
                while (mms.moveToNext())
                {
                    String subject = mms.getString(1);
                    // an incoming IP multimedia message keeps its sender in ct_t
                    add(context, threads, threadKey(mms.getLong(0), ip), ip ? mms.getString(5) : null,
                            TextUtils.isEmpty(subject) ? context.getString(R.string.notification_multimedia_message) : subject,
                            mms.getLong(2) * 1000L, mms.getLong(3), mms.getLong(4), false);
                }
            } finally
            {
                mms.close();
            }
        }
        return threads;
    }

    private static void add(Context context, LinkedHashMap<Long, UnreadThread> threads, long threadId, String address,
            String text, long date, long messageId, long serverMessageId, boolean isSms)
    {
        if (threadId <= 0)
        {
            return;
        }
        UnreadThread thread = threads.get(threadId);
        if (thread == null)
        {
            ThreadObj obj = ThreadsStorage.getInstance(context).getObj(threadId, null);
            boolean muted = obj != null && obj.isMutedNow();
            if (obj != null && (obj.getHide() != 0 || (!muted && Boolean.FALSE.equals(obj.getShowNotification()))))
            {
                return;
            }
            thread = new UnreadThread(threadId, muted);
            threads.put(threadId, thread);
        }
        thread.count++;
        if (date >= thread.date)
        {
            thread.date = date;
            thread.lastText = text;
            thread.messageId = messageId;
            thread.serverMessageId = serverMessageId;
            thread.isSms = isSms;
            if (address != null)
            {
                thread.address = address;
            }
        }
    }

    private static long threadKey(long storedThreadId, boolean ip)
    {
        return ip ? CommonUtils.changeToOffsetID(storedThreadId) : storedThreadId;
    }

    private static int count(Context context, Uri uri, String selection, String arg)
    {
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri, new String[] { "_id" },
                selection, new String[] { arg }, null);
        if (c == null)
        {
            return 0;
        }
        try
        {
            return c.getCount();
        } finally
        {
            c.close();
        }
    }

    private static Uri store(Uri uri, boolean ip)
    {
        return ip ? CommonUtils.appendIPParameter(uri) : uri;
    }

    private static String unreadText(Context context, int count)
    {
        return count == 1 ? context.getString(R.string.one_unread_message)
                : count + " " + context.getString(R.string.unread_messages);
    }

    private static int immutable()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private static int mutable()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }

    private static class UnreadThread
    {
        final long threadId;
        final boolean muted;
        int count;
        long date = -1;
        String lastText;
        String address;
        long messageId;
        long serverMessageId;
        boolean isSms;

        UnreadThread(long threadId, boolean muted)
        {
            this.threadId = threadId;
            this.muted = muted;
        }

        String title(Context context)
        {
            try
            {
                String names = Conversation.get(context, threadId, true).getDisplayNames();
                if (!TextUtils.isEmpty(names))
                {
                    return names;
                }
            } catch (RuntimeException e)
            {
                Log.w(TAG, "no conversation for thread " + threadId + ": " + e);
            }
            if (!TextUtils.isEmpty(address))
            {
                String name = Contact.get(address, true).getName();
                return TextUtils.isEmpty(name) ? address : name;
            }
            return context.getString(R.string.unknown_sender);
        }
    }
}
