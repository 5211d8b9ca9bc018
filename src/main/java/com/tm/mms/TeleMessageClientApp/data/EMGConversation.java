/*
 * Merges several conversation threads into one conversation shown under the contact from
 * Contact.getEmgContact(). The constructor seeds the thread-id and conversation vectors with the
 * first conversation, and setNewConversation appends more, folding their flags and message counts
 * into the inherited fields. markAsRead, hasTTLMessages and hasSecuredMessages then work across
 * all collected thread ids. getRecipients picks the displayed contact from a user choice or the
 * last message item and renames it to the short-code name from preferences.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.Vector;

public class EMGConversation extends Conversation {

	private static String TAG = "EMGConversation";
	private MessageItem _lastMesageItem;
	/**
	 * Thread ids of the merged conversations, added in the same order as _conversation; markAsRead
	 * and both has...Messages queries run over this vector.
	 */
	private Vector<Long> _threadsId;
	private Vector<Conversation> _conversation;
	/**
	 * When set, this wins over the last message item in getRecipients.
	 */
	private Contact _contactChosenByUser;

	public EMGConversation(Conversation conversation) {
		super(conversation);

		this._threadsId = new Vector<Long>();
		this._conversation = new Vector<Conversation>();

		_conversation.add(conversation);
		_threadsId.add(Long.valueOf(conversation.getThreadId()));

		// Replaces the recipients inherited from the first conversation with a one-entry list
		// holding only the EMG contact.
		ContactList contactList = new ContactList();
		contactList.add(Contact.getEmgContact());
		this.mRecipients = contactList;
	}

	public void setLastMessageItem(MessageItem messageItem) {
		this._lastMesageItem = messageItem;
	}

	public MessageItem getLastMessageItem() {
		return this._lastMesageItem;
	}

	public int getNumOfConversations() {
		return _threadsId.size();
	}

	/**
	 * Adds another thread. Each flag is ORed, so the merged view counts as unread, in error,
	 * checked or with an attachment if any member thread is. Message counts add up, for example 3
	 * + 5 gives 8.
	 */
	public void setNewConversation(Conversation conversation) {
		this._threadsId.add(Long.valueOf(conversation.getThreadId()));
		this.mHasAttachment |= conversation.hasAttachment();
		this.mHasUnreadMessages |= conversation.hasUnreadMessages();
		this.mHasError |= conversation.hasError();
		this._checked |= conversation.isChecked();
		this.mMessageCount += conversation.getMessageCount();
		_conversation.add(conversation);
	}

	public void markAsRead() {

		if (ServerSettings.getInstance(this.mContext).isEnhancedMode()) {
			Cursor unreadCursor;

			String unreadWhere = "read=0 and (";

			for (int i = 0; i < this._conversation.size(); i++) {
				unreadWhere += "thread_id="
						+ Long.toString(this._conversation.get(i).getThreadId())
						+ " or ";
			}
			unreadWhere = unreadWhere.substring(0, unreadWhere.lastIndexOf(" or"))
					+ ")";

			// get unread messages ids
			unreadCursor = SqliteWrapper.query(this.mContext, this.mContext.getContentResolver(),
					Telephony.Sms.CONTENT_URI,
					new String[] { "server_msg_id" },
					unreadWhere, null,
					null);

			long[] unreadIds = new long[unreadCursor != null ? unreadCursor.getCount() : 0];
			int i = 0;

			while (unreadCursor != null && unreadCursor.moveToNext()) {
				unreadIds[i] = unreadCursor.getLong(unreadCursor.getColumnIndex("server_msg_id"));
				i++;
			}

			int msgIdNum = unreadIds.length;

			if (unreadCursor != null) {
				unreadCursor.close();
			}

		}

		// The provider updates run on a background thread so the caller is not blocked. Each
		// non-negative thread id gets read=1 on its thread URI, limited to rows still at read=0. A
		// failing update is logged and the loop moves on to the next id.
		new Thread(new Runnable() {
			public void run() {

				int numOfConversations = EMGConversation.this._threadsId.size();
				if (numOfConversations > 0) {

					ContentValues values = new ContentValues(1);
					values.put("read", Integer.valueOf(1));
					Uri threadUri;
					Long threadId;

					for (int j = 0; j < numOfConversations; j++) {
						threadId = _threadsId.get(j);
						if (threadId >= 0) {
							threadUri = ContentUris.withAppendedId(
									Telephony.Threads.CONTENT_URI, threadId);
							if (threadUri != null) {

								try {
									SqliteWrapper.update(
											EMGConversation.this.mContext,
											EMGConversation.this.mContext.getContentResolver(),
											threadUri, values, "read=0", null);

								} catch (Exception e) {
									Log.e(TAG, "", e);
								}
							}
						}
					}

					// This is cleared from the worker thread only after every update was tried, so
					// it can still read true for a short time after markAsRead returns.
					mHasUnreadMessages = false;

				}
			}
		}).start();
	}

	/**
	 * The merged view counts as a draft when any member thread id equals 0.
	 */
	public boolean isDraft() {
		boolean bRet = false;
		for (int i = 0; i < this._threadsId.size(); i++) {
			if (this._threadsId.get(i).longValue() == 0) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	public Vector<Long> getThreadsId() {
		return this._threadsId;
	}

	public Vector<Conversation> getConversations() {
		return this._conversation;
	}

	/**
	 * Returns the inherited recipients until a contact has been chosen or a last message item set.
	 * Otherwise it builds a one-entry list from a new Contact made from the chosen contact, or
	 * from the contact looked up by the last message's address, and the renaming below applies to
	 * that new Contact.
	 */
	public synchronized ContactList getRecipients() {
		if (this._lastMesageItem == null && this._contactChosenByUser == null) {
			return (super.getRecipients());
		}

		Contact currContact = null;
		if (this._contactChosenByUser != null) {
			currContact = new Contact(this._contactChosenByUser);
		} else {
			Contact contact = null;
			contact = Contact.get(this._lastMesageItem.getAddress(),
					true);

			currContact = new Contact(contact);
		}

		// The name comes from the short-code preference and falls back to CommonUtils' short-code
		// default name when the preference is unset. It replaces whatever name the contact had.
		String shortCodeDefaultName = PrefManager.getStringPref(mContext,
					R.string.pref_edit_short_code_key, CommonUtils.getInstance(mContext).getShorCodeDefaultName(mContext));
			currContact.setName(shortCodeDefaultName);

		ContactList contactList = new ContactList();
		contactList.add(currContact);

		return (contactList);
	}

	public void setContactChosenByUser(Contact contactChosenByUser) {
		this._contactChosenByUser = contactChosenByUser;
	}

	/**
	 * Asks the message-configuration provider whether any row exists for the merged threads. The
	 * thread ids travel together as one query parameter.
	 */
	public boolean hasTTLMessages() {

		String ids = _threadsId.toString();

		if (TextUtils.isEmpty(ids)) {
			return false;
		}

		// strip the [] wrapper from the Vector's string form
		ids = ids.replace("[", "").replace("]", "");

		Uri.Builder tmUriBuilder = TMContentProvider.MESSAGE_CONF_CONTENT_URI
				.buildUpon();
		// For thread ids 12 and 40 the parameter value is "12, 40", with the space that
		// Vector.toString writes.
		tmUriBuilder.appendQueryParameter("thread_id", ids);
		Uri uri = tmUriBuilder.build();

		Cursor cursor = null;
		try {
			cursor = SqliteWrapper.query(this.mContext, this.mContext.getContentResolver(),
					uri,
					new String[] { "message_id" },
					null, null, null);
			// One matching row is enough to return true; the message_id values themselves are
			// never read.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.close();
				return true;
			}

			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "", e);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Runs the same lookup as hasTTLMessages, but against the TM SMS provider and narrowed by
	 * tm_msg_type 1. Any returned row makes the result true.
	 */
	public boolean hasSecuredMessages() {

		String ids = _threadsId.toString();

		if (TextUtils.isEmpty(ids)) {
			return false;
		}

		// strip the [] wrapper from the Vector's string form
		ids = ids.replace("[", "").replace("]", "");

		Uri.Builder tmSmsUriBuilder = UriDeclarationsMsg.TMSms.CONTENT_URI
				.buildUpon();
		tmSmsUriBuilder.appendQueryParameter("thread_id", ids);
		tmSmsUriBuilder.appendQueryParameter("tm_msg_type",
				Integer.toString(1));

		Uri uri = tmSmsUriBuilder.build();

		Cursor cursor = null;
		try {
			cursor = SqliteWrapper.query(this.mContext, this.mContext.getContentResolver(),
					uri, UriDeclarationsMsg.TMSms.ID_PROJECTION,
					null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.close();
				return true;
			}

			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "", e);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
}
