package com.tm.mms.TeleMessageClientApp.data;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMMessageStoreProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A conversation thread of the app's message store: its recipients, the thread summary (date,
 * snippet, counts, flags) and the group/broadcast it belongs to. Thread ids are kept in the
 * offset form of CommonUtils (the form callers revert before writing to the store).
 */
public class Conversation {
    private static final String TAG = "Conversation";

    /** The threads of the message store, one row per conversation. */
    public static Uri sAllThreadsUri =
            Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

    private static final String[] ALL_THREADS_PROJECTION = null;
    private static final String[] LAST_MESSAGE_PROJECTION = {
            TMMessageStoreProvider.TYPE_DISCRIMINATOR_COLUMN, "_id", "body", "type", "msg_box", "tm_msg_type",
            "tm_ip_msg_status", "st"};

    private static volatile boolean sLoadingThreads;

    protected Context mContext;
    protected ContactList mRecipients;
    protected long mThreadId;
    protected long mLocalThreadId;
    protected long groupId;
    protected int broadcastId;
    protected String mSnippet;
    protected int mMessageCount;
    protected boolean mHasUnreadMessages;
    protected int mHasAttachment;
    protected int mHasError;
    protected int _checked;
    protected String _tmContactsIds;

    private String mRecipientsIds;
    private String mBroadcastName;
    private String mGlobalGroupIds;
    private long mDate;
    private boolean mHasDraft;
    private int mUnreadCount = -1;
    private boolean mLastMessageLoaded;
    private int mLastMessageStatus = -1;
    private SpannableStringBuilder mLastMessageMultimediaType;
    private boolean mSnippetIsSms;

    public Conversation(Context context) {
        mContext = context;
        mRecipients = new ContactList();
    }

    public Conversation(Conversation other) {
        mContext = other.mContext;
        mRecipients = other.mRecipients;
        mThreadId = other.mThreadId;
        mLocalThreadId = other.mLocalThreadId;
        groupId = other.groupId;
        broadcastId = other.broadcastId;
        mSnippet = other.mSnippet;
        mMessageCount = other.mMessageCount;
        mHasUnreadMessages = other.mHasUnreadMessages;
        mHasAttachment = other.mHasAttachment;
        mHasError = other.mHasError;
        _checked = other._checked;
        _tmContactsIds = other._tmContactsIds;
        mRecipientsIds = other.mRecipientsIds;
        mBroadcastName = other.mBroadcastName;
        mGlobalGroupIds = other.mGlobalGroupIds;
        mDate = other.mDate;
        mHasDraft = other.mHasDraft;
        mUnreadCount = other.mUnreadCount;
    }

    public Conversation(Context context, Cursor cursor, boolean allowQuery) {
        this(context);
        fillFromCursor(context, this, cursor, allowQuery);
    }

    /** Loads the thread summary of one row of the threads table into conv. */
    protected static void fillFromCursor(Context context, Conversation conv, Cursor c, boolean allowQuery) {
        synchronized (conv) {
            int i = c.getColumnIndex("_id");
            if (i >= 0) {
                conv.mLocalThreadId = TMMessageStoreProvider.toLocalThreadId(c.getLong(i));
            }
            i = c.getColumnIndex("date");
            if (i >= 0) {
                conv.mDate = c.getLong(i);
            }
            i = c.getColumnIndex("message_count");
            if (i >= 0) {
                conv.mMessageCount = c.getInt(i);
            }
            i = c.getColumnIndex("snippet");
            if (i >= 0) {
                conv.mSnippet = c.getString(i);
            }
            i = c.getColumnIndex("read");
            if (i >= 0) {
                conv.mHasUnreadMessages = c.getInt(i) == 0;
            }
            i = c.getColumnIndex("error");
            if (i >= 0) {
                conv.mHasError = c.getInt(i);
            }
            i = c.getColumnIndex("has_attachment");
            if (i >= 0) {
                conv.mHasAttachment = c.getInt(i);
            }
            i = c.getColumnIndex("group_id");
            if (i >= 0) {
                conv.groupId = c.getLong(i);
            }
            i = c.getColumnIndex("broadcast_id");
            if (i >= 0) {
                conv.broadcastId = c.getInt(i);
            }
            i = c.getColumnIndex("broadcast_name");
            if (i >= 0) {
                conv.mBroadcastName = c.getString(i);
            }
            i = c.getColumnIndex("tm_recipientsIds");
            if (i >= 0) {
                conv._tmContactsIds = c.getString(i);
            }
            i = c.getColumnIndex("global_groups_ids");
            if (i >= 0) {
                conv.mGlobalGroupIds = c.getString(i);
            }
            i = c.getColumnIndex("recipient_ids");
            if (i >= 0) {
                conv.mRecipientsIds = c.getString(i);
            }
        }
        ContactList recipients = ContactList.getByIds(conv.mRecipientsIds, allowQuery, true);
        synchronized (conv) {
            conv.mRecipients = recipients;
            conv.mUnreadCount = -1;
            conv.mLastMessageLoaded = false;
        }
    }

