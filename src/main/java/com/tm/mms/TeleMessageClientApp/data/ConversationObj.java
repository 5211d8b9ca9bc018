/*
 * Holds the per-thread values of one conversation row: the real and virtual thread ids, group id,
 * date, message and unread counts, snippet data, read, error and attachment flags, broadcast name
 * and id, and recipient and global-group id strings. It runs no queries: values arrive only
 * through setters or the copy constructor, and CONVERSATION_ALL_COLUMNS names the row's columns
 * for callers that read a cursor and map each column to a setter.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;

/**
 * basic conversation object which is a parent of conversation object that resides in the UI layer
 * the logic is that every {group_id,thread_id} that is in PDU (mms/sms) is a unique conversation and can
 * tell us things about this conversation
 */
public class ConversationObj {
    /**
     * Final and set once; the copy constructor hands the same context to the copy.
     */
    private final Context mContext;           // Application context

    private long mThreadId;                 // Database, this is the real thread id from mms db
    private long mLocalThreadId;                 // Database, this is the virtual thread id
    private long mGroupId;                //group Id of the global group table

    private int mIsSnippetSms;              // Database, true if the text of the last message is in an SMS


    private long mDate;                     // Database

    private int mMessageCount;              // Database

    private String mRecipientsIds;             // Database

    private String mGlobalGroupIds;             // Database

    private String mSnippet;                // Database

    private int mSnippetCharset;            // Database

    private int mRead;

    private int mAttachment;

    private int mError;
    /**
     * Kept separate from mRead; neither setter updates the other.
     */
    private int mUnreadMessagesCount;
    private String mBroadcastName;
    /**
     * Set to 0 explicitly; the other int fields rely on Java's default of 0.
     */
    private int mBroadcastId = 0;

    /**
     * columns of a conversation row
     */
    public final static String[] CONVERSATION_ALL_COLUMNS = {"_id"
            , "local_id"
            , "date"
            , "message_count"
            , "recipient_ids"
            , "snippet"
            , "snippet_cs"
            , "read"
            , "error"
            , "has_attachment"
            , "is_snippet_sms"
            , "unread_message_count"
            , "broadcast_name"
            , "broadcast_id"
            , "group_id"
            , "global_groups_ids"
    };

    private static final String TAG = "ConversationObj";

    public ConversationObj(Context context) {
        mContext = context;
        // Both thread ids start at -1 to mean unassigned, while the group id, counts and flags
        // start at Java defaults of 0 or null.
        mThreadId = -1;
        mLocalThreadId = -1;
    }

    /**
     * Copies every field, including both thread ids.
     */
    public ConversationObj(ConversationObj other) {
        mContext         = other.mContext;
        mThreadId        = other.mThreadId;
        mLocalThreadId   = other.mLocalThreadId;
        mRecipientsIds     = other.mRecipientsIds;
        mDate            = other.mDate;
        mMessageCount    = other.mMessageCount;
        mSnippet         = other.mSnippet;
        mSnippetCharset  = other.mSnippetCharset;
        mRead            = other.mRead;
        mAttachment      = other.mAttachment;
        mError           = other.mError;
        mIsSnippetSms   = other.mIsSnippetSms;
        mUnreadMessagesCount   = other.mUnreadMessagesCount;
        mBroadcastName   = other.mBroadcastName;
        mBroadcastId   = other.mBroadcastId;
        mGroupId        = other.mGroupId;
        // The global group ids string is copied too, so both objects hold the same value until one
        // is set again.
        mGlobalGroupIds = other.mGlobalGroupIds;

    }
    public String getGlobalGroupIds() {
        return mGlobalGroupIds;

    }

    /**
     * getId returns the real database thread id and getLocalId the virtual one; setId and
     * setLocalId change them separately, with no check that they match.
     */
    public  long getId() {
        return mThreadId;
    }
    public  long getLocalId() {
        return mLocalThreadId;
    }

    public long getDate() {
        return mDate;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public String getRecipientsIds() {
        return mRecipientsIds;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public int getSnippetCharset() {
        return mSnippetCharset;
    }

    public int getRead(){
        return mRead;
    }

    public int getError() {
        return mError;
    }

    public int getAttachment() {
        return mAttachment;
    }

    /**
     * Returns the stored int flag as given to setIsSnippetSms, with no conversion to a boolean.
     */
    public int isSnippetSms() {
        return mIsSnippetSms;
    }
    public void setIsSnippetSms(int isSms) {
        mIsSnippetSms = isSms;
    }
    public int unreadMessagesCount() {
        return mUnreadMessagesCount;
    }

    public long getGroupId(){
        return mGroupId;
    }
    /**
     * Sets only the real thread id; the local id must be set separately through setLocalId.
     */
    public void setId(long id) {
        mThreadId = id;
    }
    public void setLocalId(long id) {
        mLocalThreadId = id;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public void setMessageCount(int messageCount) {
        mMessageCount = messageCount;
    }

    /**
     * The recipient ids are kept as one string exactly as given, with no parsing or validation
     * here.
     */
    public void setRecipientsIds(String recipientsIds) {
        mRecipientsIds = recipientsIds;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setSnippetCharset(int callerIdCharset) {
        mSnippetCharset = callerIdCharset;
    }

    public void setRead(int read) {
        this.mRead = read;
    }

    public void setError(int error) {
        this.mError = error;
    }

    public void setAttachment(int attachment) {
        this.mAttachment = attachment;
    }

    public void setUnreadMessagesCount(int count) {
        mUnreadMessagesCount = count;

    }

    public void setBroadcastName(String broadcastName) {
        this.mBroadcastName = broadcastName;
    }

    public void setBroadcastId(int broadcastId) {
        this.mBroadcastId = broadcastId;
    }

    public String getBroadcastName() {
        return this.mBroadcastName;
    }

    public int getBroadcastId() {
        return this.mBroadcastId;
    }

    public void setGroupId(long groupId){
        mGroupId = groupId;
    }

    /**
     * Stored exactly as given, like the recipient ids string, and returned unchanged by
     * getGlobalGroupIds.
     */
    public void setGlobalGroupIds(String globalGroups){
        mGlobalGroupIds = globalGroups;
    }

}
