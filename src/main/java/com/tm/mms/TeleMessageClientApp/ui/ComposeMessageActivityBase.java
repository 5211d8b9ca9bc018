/*
 * Static state shared by every instance of the conversation screen, read and written directly by
 * other code: a flag for the preview panel and an unread count that resetUnreadCount clears.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

/**
 * State of the conversation screen that the data layer changes from outside: whether the
 * attachment preview panel is shown, and the count of unread messages that the open screen marks
 * with the "unread messages" separator.
 */
public abstract class ComposeMessageActivityBase extends MessageListActionsActivity {

    /** Shows the attachment preview panel; set by the share screen and by attachments that need it. */
    public static boolean SHOW_MEDIA_PREVIEW = false;

    /** Messages that were unread when the open conversation was shown; 0 hides the separator. */
    protected static int sUnreadMessagesCount = 0;

    /**
     * A message arrived in the conversation that is open, and was marked read: the unread
     * separator no longer applies.
     */
    public static void resetUnreadCount(Context context) {
        // Only the count is reset; SHOW_MEDIA_PREVIEW keeps its value and the Context argument is
        // not read here.
        sUnreadMessagesCount = 0;
    }
}
