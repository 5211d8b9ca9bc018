/*
 * Gives a yes or no answer from the conversation's type and recipients. A null or broadcast
 * conversation is refused and any group is accepted. Otherwise exactly one recipient is required,
 * and CommonUtils must not report that recipient's number as a system thread.
 */
package com.tm.mms.TeleMessageClientApp.ui.rich_link_preview;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Decides where link previews may be loaded. Loading a preview fetches the linked page, so it is
 * done only in one-to-one and group chats, never for broadcast lists or messages the user cannot
 * answer (system threads).
 */
public class RichPreview {

    public static boolean isThreadSupportPreview(Context context, Conversation conversation) {
        if (conversation == null || conversation.isBroadcast()) {
            return false;
        }
        if (conversation.isGroup()) {
            return true;
        }
        // A null or empty recipient list, or two or more recipients outside a group, returns false
        // before get(0) is reached.
        return conversation.getRecipients() != null && conversation.getRecipients().size() == 1
                && !CommonUtils.getInstance(context).isSystemThread(
                conversation.getRecipients().get(0).getNumber(), context);
    }
}
