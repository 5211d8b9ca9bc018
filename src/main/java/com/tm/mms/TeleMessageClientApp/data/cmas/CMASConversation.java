/*
 * Presents one emergency-alert SMS as a conversation-list entry: it copies an existing
 * Conversation, replaces its snippet with a fixed string resource and, in the second constructor,
 * its date with the alert's arrival time. The SMS row id is kept and returned negated by
 * getMessageOrThreadId, so id 42 is reported as -42. markAsRead writes read=1 to that row in the
 * Telephony SMS table on a new thread.
 */
package com.tm.mms.TeleMessageClientApp.data.cmas;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class CMASConversation extends Conversation {

    private static final String TAG = "CMASConversation";
    /**
     * Row id in the Telephony SMS table; both the negated list id and the URI used by markAsRead
     * come from it.
     */
    private long _messageId;

    public CMASConversation(Conversation conv, long messageId){
        super(conv);
        _messageId = messageId;
        mSnippet = mContext.getString(R.string.cmas_snippet);
        Log.d(TAG,"CMASConversation - new cmas conversation");

    }

    public CMASConversation(Conversation conv, long messageId,long cmas_arrival_date){
        super(conv);
        _messageId = messageId;
        mSnippet = mContext.getString(R.string.cmas_snippet);
        // Replaces the date copied from conv, so the list orders this entry by alert arrival
        // rather than by the source conversation.
        setDate(cmas_arrival_date);
        Log.d(TAG,"CMASConversation - new cmas conversation");

    }

    // Negative id marks this entry as a CMAS message rather than a thread
    @Override
    public long getMessageOrThreadId(){
        return -_messageId;
    }

    public long getMessageId(){
        return _messageId;
    }

    public void setHasUnreadMessages(boolean hasUnread){
        mHasUnreadMessages = hasUnread;
    }

    @Override
    public synchronized void markAsRead(){
        // mark the underlying SMS as read on a background thread
        final Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI,_messageId);
        final ContentValues values = new ContentValues(1);
        values.put("read", 1);

        // The update runs on its own thread, so markAsRead returns before the row or the unread
        // flag changes; a read of the flag right after the call may still see true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (uri != null) {
                    SqliteWrapper.update(mContext, mContext.getContentResolver(),
                            uri, values, null, null);
                    mHasUnreadMessages = false;

                }
            }
        }).start();

    }

}
