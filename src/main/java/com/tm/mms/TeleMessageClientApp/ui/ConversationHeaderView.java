/*
 * A RelativeLayout for one conversation-list row. onFinishInflate caches the child views by id.
 * bind stores the header in two fields, copies the last-message status and attachment snippet into
 * protected fields, fills in the title, snippet and date, and then calls the avatar hook.
 * Subclasses override formatMessageCount and setAvatarParams to add flavor detail. unbind clears
 * both header references.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;

/**
 * Conversation-list row (layout conversation_header_ip). bind fills the title, snippet and date
 * from the header's conversation, then lets the flavor row (setAvatarParams, formatMessageCount)
 * add avatar, badges and counters. Unread conversations get a bold title.
 */
public class ConversationHeaderView extends RelativeLayout {

    protected ConversationHeader mConversationHeader;
    /** Same header as mConversationHeader; subclasses read it under this name. */
    protected ConversationHeader _ch;
    protected ImageView mAvatarView;
    protected TextView mFromView;
    protected TextView mSubjectView;
    protected TextView mDateView;
    /** Status of the conversation's last message (-1 when unknown). */
    protected int _lastMessageStatus = -1;
    /** Snippet text replacing the subject when the last message is an attachment. */
    protected SpannableStringBuilder _lastMessageMultimediaType;

    public ConversationHeaderView(Context context) {
        super(context);
    }

    public ConversationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A lookup returns null when the inflated layout has no view with that id. bind checks the
        // avatar, title and date views for null before using them.
        mAvatarView = (ImageView) findViewById(R.id.avatar);
        mFromView = (TextView) findViewById(R.id.from);
        mSubjectView = (TextView) findViewById(R.id.subject);
        mDateView = (TextView) findViewById(R.id.date);
    }

    public ConversationHeader getConversationHeader() {
        return mConversationHeader;
    }

    public void bind(Context context, ConversationHeader header, ConversationSelectedListener listener) {
        mConversationHeader = header;
        // Both fields must be set together: formatGroupMessage reads mConversationHeader, while
        // subclasses read _ch.
        _ch = header;
        Conversation conv = header.getConversation();

        // These are copied before the title is built, so the subclass hooks that run later in bind
        // see this row's values and not those of a row bound earlier.
        _lastMessageStatus = conv.getLastMessageStatus();
        _lastMessageMultimediaType = conv.getLastMessageMultimediaType();

        SpannableStringBuilder from = new SpannableStringBuilder(header.getFrom());
        if (conv.hasUnreadMessages()) {
            // The bold span covers the whole name. With INCLUSIVE_EXCLUSIVE, text inserted at the
            // start becomes bold, but text appended at the end (such as a count added by
            // formatMessageCount) stays plain.
            from.setSpan(new StyleSpan(Typeface.BOLD), 0, from.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // Runs after bolding and before setText, so any text the hook adds appears in the view.
        formatMessageCount(from, header);
        if (mFromView != null) {
            mFromView.setText(from);
        }

        // An attachment snippet takes priority over the text snippet. A null or empty text snippet
        // is shown as blank.
        if (_lastMessageMultimediaType != null) {
            mSubjectView.setText(_lastMessageMultimediaType);
        } else {
            CharSequence snippet = conv.getSnippet();
            mSubjectView.setText(TextUtils.isEmpty(snippet) ? "" : snippet);
        }

        if (mDateView != null) {
            long date = conv.getDate();
            // A date of 0 or less is treated as unknown and shown blank, rather than formatted as
            // the epoch.
            mDateView.setText(date > 0 ? formatDate(context, date) : "");
        }

        // Runs last, so flavor overrides can rely on the header and status fields already being
        // set for this row.
        setAvatarParams();
    }

    /**
     * Today's messages show the time, older ones the date.
     */
    private String formatDate(Context context, long date) {
        // isToday and the formatter both use the value returned by getStandardTimeStamp, not the
        // raw date passed in.
        long when = AndroidFlavorUtils.getStandardTimeStamp(date, true);
        int flags = DateUtils.isToday(when) ? DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(context, when, flags);
    }

    /**
     * Hook for the flavor row to add message or unread counts to the title; the plain row adds none.
     */
    protected void formatMessageCount(SpannableStringBuilder from, ConversationHeader header) {
    }

    /**
     * The plain row shows the generic contact picture; flavor rows pick one per conversation kind.
     */
    public void setAvatarParams() {
        if (mAvatarView != null) {
            mAvatarView.setImageResource(R.drawable.unknown_contact);
            mAvatarView.setVisibility(VISIBLE);
        }
    }

    /**
     * The group's title: its name, or the member list when it has none.
     */
    public String formatGroupMessage(ConversationGroup group) {
        String name = group.getName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        // With no group name and no bound header, the title is empty.
        return mConversationHeader != null ? mConversationHeader.getFrom() : "";
    }

    public void unbind() {
        mConversationHeader = null;
        _ch = null;
    }
}
