/*
 * Runs a "delete for everyone" exchange in both directions over shared fields. Outbound, buildTask
 * prepares a request message whose body carries the server id, send posts it on a background
 * thread, and onSuccess archives the message and replaces it locally with a "you deleted"
 * placeholder. Inbound, isDeleteMSG recognises such a body, deleteExistMessage finds the local
 * copy through searchInfo, and it rewrites the copy only if the requester is the original sender.
 * mServerId, mLocalId, mThreadId, isMms and time are filled by whichever path runs, then read by
 * handelMmsMsg and handleArchiveDelete, so buildTask must come before send.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.archive.ArchiveManager;
import com.tm.mms.TeleMessageClientApp.data.ColumnsMap;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DeleteEvent;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.io.File;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class DeletForAllHandler implements ITMRequest
{
    private final String TAG = "DeleteForAllHandler";
    /**
     * Set by buildTask and passed unchanged to the network request in send; it is null until
     * buildTask runs, so calling send first fails on the map lookup.
     */
    private HashMap<Integer, Object> mData;
    /**
     * Server-side id matched against the server_msg_id column in every update and archive lookup;
     * set by buildTask on the outbound path and by searchInfo on the inbound one.
     */
    private long mServerId;
    private long mLocalId;
    /**
     * Timestamp handed to the archive: server time fetched in send, or the time passed to
     * deleteExistMessage.
     */
    private long time;
    private Context mContext;
    /**
     * Chooses the thread URI in handleArchiveDelete; zero on the inbound path means no matching
     * message was found.
     */
    private long mThreadId;
    /**
     * Selects between rewriting MMS parts through handelMmsMsg and rewriting the SMS body, on both
     * paths.
     */
    private boolean isMms = false;
    private Uri msgUri;
    /**
     * Sender address read by searchInfo and compared with the number that asked for the delete.
     */
    private String mAddress;
    ColumnsMap mColumnsMap;

    /**
     * Keeps the context for all later resolver calls; no message state exists until buildTask or
     * deleteExistMessage sets it.
     */
    public DeletForAllHandler(Context c)
    {
        mContext = c;
        Log.d(TAG, "DeleteForAllHandler");
    }

    /**
     * The body must stay "User <name> requested to delete message <serverId>". isDeleteMSG and
     * deleteExistMessage read the id as the token right after the fixed phrase. For example,
     * "User bob requested to delete message 42" gives "42".
     */
    public DeletForAllHandler buildTask(Conversation conv, long serverId, long localId, boolean isMms)
    {
        Log.d(TAG, "buildTask serverId:" + serverId + " serverId:" + serverId + " isMms:" + isMms);
        String uniqueId = CommonUtils.generateUniqueID();
        mServerId = serverId;
        mLocalId = localId;
        mThreadId = conv.getThreadId();
        TMCredentialsStore prefs = TMCredentialsStore.getInstance();
        String userName = prefs.userName(mContext);
        String body = String.format("User %s requested to delete message %s", userName, serverId);
        // Builds the outgoing message map for all recipient numbers of the conversation, with the
        // request body as its text; the cast only retypes the result to the integer-keyed map used
        // by send.
        mData = CommonUtils.uncheckedCast(TMSendIPMessageManager.prepareSendingMessage(conv.getRecipients().getNumbers(), body,
                body, 129, conv, "", body, mContext, 0L, 0, uniqueId,
                false));
        this.isMms = isMms;
        return this;
    }

    /**
     * Overrides the local id set by buildTask, so it must be called after buildTask.
     */
    public DeletForAllHandler setMmsPart(long localId, Uri uri)
    {
        mLocalId = localId;
        msgUri = uri;
        return this;
    }


    public void send()
    {
        // A new thread does the server time fetch and request setup, so send returns at once; the
        // outcome arrives later through onSuccess.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Captured before the request goes out so handleArchiveDelete in onSuccess has a
                // timestamp to archive with.
                time = ServerTimeManager.get(mContext).getAsyncServerTime();
                // key 8 holds the conversation
                if (((Conversation) mData.get(8)).getGroupId() > 0)
                {
                    // A positive group id goes through the group request, anything else through
                    // the 1:1 request; both pass the constant -4.
                    Log.d(TAG, "send delete for group");
                    TMNetworkManager.getInstance().TMGetSendGroupMessageRequest(mContext, DeletForAllHandler.this,
                            mData, true, -4);
                }
                else
                {
                    Log.d(TAG, "send delete for 1:1");
                    TMNetworkManager.getInstance().getSendMessageRequest(mContext, DeletForAllHandler.this, mData, true)
                            .setID(-4);
                }
            }
        }).start();
    }


    @Override
    public void onSuccess(TMRequest request, Object response)
    {
        Log.d(TAG, "onSuccess");
        // Runs before any row is rewritten, so the archived item is built from the message as it
        // still was.
        handleArchiveDelete(((TMGetSendMessageRequest) request).getReturnId(), false);
        if (isMms)
        {
            handelMmsMsg(R.string.you_delete_this_msg);
        }
        else
        {
            // Sent-box SMS rows with this server id get the placeholder text and are unlocked, so
            // a locked message is replaced as well.
            ContentValues values = new ContentValues(1);
            values.put("body", mContext.getString(R.string.you_delete_this_msg));
            values.put("locked", false);
            Uri uri = Telephony.Sms.Sent.CONTENT_URI;
            int affectRow = SqliteWrapper.update(mContext, mContext.getContentResolver(), uri, values, "server_msg_id=" + mServerId, null);
            Log.d(TAG, "update " + affectRow + " messages");
            // The message_conf rows tied to the local id are then removed.
            String where = "message_id = " + mLocalId;
            affectRow = SqliteWrapper.delete(mContext, mContext.getContentResolver(),
                    TMContentProvider.MESSAGE_CONF_CONTENT_URI, where, null);
            Log.d(TAG, "update " + affectRow + " messages");
        }

        // Both branches end by notifying content observers and posting a DeleteEvent so
        // subscribers can refresh.
        CommonUtils.sendObserverEvent(mContext);
        EventBus.getDefault().post(new DeleteEvent());
    }

    private void handelMmsMsg(int resId)
    {
        // Must run before deletePart: it reads file paths from the part rows, and once those rows
        // are gone the files would stay on disk.
        removePartsFile();
        deletePart(mLocalId);
        // A single plain-text part holding the placeholder string replaces all the removed parts.
        Uri partsUri = Uri.parse("content://mms/" + mLocalId + "/part");
        ContentValues values = new ContentValues();
        values.put("text", mContext.getString(resId));
        values.put("cl", "text_0.txt");
        values.put("cid", "<text_0>");
        values.put("ct", "text/plain");
        SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(partsUri), values);

        // For MMS the local id is negated before matching, so local id 15 deletes rows with
        // message_id = -15.
        String where = "message_id = " + mLocalId * -1;
        int affectRow = SqliteWrapper.delete(mContext, mContext.getContentResolver(),
                TMContentProvider.MESSAGE_CONF_CONTENT_URI, where, null);
        Log.d(TAG, "handelMmsMsg delete fromTableMessageConf:" + affectRow);

        Uri smsUri = CommonUtils.appendIPParameter(Telephony.Mms.CONTENT_URI);
        ContentValues contentValues = new ContentValues(1);
        // The MMS row for this server id gets status 12 and is unlocked.
        contentValues.put("st", 12);
        contentValues.put("locked", false);
        affectRow = SqliteWrapper.update(mContext, mContext.getContentResolver(), smsUri,
                contentValues, "server_msg_id=" + mServerId, null);
        Log.d(TAG, "handelMmsMsg update message status for:" + affectRow);
        // Rebuild the cached item for this message
        IPMsgItem item = CommonUtils.getInstance(mContext).getIPMsgItem(mLocalId);
        if (item != null)
        {
            item.reBuildMsgItem(mContext, mLocalId);
        }
    }

    private void deletePart(long localId)
    {
        // With no selection, this removes every part row of the message.
        Uri uri = Uri.parse("content://mms/" + localId + "/part");
        int res = SqliteWrapper.delete(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(uri), null, null);
        Log.d(TAG, "deletePart msgId=" + localId + " res= " + res);

    }

    private void removePartsFile()
    {
        Uri uri = Uri.parse("content://mms/" + mLocalId + "/part");
        String filePath = null;
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(uri), new String[]{
                "cl", "_id", "_data", "ct"}, null, null, null);
        // Each part whose _data path is non-empty has its file deleted; parts with an empty or
        // null path are skipped.
        while (c.moveToNext())
        {
            filePath = c.getString(c.getColumnIndex("_data"));
            if (!TextUtils.isEmpty(filePath))
            {
                boolean res = new File(filePath).delete();
                Log.d(TAG, "delete file = " + res);
            }
        }
        c.close();
    }

    /**
     * Needs the "User " prefix, the fixed phrase, at least 7 space-separated tokens, and a
     * positive number right after the phrase. A non-numeric token there returns false.
     */
    public static boolean isDeleteMSG(String body)
    {
        if (!TextUtils.isEmpty(body) && body.startsWith("User ") && body.contains(" requested to delete message "))
        {
            // The user name counts toward the token total, so "User bob requested to delete
            // message 42" splits into 7 tokens and a name with spaces adds more.
            String[] splitBody = body.split(" ");
            Log.d("DeletForAllHandler", "body length = " + splitBody.length + " ");
            if (splitBody.length > 6)
            {
                Log.d("DeletForAllHandler", "msgId =" + serverIdToken(body));
            }
            try
            {
                return splitBody.length >= 7 && Long.parseLong(serverIdToken(body)) > 0;
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * The token right after the fixed phrase, so spaces in the user name do not move it. For
     * example, "User Ann Lee requested to delete message 42" gives "42".
     */
    private static String serverIdToken(String body)
    {
        String phrase = " requested to delete message ";
        // Text after the id is dropped: "User bob requested to delete message 42 now" gives "42".
        // If nothing follows the phrase, the result is "", which then fails parseLong.
        return body.substring(body.indexOf(phrase) + phrase.length()).split(" ")[0];
    }

    /**
     * Reads the id without checking, so the body should already have passed isDeleteMSG. The
     * notification indicator is refreshed whether or not a message was changed.
     */
    public void deleteExistMessage(String body, String from, long time, long requestId, boolean isIn)
    {
        this.time = time;
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Parsing happens on the worker thread, so a malformed body throws there rather
                // than in the caller.
                long serverMsgId = Long.parseLong(serverIdToken(body));
                searchInfo(serverMsgId);
                // Changes apply only when a local inbox copy was found and its sender matches the
                // requester; PhoneNumberUtils.compare tolerates formatting differences between the
                // two numbers.
                if (mLocalId > 0 && mThreadId > 0 && PhoneNumberUtils.compare(mAddress, from))
                {
                    handleArchiveDelete(requestId, isIn);
                    if (isMms)
                    {
                        handelMmsMsg(R.string.message_was_deleted);
                    }
                    else
                    {
                        ContentValues values = new ContentValues(1);
                        values.put("body", mContext.getString(R.string.message_was_deleted));
                        values.put("locked", false);
                        // The inbound path rewrites only inbox rows, and it uses the "was deleted"
                        // text instead of the sender-side placeholder.
                        Uri uri = Telephony.Sms.Inbox.CONTENT_URI;
                        SqliteWrapper.update(mContext, mContext.getContentResolver(), uri, values, "server_msg_id=" + mServerId, null);
                        String where = "message_id = " + mLocalId;
                        SqliteWrapper.delete(mContext, mContext.getContentResolver(),
                                TMContentProvider.MESSAGE_CONF_CONTENT_URI, where, null);
                    }
                    CommonUtils.sendObserverEvent(mContext);
                }
                MessagingNotification.updateNewMessageIndicator(mContext, false, true, true, null, false);
            }
        }).start();
    }

    private void searchInfo(long serverMsgId)
    {
        // Stored here so the later update and archive queries use the id from the request body.
        mServerId = serverMsgId;
        //in sms table.
        Uri uri = Telephony.Sms.Inbox.CONTENT_URI;
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri, null,
                "server_msg_id=" + mServerId, null, null);
        // The SMS inbox is searched first, and only the first matching row is used.
        if (cursor != null && cursor.getCount() > 0)
        {
            isMms = false;
            cursor.moveToFirst();
            mLocalId = cursor.getLong(cursor.getColumnIndex("_id"));
            mThreadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
            mAddress = cursor.getString(cursor.getColumnIndex("address"));
            cursor.close();
        }
        else
        {
            Uri.Builder builder = Telephony.Mms.Inbox.CONTENT_URI.buildUpon();
            CommonUtils.appendIPParameter(builder);
            // The MMS inbox query carries the IP parameter plus local_db=true.
            Uri mmsInboxUri = builder.appendQueryParameter("local_db", "true").build();
            //in mms table.
            cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), mmsInboxUri, null,
                    "server_msg_id=" + mServerId, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                mLocalId = cursor.getLong(cursor.getColumnIndex("_id"));
                mThreadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                // For MMS, the value compared with the requester comes from the ct_t column.
                mAddress = cursor.getString(cursor.getColumnIndex("ct_t"));
                isMms = true;
                cursor.close();
            }
            else
            {
                // Zero ids mark "not found"; the guard in deleteExistMessage then skips every
                // change.
                mLocalId = 0;
                mThreadId = 0;
            }
        }
        Log.d(TAG, "searchInfo : mlocalId=" + mLocalId + " threadId = " + mThreadId);
    }

    public static boolean isDeletedMessage(Context mContext, String msgBody)
    {
        // Matches either placeholder string, ignoring case, so a message already replaced by
        // either path can be recognised.
        return !TextUtils.isEmpty(msgBody) && (msgBody.equalsIgnoreCase(mContext.getString(R.string.you_delete_this_msg))
                || msgBody.equalsIgnoreCase(mContext.getString(R.string.message_was_deleted)));

    }

    private void handleArchiveDelete(long requestId, boolean isIn)
    {
        // Does nothing unless archive saving is on; it needs mThreadId and mServerId to be set
        // already.
        if (ArchiveManager.getInstance(mContext).getSaveState(mContext))
        {
            MessageItem msgItem = null;
            Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, mThreadId);
            //query for messages in local db by server_msg_id.
            Cursor cursor = SqliteWrapper.query(mContext.getApplicationContext(), mContext.getContentResolver(), uri,
                    UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION, "server_msg_id=" + mServerId, null, "date DESC");
            // Build MessageItem
            if (null != cursor && cursor.getCount() > 0)
            {
                // The newest row for the server id (date DESC) becomes the MessageItem; if
                // MmsException is thrown, the stack trace is printed and nothing is archived.
                mColumnsMap = new ColumnsMap(cursor);
                cursor.moveToFirst();
                String type = cursor.getString(mColumnsMap.mColumnMsgType);
                try
                {
                    msgItem = new MessageItem(mContext, type, cursor, mColumnsMap, null);
                    Log.d(TAG, msgItem.toString());
                }
                catch (MmsException e)
                {
                    e.printStackTrace();
                }
            }
            if (null != cursor)
            {
                cursor.close();
            }
            Log.d(TAG, "cccccccc");
            if (msgItem != null)
            {
                // The archive entry records the stored time together with the request id and
                // direction supplied by the caller.
                ArchiveManager.archiveDeleteMessage(mContext, msgItem, time, requestId, isIn);
            }
        }
    }

    @Override
    public void onFailure(TMRequest request, Object result)
    {
    }

}
