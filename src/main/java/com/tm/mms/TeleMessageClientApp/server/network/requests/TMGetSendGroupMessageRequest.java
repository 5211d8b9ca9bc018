/*
 * Group send request. Before the send it makes sure a text message has a local outbox row,
 * inserted into the conversation's thread through the IP message provider. When writing the body
 * it puts the conversation's dialogGroupId ahead of the inherited recipients. The new row's Uri is
 * stored back under key 6, so later steps and repeated calls find it instead of inserting again.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.JsonWriter;

import java.io.IOException;

/**
 * Sends a message to a dialog group: the message names the group by dialogGroupId and lists the
 * members as recipients. A text message gets one outbox row in the group thread before it is sent
 * (unless the caller already passed it under key 6); the send result then moves that row to sent.
 */
public class TMGetSendGroupMessageRequest extends TMGetSendMessageRequest {

    public TMGetSendGroupMessageRequest(Context context, ITMRequest listener, ITMNetorkManager networkManager,
                                        boolean ignoreArchive) {
        super(context, listener, networkManager, ignoreArchive);
    }

    @Override
    public void preExecuteActionIfneed() {
        // The parent's preparation runs first, so the row is built from the data keys as they
        // stand after it.
        super.preExecuteActionIfneed();
        ensureOutboxRow();
    }

    /**
     * Inserts the local outbox row of a text message when key 6 holds none. Delete notices (id -4)
     * and multimedia messages (key 15) have no such row.
     */
    protected void ensureOutboxRow() {
        if (getID() == -4 || data.get(15) != null) {
            return;
        }
        Uri[] uris = (Uri[]) data.get(6);
        // Ends here when the caller passed a row or an earlier call inserted one; only the first
        // Uri is checked.
        if (uris != null && uris.length > 0 && uris[0] != null) {
            return;
        }
        Conversation conv = (Conversation) data.get(8);
        String[] numbers = (String[]) data.get(1);
        String subject = (String) data.get(9);
        String body = (String) data.get(10);
        Long time = (Long) data.get(7);
        // Optional keys default to 0. Key 19 must hold a Long and key 20 an Integer, or the cast
        // throws.
        long replyToServerId = data.get(19) != null ? (Long) data.get(19) : 0;
        int messageType = data.get(20) != null ? (Integer) data.get(20) : 0;
        Uri.Builder b = Uri.parse("content://sms/outbox").buildUpon();
        CommonUtils.appendIPParameter(b);
        // Numbers are joined with ";", e.g. {"111","222"} becomes "111;222". With a subject the
        // stored text is "subject, body", otherwise the body alone. A missing key 7 time means
        // now.
        Uri uri = Telephony.Sms.addIPMessageToUri(_context, _context.getContentResolver(), b.build(),
                numbers == null ? "" : TextUtils.join(";", numbers),
                TextUtils.isEmpty(subject) ? body : subject + ", " + body, null,
                time == null ? System.currentTimeMillis() : time, true, false,
                CommonUtils.revertOffsetID(conv.getLocalThreadId()), Integer.valueOf(2), messageType,
                replyToServerId, (String) data.get(21));
        data.put(6, new Uri[]{uri});
        // Notifies observers so the new outbox row shows up at once.
        CommonUtils.sendObserverEvent(_context);
    }

    @Override
    protected void writeRecipents(JsonWriter stringWriter, String[] dests) throws IOException {
        Conversation conv = (Conversation) data.get(8);
        // Only a positive group id is written; conversations without a group send the recipients
        // alone.
        if (conv != null && conv.getGroupId() > 0) {
            stringWriter.name("dialogGroupId").value(conv.getGroupId());
        }
        super.writeRecipents(stringWriter, dests);
    }
}
