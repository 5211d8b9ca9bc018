/*
 * Message list item that shows a whole split message as one SMS. It is built from the MessageItem
 * of one part, looks up the SplitMgObj that holds that part in SplitMsgStorage, and copies that
 * object's part ids, timestamps and joined body into itself.
 */
package com.tm.mms.TeleMessageClientApp.data.splitmsg;

import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

import java.util.ArrayList;

public class SplitMessageItem extends MessageItem {

    private ArrayList<Long> _messagesId;
    private ArrayList<Long> _messagesTimestamp;

    public SplitMessageItem(MessageItem mi) {
        super(mi);
        _messagesId = new ArrayList<Long>();
        _messagesTimestamp = new ArrayList<Long>();

        // The part must already be stored under this thread; a null result makes the addAll calls
        // below throw NullPointerException.
        SplitMgObj obj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(getThreadId(), mi.mMsgId, getmContext());
        // A lock flag already set by the copy constructor is kept; otherwise the flag is taken
        // from mi.
        if (!mLocked)
            mLocked = mi.mLocked;
        _messagesId.addAll(obj.getMessagesIds());
        _messagesTimestamp.addAll(obj.getMessagesTimestamps());
        setMsgBody(obj.getMsgBody());
    }

    @Override
    public boolean isSms() {
        return true;
    }

    public void addMessgeId(long id) {
        _messagesId.add(id);
    }

    public void addTimeStamp(long timeStamp) {
        _messagesTimestamp.add(timeStamp);
    }

    public ArrayList<Long> getMessagesId() {
        return _messagesId;
    }

    public ArrayList<Long> getTimeStamps() {
        return _messagesTimestamp;
    }
}
