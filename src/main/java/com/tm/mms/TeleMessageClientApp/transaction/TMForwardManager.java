/*
 * Sends a single-recipient message through a WorkingMessage built by the app's factory, with this
 * object registered as that message's status listener. Both send methods set recipients,
 * conversation and text, sync recipients, then call send(0), recording the conversation's thread
 * id in _threadId. When a message reports it was sent, onMessageSent evicts that thread's
 * Conversation from the cache. The other listener callbacks do nothing.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.net.Uri;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class TMForwardManager implements WorkingMessage.MessageStatusListener {

    public final String TAG = "TMForwardManager";

    private Context _context;
    /**
     * This field is written by both send methods and read by onMessageSent, so the callback always
     * evicts whichever thread id was stored last.
     */
    private long _threadId;

    public TMForwardManager(Context context){
        _context = context;
    }

    public void sendIpMessage(String pContactNumber, String content, String sdPcard, int parentActivity,Conversation conv) {

        // The thread id is taken from the caller's conversation before sending, so the sent
        // callback can find that conversation.
        _threadId = conv.getThreadId();
        List<String> numberList = new ArrayList<>();
        numberList.add(pContactNumber);
        WorkingMessage message = CommonUtils.getFactroy().createWorkingMessage(_context, this);
        message.setWorkingRecipients(numberList);
        message.setText(content);
        message.setConversation(conv);
        message.syncWorkingRecipients();
        message.send(0);
    }

    public void sendMediaMessage(String pContactNumber, Uri pUri, String pContent){

        Log.d(TAG, "sendMediaMessage " + pContactNumber + " " + pUri);

        List<String> numberList = new ArrayList<>();
        numberList.add(pContactNumber);

        // The number is wrapped in a one-contact list to obtain the conversation, since this
        // method receives no Conversation from the caller.
        Contact contact = Contact.get(pContactNumber, true);
        ContactList contactList = new ContactList();
        contactList.add(contact);

        WorkingMessage message = CommonUtils.getFactroy().createWorkingMessage(_context, this);

        // The attachment is loaded from the Uri before recipients and conversation are set; the
        // text is set after the thread id is recorded.
        message.loadFromUri(pUri);
        message.setWorkingRecipients(numberList);

        Conversation conv = Conversation.get(_context, contactList, true, true);
        message.setConversation(conv);

        message.syncWorkingRecipients();
        _threadId = conv.getThreadId();
        message.setText(pContent);
        message.send(0);
    }

    @Override
    public void onAttachmentChanged() {

    }

    @Override
    public void onProtocolChanged(boolean mms) {

    }

    @Override
    public void onPreMessageSent() {

    }

    @Override
    public void onMessageSent() {
        // The guard skips eviction while _threadId still holds 0, for example its default before
        // any send.
        if (_threadId > 0) {
            Conversation c = Conversation.get(_context, _threadId, false);
            c.removeFromCache();
        }
    }

    @Override
    public void onMaxPendingMessagesReached() {

    }
}
