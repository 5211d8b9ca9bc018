/*
 * Record of one split message: the ids and timestamps of its parts, the joined body, its thread id
 * and an unread count. SplitMsgStorage reads the two lists as pairs matched by index, so both must
 * list the parts in the same order. It is Parcelable, so writeToParcel and the Parcel constructor
 * must keep the same field order: ids, timestamps, thread id, body, unread count.
 */
package com.tm.mms.TeleMessageClientApp.data.splitmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SplitMgObj implements Parcelable {

    private ArrayList<Long> _messagesId;
    private ArrayList<Long> _timeStamp;
    private String _msgBody;
    private long _threadId;
    private int _unreadCount;

    /**
     * The lists are stored by reference, so later changes to them by the caller show up in this
     * object.
     */
    public SplitMgObj(String body, ArrayList<Long> messagesId, ArrayList<Long> timeStamp, long threadId, int unread_count) {
        _messagesId = messagesId;
        _msgBody = body;
        _threadId = threadId;
        _timeStamp = timeStamp;
        _unreadCount = unread_count;
    }

    protected SplitMgObj(Parcel in) {
        // readSerializable returns Serializable, so the unchecked cast depends on writeToParcel
        // having written an ArrayList of Long here.
        _messagesId = (ArrayList<Long>) in.readSerializable();
        _timeStamp = (ArrayList<Long>) in.readSerializable();
        _threadId = in.readLong();
        _msgBody = in.readString();
        _unreadCount = in.readInt();
    }

    public static final Creator<SplitMgObj> CREATOR = new Creator<SplitMgObj>() {
        @Override
        public SplitMgObj createFromParcel(Parcel in) {
            return new SplitMgObj(in);
        }

        @Override
        public SplitMgObj[] newArray(int size) {
            return new SplitMgObj[size];
        }
    };

    public ArrayList<Long> getMessagesIds() {
        return _messagesId;
    }

    public ArrayList<Long> getMessagesTimestamps() {
        return _timeStamp;
    }

    public void setMessagesTimestamps(ArrayList<Long> ts) {
        _timeStamp = ts;
    }

    public String getMsgBody() {
        return _msgBody;
    }

    public long getThreadId() {
        return _threadId;
    }

    public int unreadCount() {
        return _unreadCount;
    }

    public void setMessagesIds(ArrayList<Long> al) {
        _messagesId = al;
    }

    public void setThreadId(long threadId) {
        _threadId = threadId;
    }

    public void setUnreadCount(int unreadCount) {
        _unreadCount = unreadCount;
    }

    /**
     * 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(_messagesId);
        dest.writeSerializable(_timeStamp);
        dest.writeLong(_threadId);
        dest.writeString(_msgBody);
        dest.writeInt(_unreadCount);
    }
}
