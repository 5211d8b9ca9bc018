/*
 * Pairs a conversation with an optional MessageItem for list display and gates draft reporting on
 * a flag. hasDraft is true only when setFromDraft(true) was called and the base conversation also
 * has a draft; the flag starts false.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

/**
 * this class represents a conversation with more data
 */
public class ConversationListMessage extends Conversation {
    private MessageItem _messageItem;
    private boolean _fromDraft;

    public ConversationListMessage(Context context) {
        super(context);
    }

    public ConversationListMessage(Conversation other) {
        super(other);
    }

    public ConversationListMessage(Context context, MessageItem msgItem) {
        super(context);
        _messageItem = msgItem;
    }

    public ConversationListMessage(Conversation other, MessageItem msgItem) {
        super(other);
        _messageItem = msgItem;
    }

    public MessageItem getMessageItem(){
        return _messageItem;
    }

    @Override
    public boolean hasDraft() {
        return _fromDraft && super.hasDraft();
    }

    public void setFromDraft(boolean fromDraft) {
        _fromDraft = fromDraft;
    }

}