    // ---- creation and lookup ----

    public static Conversation createNew(Context context) {
        return new Conversation(context);
    }

    /** A conversation of the right kind (group, server broadcast or plain) for a threads row. */
    public static Conversation createConversationFromCursor(Context context, Cursor cursor, boolean allowQuery) {
        int groupIndex = cursor.getColumnIndex("group_id");
        int broadcastIndex = cursor.getColumnIndex("broadcast_id");
        if (groupIndex >= 0 && cursor.getLong(groupIndex) > 0) {
            return new ConversationGroup(context, cursor, allowQuery);
        }
        if (broadcastIndex >= 0 && cursor.getLong(broadcastIndex) > 0) {
            return new ConversationBroadcast(context, cursor, allowQuery);
        }
        return new Conversation(context, cursor, allowQuery);
    }

    /** The conversation of a thread id (raw or offset form), from the cache or the store. */
    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        long localId = TMMessageStoreProvider.toLocalThreadId(threadId);
        synchronized (Cache.getInstance()) {
            Conversation conv = Cache.get(localId);
            if (conv == null && localId != threadId) {
                conv = Cache.get(threadId);
            }
            if (conv != null) {
                conv.refresh();
                return conv;
            }
            conv = loadThread(context, localId, allowQuery);
            if (conv == null) {
                conv = new Conversation(context);
                conv.mLocalThreadId = localId;
                return conv;
            }
            Cache.put(conv);
            return conv;
        }
    }

    /**
     * The plain conversation with these recipients; its (local) thread is created in the store
     * when missing, whatever isLocal says, since the app's store is the only one kept here.
     */
    public static Conversation get(Context context, ContactList recipients, boolean allowQuery, boolean isLocal) {
        if (recipients == null || recipients.isEmpty()) {
            return createNew(context);
        }
        synchronized (Cache.getInstance()) {
            Conversation conv = Cache.get(recipients);
            if (conv != null) {
                conv.refresh();
                return conv;
            }
            long localId = getOrCreateThreadId(context, recipients);
            conv = loadThread(context, localId, allowQuery);
            if (conv == null) {
                conv = new Conversation(context);
                conv.mRecipients = recipients;
                conv.mLocalThreadId = localId;
            }
            Cache.put(conv);
            return conv;
        }
    }

    public static Conversation getConversation(Context context, String number, boolean createThreadId) {
        ContactList recipients = ContactList.getByNumbers(number, false, true);
        Conversation conv = get(context, recipients, false, createThreadId);
        if (createThreadId) {
            conv.ensureLocalThreadId();
        }
        return conv;
    }

    private static Conversation loadThread(Context context, long localThreadId, boolean allowQuery) {
        if (localThreadId <= 0) {
            return null;
        }
        Uri uri = sAllThreadsUri.buildUpon()
                .appendQueryParameter("local_thread_id", String.valueOf(localThreadId)).build();
        Cursor cursor = context.getContentResolver().query(uri, ALL_THREADS_PROJECTION, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return createConversationFromCursor(context, cursor, allowQuery);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /** Reloads the thread summary (count, snippet, flags) of a cached conversation. */
    private void refresh() {
        if (mLocalThreadId <= 0) {
            return;
        }
        Uri uri = sAllThreadsUri.buildUpon()
                .appendQueryParameter("local_thread_id", String.valueOf(mLocalThreadId)).build();
        Cursor cursor = mContext.getContentResolver().query(uri,
                new String[]{"date", "message_count", "snippet", "read", "error", "has_attachment"}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                synchronized (this) {
                    mDate = cursor.getLong(0);
                    mMessageCount = cursor.getInt(1);
                    mSnippet = cursor.getString(2);
                    mHasUnreadMessages = cursor.getInt(3) == 0;
                    mHasError = cursor.getInt(4);
                    mHasAttachment = cursor.getInt(5);
                    mLastMessageLoaded = false;
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static long getOrCreateThreadId(Context context, ContactList recipients) {
        HashSet<String> numbers = new HashSet<String>();
        for (Contact c : recipients) {
            Contact cached = Contact.get(c.getNumber(), false);
            numbers.add(cached != null ? cached.getNumber() : c.getNumber());
        }
        return Telephony.Threads.getOrCreateThreadId(context, numbers, true);
    }

    // ---- cache and list ----

    public static void init(final Context context) {
        sLoadingThreads = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    cacheAllThreads(context);
                } finally {
                    sLoadingThreads = false;
                }
            }
        }, "Conversation.init").start();
    }

    public static boolean loadingThreads() {
        return sLoadingThreads;
    }

    private static void cacheAllThreads(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(sAllThreadsUri, ALL_THREADS_PROJECTION, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                long localId = TMMessageStoreProvider.toLocalThreadId(cursor.getLong(cursor.getColumnIndex("_id")));
                synchronized (Cache.getInstance()) {
                    Conversation conv = Cache.get(localId);
                    if (conv == null) {
                        Cache.put(createConversationFromCursor(context, cursor, false));
                    } else {
                        fillFromCursor(context, conv, cursor, false);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cacheAllThreads failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Drops (in the background) cached conversations whose thread is no longer in the store. */
    public static void cleanup(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Conversation conv : Cache.all()) {
                    if (conv.mLocalThreadId > 0 && !threadExists(context, conv.mLocalThreadId)) {
                        Cache.remove(conv);
                    }
                }
            }
        }, "Conversation.cleanup").start();
    }

    private static boolean threadExists(Context context, long localThreadId) {
        Uri uri = sAllThreadsUri.buildUpon()
                .appendQueryParameter("local_thread_id", String.valueOf(localThreadId)).build();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        if (cursor == null) {
            return true;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public static void resetCache() {
        Cache.clear();
    }

    public void removeFromCache() {
        Cache.remove(this);
    }

    public static void startQueryForAll(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);
        handler.startQuery(token, null, sAllThreadsUri, ALL_THREADS_PROJECTION, null, null, "date DESC");
    }

    /**
     * Deletes one conversation (its local thread when there is one); unless deleteAll, locked
     * messages are kept.
     */
    public static void startDelete(AsyncQueryHandler handler, int token, boolean deleteAll, long threadId, long localThreadId) {
        long id = localThreadId > 0 ? localThreadId : threadId;
        Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, TMMessageStoreProvider.toRawId(id));
        handler.startDelete(token, null, uri, deleteAll ? null : "locked=0", null);
    }

    public static void startDeleteAll(AsyncQueryHandler handler, int token, boolean deleteAll) {
        handler.startDelete(token, null, Telephony.Threads.CONTENT_URI, deleteAll ? null : "locked=0", null);
    }

    public static void loadRecipientsAvatar(Conversation conv) {
        if (conv == null) {
            return;
        }
        for (Contact contact : conv.getRecipients()) {
            contact.getAvatar(null);
        }
    }

    // ---- thread ids ----

    public synchronized long getThreadId() {
        return mThreadId > 0 ? mThreadId : mLocalThreadId;
    }

    public synchronized long getLocalThreadId() {
        return mLocalThreadId;
    }

    public synchronized void setLocalThreadId(long localThreadId) {
        mLocalThreadId = TMMessageStoreProvider.toLocalThreadId(localThreadId);
    }

    public synchronized void setId(long threadId) {
        mThreadId = threadId;
    }

    public synchronized void clearThreadId() {
        mThreadId = 0;
    }

    public long getMessageOrThreadId() {
        return getThreadId();
    }

    /** The local thread id, creating the thread from the recipients when there is none yet. */
    public synchronized long ensureLocalThreadId() {
        if (mLocalThreadId <= 0) {
            mLocalThreadId = getOrCreateThreadId(mContext, mRecipients);
        }
        return mLocalThreadId;
    }

    public synchronized long ensureThreadId() {
        if (getThreadId() <= 0) {
            ensureLocalThreadId();
        }
        return getThreadId();
    }

    /**
     * 1 = only a local (IP) thread, 2 = only a native thread, 3 = both.
     */
    public synchronized int getConversationType() {
        boolean hasNative = mThreadId > 0 && !CommonUtils.isOffsetID(mThreadId);
        if (mLocalThreadId > 0) {
            return hasNative ? 3 : 1;
        }
        return 2;
    }

    public synchronized Uri getUri() {
        long id = getThreadId();
        if (id <= 0) {
            return null;
        }
        return getUri(id);
    }

    public static Uri getUri(long threadId) {
        return ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
    }

    // ---- recipients and names ----

    public synchronized ContactList getRecipients() {
        return mRecipients;
    }

    public synchronized void setRecipients(ContactList list) {
        mRecipients = list == null ? new ContactList() : list;
        mLocalThreadId = 0;
        mThreadId = 0;
    }

    public synchronized String getRecipientsIds() {
        return mRecipientsIds;
    }

    public synchronized void setRecipientsIds(String recipientsIds) {
        mRecipientsIds = recipientsIds;
    }

    public synchronized String getDisplayNames() {
        List<String> names = new ArrayList<String>();
        for (Contact c : mRecipients) {
            names.add(c.getName());
        }
        return TextUtils.join(", ", names);
    }

    public String getName() {
        return getDisplayNames();
    }

    public Bitmap getImage() {
        return null;
    }

    public synchronized String getNumberOrNull() {
        if (mRecipients.size() == 1) {
            return mRecipients.get(0).getNumber();
        }
        return null;
    }

    // ---- kinds ----

    public synchronized long getGroupId() {
        return groupId;
    }

    public synchronized boolean isGroup() {
        return groupId > 0;
    }

    /** A server broadcast, or a plain conversation with several recipients. */
    public synchronized boolean isBroadcast() {
        return broadcastId > 0 || (groupId <= 0 && mRecipients.size() > 1);
    }

    /** A multi-recipient conversation that exists only as a native MMS thread. */
    public synchronized boolean isMMSGroupConv() {
        return getConversationType() == 2 && mRecipients.size() > 1;
    }

    public int getBroadcastId() {
        return broadcastId;
    }

    public String getBroadcastName() {
        return mBroadcastName;
    }

    public void setBroadcastName(String broadcastName) {
        mBroadcastName = broadcastName;
    }

    public List<GlobalGroup> getGlobalGroups() {
        return null;
    }

    public String getGlobalGroupsIds() {
        return mGlobalGroupIds;
    }

    public void setGlobalGroupsToNull() {
    }

    public boolean convHasGlobalGroups() {
        return false;
    }

    /** The company-contact ids of a broadcast, read from its thread row when not yet known. */
    public String getTMRecipientsIds() {
        if (_tmContactsIds == null) {
            loadtmContactsIds();
        }
        return _tmContactsIds == null ? "" : _tmContactsIds;
    }

    public void loadtmContactsIds() {
        if (mLocalThreadId <= 0) {
            return;
        }
        Cursor cursor = mContext.getContentResolver().query(UriDeclarationsMsg.TMThreads.CONTENT_URI,
                new String[]{"tm_recipientsIds", "global_groups_ids"}, "_id=?",
                new String[]{String.valueOf(TMMessageStoreProvider.toRawId(mLocalThreadId))}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    _tmContactsIds = cursor.getString(0);
                    mGlobalGroupIds = cursor.getString(1);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /** Stores the company-contact ids of this thread; returns the number of rows written. */
    public int updateBroadcastTmIds(Context context, String ids, boolean persist) {
        _tmContactsIds = ids;
        if (!persist) {
            return 0;
        }
        return updateThreadColumn(context, "tm_recipientsIds", ids);
    }

    public int updateBroadcastGlobalGroupIds(Context context, String ids) {
        mGlobalGroupIds = ids;
        return updateThreadColumn(context, "global_groups_ids", ids);
    }

    private int updateThreadColumn(Context context, String column, String value) {
        long id = mLocalThreadId > 0 ? mLocalThreadId : mThreadId;
        if (id <= 0) {
            return 0;
        }
        ContentValues values = new ContentValues(1);
        values.put(column, value);
        return context.getContentResolver().update(UriDeclarationsMsg.TMThreads.CONTENT_URI, values, "_id=?",
                new String[]{String.valueOf(TMMessageStoreProvider.toRawId(id))});
    }

    /** Only broadcasts hold company-contact ids; see ConversationBroadcast. */
    public boolean removeBroadcastTmId(Long id, Boolean isTmGG) {
        return false;
    }

    // ---- summary ----

    public synchronized long getDate() {
        return mDate;
    }

    public synchronized void setDate(long date) {
        mDate = date;
    }

    public synchronized CharSequence getSnippet() {
        return mSnippet == null ? "" : MessageItem.replaceContactName(mSnippet);
    }

    public synchronized int getMessageCount() {
        return mMessageCount;
    }

    /** Messages of this conversation kept in the native store (none unless it has a native thread). */
    public synchronized int getNativeMsgCount() {
        return getConversationType() == 1 ? 0 : mMessageCount;
    }

    public synchronized boolean hasUnreadMessages() {
        return mHasUnreadMessages;
    }

    public int hasAttachment() {
        return mHasAttachment;
    }

    public int hasError() {
        return mHasError;
    }

    public int isChecked() {
        return _checked;
    }

    /** Unread messages of the thread, counted in the store the first time. */
    public synchronized int unreadMessagesCount() {
        if (mUnreadCount < 0) {
            mUnreadCount = 0;
            if (mLocalThreadId > 0) {
                Cursor cursor = mContext.getContentResolver().query(threadMessagesUri(), new String[]{"_id"},
                        "read=0", null, null);
                if (cursor != null) {
                    mUnreadCount = cursor.getCount();
                    cursor.close();
                }
            }
        }
        return mUnreadCount;
    }

    public synchronized void setUnreadMessagesCount(int count) {
        mUnreadCount = count;
        mHasUnreadMessages = count > 0;
    }

    private Uri threadMessagesUri() {
        return ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, TMMessageStoreProvider.toRawId(mLocalThreadId));
    }

    public synchronized void setDraftState(boolean hasDraft) {
        mHasDraft = hasDraft;
    }

    /** True when marked, or when the store holds an SMS or MMS draft for this thread. */
    public boolean hasDraft() {
        if (mHasDraft) {
            return true;
        }
        if (mLocalThreadId <= 0) {
            return false;
        }
        String[] args = {String.valueOf(TMMessageStoreProvider.toRawId(mLocalThreadId))};
        return countRows(Uri.withAppendedPath(Telephony.Sms.CONTENT_URI, "draft"), "thread_id=?", args) > 0
                || countRows(Telephony.Mms.Draft.CONTENT_URI, "thread_id=?", args) > 0;
    }

    private int countRows(Uri uri, String selection, String[] args) {
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"_id"}, selection, args, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** Raw id of the newest SMS (or MMS) of the thread, 0 when there is none. */
    public long getLastMessageId(boolean mms) {
        if (mLocalThreadId <= 0) {
            return 0;
        }
        Uri uri = mms ? Telephony.Mms.CONTENT_URI : Telephony.Sms.CONTENT_URI;
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"_id"}, "thread_id=?",
                new String[]{String.valueOf(TMMessageStoreProvider.toRawId(mLocalThreadId))}, "date DESC, _id DESC");
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the newest message of the thread: its status for the list icon, whether it is a
     * native SMS, and the attachment kind shown instead of a snippet.
     */
    public synchronized void updateConversationWithLastMsg() {
        mLastMessageLoaded = true;
        mLastMessageStatus = -1;
        mLastMessageMultimediaType = null;
        mSnippetIsSms = false;
        if (mLocalThreadId <= 0) {
            return;
        }
        Cursor cursor = mContext.getContentResolver().query(threadMessagesUri(), LAST_MESSAGE_PROJECTION, null, null,
                "date DESC");
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            boolean isMms = "mms".equals(cursor.getString(0));
            long id = cursor.getLong(1);
            int tmMsgType = cursor.getInt(5);
            int ipStatus = cursor.getInt(6);
            mSnippetIsSms = !isMms && tmMsgType == 0;
            if (!isMms) {
                int type = cursor.getInt(3);
                String body = cursor.getString(2);
                mLastMessageStatus = smsStatus(type, ipStatus);
                if (body != null && CommonUtils.isLocationMessage(body)) {
                    mLastMessageMultimediaType = new SpannableStringBuilder(
                            mContext.getString(R.string.multimedia_type_snippet_location));
                }
            } else {
                int box = cursor.getInt(4);
                mLastMessageStatus = mmsStatus(box, ipStatus);
                mLastMessageMultimediaType = multimediaType(id);
            }
        } finally {
            cursor.close();
        }
    }

    private static int smsStatus(int type, int ipStatus) {
        switch (type) {
            case Telephony.Sms.MESSAGE_TYPE_SENT:
                return ipStatus == 2 || ipStatus == 3 ? ipStatus : 1;
            case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
            case Telephony.Sms.MESSAGE_TYPE_QUEUED:
                return 0;
            case Telephony.Sms.MESSAGE_TYPE_FAILED:
                return 4;
            default:
                return -1;
        }
    }

    private static int mmsStatus(int box, int ipStatus) {
        switch (box) {
            case Telephony.Mms.MESSAGE_BOX_SENT:
                return ipStatus == 2 || ipStatus == 3 ? ipStatus : 5;
            case Telephony.Mms.MESSAGE_BOX_OUTBOX:
                return 0;
            default:
                return -1;
        }
    }

    private SpannableStringBuilder multimediaType(long mmsId) {
        Cursor cursor = mContext.getContentResolver().query(
                Uri.withAppendedPath(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mmsId), "part"),
                new String[]{"ct"}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                String ct = cursor.getString(0);
                if (ct == null || ct.startsWith("text/") || "application/smil".equals(ct)) {
                    continue;
                }
                int res;
                if (ct.startsWith("image/")) {
                    res = R.string.multimedia_type_snippet_image;
                } else if (ct.startsWith("video/")) {
                    res = R.string.multimedia_type_snippet_video;
                } else if (ct.startsWith("audio/")) {
                    res = R.string.multimedia_type_snippet_audio;
                } else {
                    res = R.string.multimedia_type_snippet_doc;
                }
                return new SpannableStringBuilder(mContext.getString(res));
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public synchronized int getLastMessageStatus() {
        if (!mLastMessageLoaded) {
            updateConversationWithLastMsg();
        }
        return mLastMessageStatus;
    }

    public synchronized SpannableStringBuilder getLastMessageMultimediaType() {
        if (!mLastMessageLoaded) {
            updateConversationWithLastMsg();
        }
        return mLastMessageMultimediaType;
    }

    public synchronized boolean isSnippetSms() {
        if (!mLastMessageLoaded) {
            updateConversationWithLastMsg();
        }
        return mSnippetIsSms;
    }

    // ---- read state ----

    /** Marks every message of the thread read, on a background thread. */
    public void markAsRead() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                markAsReadNonThreaded();
            }
        }, "Conversation.markAsRead").start();
    }

    public void markAsReadNonThreaded() {
        long localId;
        synchronized (this) {
            localId = mLocalThreadId;
            mHasUnreadMessages = false;
            mUnreadCount = 0;
        }
        if (localId <= 0) {
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put("read", 1);
        values.put("seen", 1);
        if (mContext.getContentResolver().update(threadMessagesUri(), values, "read=0", null) > 0) {
            // the conversation's unread notification goes with its unread messages
            com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification.updateNewMessageIndicator(mContext);
        }
    }

    // ---- identity ----

    @Override
    public synchronized boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Conversation)) {
            return false;
        }
        Conversation other = (Conversation) obj;
        if (getThreadId() > 0 && other.getThreadId() > 0) {
            return getThreadId() == other.getThreadId();
        }
        return mRecipients.hasSameNumbers(other.getRecipients());
    }

    @Override
    public synchronized int hashCode() {
        return mRecipients.hashCode();
    }

    public String dumpConversation() {
        return "threadId = " + mThreadId + " , localThreadId = " + mLocalThreadId + " , recipients = "
                + mRecipients.serialize() + " , messageCount = " + mMessageCount + " , unread = "
                + mHasUnreadMessages + " , groupId = " + groupId + " , broadcastId = " + broadcastId + " , ";
    }

    @Override
    public synchronized String toString() {
        return String.format("[%s] (tid %d, local %d)", mRecipients.serialize(), mThreadId, mLocalThreadId);
    }
}
