/*
 * A conversation-list entry for a single CMAS message that stores the message id and always shows
 * a fixed snippet string resource instead of message text; the four-argument constructor also
 * takes the date from the caller.
 */
package com.tm.mms.TeleMessageClientApp.data;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

public class CMASConversationListMessage extends ConversationListMessage
{
	private static final String TAG = "CMASConversationListMessage";

	private long _messageId;

	public CMASConversationListMessage(Conversation conversation, long messageId, long date, MessageItem item)
	{
		super(conversation, item);

		_messageId = messageId;
		mSnippet = mContext.getString(R.string.cmas_snippet);
		setDate(date);
		Log.d(TAG, "CMASConversation - new cmas conversation");
	}

	public CMASConversationListMessage(
			Conversation conversation,
			long messageId)
	{
		super(conversation);
		_messageId = messageId;
		mSnippet = mContext.getString(R.string.cmas_snippet);
		Log.d(TAG, "CMASConversation - new cmas conversation");
	}

	public long getMessageId() {
		return _messageId;
	}

	/**
	 * Lets the owner set the unread flag directly.
	 */
	public void setHasUnreadMessages(boolean hasUnreadMessages) {
		mHasUnreadMessages = hasUnreadMessages;
	}

	@Override
	public long getMessageOrThreadId() {
		return -_messageId;
	}
}
