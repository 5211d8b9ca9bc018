/*
 * Header variant that shows the conversation's message count in parentheses after the title.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

public class SEMConversationHeaderView extends ConversationHeaderView{

    public SEMConversationHeaderView(Context context) {
        super(context);
    }

    public SEMConversationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void formatMessageCount(SpannableStringBuilder buf, ConversationHeader header) {
        // Nothing is added for a count of 0 or 1; a count of 5 appends " (5) ", with a space on
        // each side.
        if (header.getMessageCount() > 1) {
            buf.append(" "+ "("+header.getMessageCount()+")"+" ");
        }
    }
}
