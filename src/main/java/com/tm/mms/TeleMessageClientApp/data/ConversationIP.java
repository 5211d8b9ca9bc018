package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;

/**
 * this class represents a conversation from the IP
 *
 */
public class ConversationIP extends Conversation {
    /**
     * Adds no fields; both constructors only delegate to Conversation.
     */
    public ConversationIP(Conversation other) {
        super(other);
    }

    public ConversationIP(Context context) {
        super(context);
    }

}
