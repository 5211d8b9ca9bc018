/*
 * Lets the user confirm and carry out deleting the selected messages, either on this device only
 * or, through server requests, for every recipient. startDeleteMessages checks whether all items
 * qualify for delete-for-everyone and then shows a matching confirmation dialog. Delete-for-me
 * removes rows on a background thread, while delete-for-everyone may first show a one-time
 * disclaimer and then sends a request per eligible item. All steps read the same activity and list
 * when they run.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMgObj;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.requests.DeletForAllHandler;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DeleteEvent;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DeleteMesseageManager {

    /**
     * Selected messages, held by reference, so the worker thread and the delete-for-all loop see
     * the list's contents at click time, not at construction.
     */
    List<MessageItem> list;

    private Activity activity;

    public DeleteMesseageManager(final Activity context, final List<MessageItem> list) {
        this.activity = context;
        this.list = list;
    }


    /**
     * Entry point: locked is passed as true, so the dialog uses the locked wording. The
     * delete-for-everyone button appears only when every selected item qualifies.
     */
    public void startDeleteMessages() {
        // Confirm deletion dialog
        confirmDeleteDialog(new DeleteSelectedMessagesListener(), true, messageCanDeleteForAll(), list.size());
    }

    /**
     * Title and message depend on count (one versus several) and locked; for example, count 1 with
     * locked true gives the one-locked title and locked message. When canReportDelete is true,
     * listener's button becomes delete-for-me and a neutral delete-for-everyone button is added.
     */
    private void confirmDeleteDialog(final DialogInterface.OnClickListener listener, boolean locked, boolean canReportDelete, int count) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        int title;
        if (count == 1) {
            title = R.string.confirm_dialog_title;
            if (locked) {
                builder.setTitle(R.string.confirm_dialog_one_locked_title);
                builder.setMessage(R.string.confirm_delete_locked_message);
            } else {
                builder.setTitle(title);
                builder.setMessage(R.string.confirm_delete_message);
            }
        } else {
            title = R.string.confirm_dialog_title;
            if (locked) {
                builder.setTitle(R.string.confirm_dialog_locked_title);
                builder.setMessage(R.string.confirm_delete_selected_messages_bookmarked);
            } else {
                builder.setTitle(title);
                builder.setMessage(R.string.confirm_delete_selected_messages);
            }
        }
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        if (canReportDelete) {
            builder.setNeutralButton(R.string.delete_for_everyone, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag defaults to true, so the first delete-for-everyone goes through the
                    // disclaimer. After it is accepted the flag is false, and later taps send
                    // requests directly.
                    if (PrefManager.getBooleanPref(activity, R.string.delete_for_all_flag, true)) {
                        showDis();
                    } else {
                        startDeleteForAll();
                    }
                }
            }).setPositiveButton(R.string.delete_for_me, listener);
        } else {
            builder.setPositiveButton(R.string.delete, listener);
        }
        AlertDialog dialog = builder.show();
        IdleTimeManager.getInstance().setDialogCallback(dialog);
    }

    /**
     * The app label fills both placeholders. Only OK clears the flag and proceeds; cancelling
     * leaves the flag true and sends nothing.
     */
    private void showDis() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(null);
        builder.setMessage(activity.getString(R.string.delete_for_all_disclaimer, activity.getString(R.string.app_label), activity.getString(R.string.app_label)));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
             PrefManager.setBooleanPref(activity, R.string.delete_for_all_flag, false);
                startDeleteForAll();
            }
        });
        android.app.AlertDialog dialog = builder.show();
        IdleTimeManager.getInstance().setDialogCallback(dialog);
    }

    /**
     * Deletes on a new thread so content-provider work stays off the UI thread. One DeleteEvent is
     * posted after the whole list is processed.
     */
    private class DeleteSelectedMessagesListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A null list skips the loop, but the DeleteEvent is still posted.
                    for (int i = 0; list != null && i < list.size(); i++) {
                        long msgId = list.get(i).getMessageId();

                        SplitMgObj splitMgObj = SplitMsgStorage.getInstance()
                                .getSplitMsgObjByIds(list.get(i).getThreadId(),
                                        msgId, activity);
                        // For a split message, its stored record is removed and the SMS rows of
                        // the other ids are deleted. The loop starts at index 1, so the first id
                        // in the split list is not deleted here.
                        if (splitMgObj != null) {
                            ArrayList<Long> splits = splitMgObj.getMessagesIds();
                            SplitMsgStorage.getInstance()
                                    .deleteSplitMsgFromDataStorage(splitMgObj.getMessagesIds(),
                                            splitMgObj.getThreadId(), activity);
                            for (int a = 1; a < splits.size(); a++) {
                                long id = splits.get(a);
                                SqliteWrapper.deleteFixed(activity, activity.getContentResolver(),
                                        ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id), null, null);
                            }
                        }


                        boolean isMms = list.get(i).isMms();
                        Uri uri;

                        if (isMms) {
                            uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, msgId);
                        } else {
                            uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId);
                        }
                        uri = UriChooser.getUri(uri);
                        // For offset ids the URI gets the IP parameter, and MMS items also drop
                        // their cached IP item and preview bitmap.
                        if (CommonUtils.isOffsetID(msgId)) {
                            uri = CommonUtils.appendIPParameter(uri);
                            if (isMms) {
                                CommonUtils.getInstance(activity.getApplicationContext()).removeIPMsgItem(msgId);
                                CommonUtils.getInstance(activity.getApplicationContext()).removePreviewBitmap(msgId);
                            }
                        }

                        // rows is only logged; priority and callback entries for the id are
                        // removed even when nothing was deleted.
                        int rows = SqliteWrapper.delete(activity.getApplicationContext(), activity.getContentResolver(),
                                uri, null, null);

                        PriorityStorage.deletePriorityByMsgId(msgId, activity);
                        CallbackStorage.deleteCallbackByMsgId(msgId, activity);
                        Log.d("DELETE", "IS DELETE = " + rows);
                    }

                    EventBus.getDefault().post(new DeleteEvent());
                }
            });
            thread.start();
        }
    }


    /**
     * Sends one request per item whose local and server ids are both above zero; other items are
     * skipped without notice. MMS items also pass their id and URI for the parts.
     */
    private void startDeleteForAll() {
        for (MessageItem item : list) {
            if (item.mMsgId > 0 && item.mServerMsgId > 0) {
                DeletForAllHandler deletForAllHandler = new DeletForAllHandler(activity);
                com.tm.mms.TeleMessageClientApp.data.Conversation conversation = Conversation.get(activity, item.getThreadId(), true);
                deletForAllHandler.buildTask(conversation, item.mServerMsgId, item.mMsgId, item.isMms());
                if (item.isMms()) {
                    deletForAllHandler.setMmsPart(item.mMsgId, item.mMessageUri);
                }
                deletForAllHandler.send();
            }

        }
    }


    /**
     * Returns true only if every item is a sent IP message under an hour old by server time and
     * isDeletedMessage does not flag its body; an empty list gives true. Example: server time
     * 5,000,000 ms and an MMS date of 2,000 s gives 3,000,000 < 3,600,000, so it passes. An SMS
     * dated 1,000,000 ms gives a difference of 4,000,000 and fails.
     */
    private boolean messageCanDeleteForAll() {
        ServerTimeManager serverTimeManager = ServerTimeManager.get(activity);
        long serverTime = serverTimeManager.getAsyncServerTime();
        for (MessageItem item : list) {
            boolean b = item.isMms();
            // MMS dates are stored in seconds, SMS dates in milliseconds
            long multiply = b ? 1000 : 1;
            if (!(item.isIPMessage() && item.isMessageSent() && (serverTime - (item.mDate * multiply)) < 3600000L && !DeletForAllHandler.isDeletedMessage(activity, item.mBody))) {
                return false;
            }
        }
        return true;
    }

}
