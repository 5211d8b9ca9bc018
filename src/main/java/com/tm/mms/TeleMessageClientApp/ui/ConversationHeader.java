/*
 * Wraps one Conversation for the list adapter and passes through its recipients, thread id and
 * message count. It adds a mutable checked flag that the list uses for multi-select, and getFrom
 * builds the title shown on the row.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;

/**
 * One row of the conversation list: the conversation plus the row's selection (checked) state.
 */
public class ConversationHeader {

    private final Context mContext;
    private final Conversation mConversation;
    /**
     * False when the header is created and changed only by setCheck, so a new header for the same
     * conversation starts unchecked.
     */
    private boolean mChecked;

    public ConversationHeader(Context context, Conversation conversation) {
        mContext = context;
        mConversation = conversation;
    }

    public Conversation getConversation() {
        return mConversation;
    }

    public ContactList getContacts() {
        return mConversation.getRecipients();
    }

    public long getThreadId() {
        return mConversation.getThreadId();
    }

    public int getMessageCount() {
        return mConversation.getMessageCount();
    }

    /**
     * The row title: the conversation's own name (group or broadcast) when it has one, otherwise
     * the recipients' names separated by ", ".
     */
    public String getFrom() {
        String name = mConversation.getName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        // Example: recipients named A and B give "A, B", because the separator goes before every
        // name except the first. A null or empty recipient list gives an empty title.
        StringBuilder sb = new StringBuilder();
        ContactList contacts = getContacts();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(contact.getName());
            }
        }
        return sb.toString();
    }

    public boolean isCheck() {
        return mChecked;
    }

    public void setCheck(boolean checked) {
        mChecked = checked;
    }
}
