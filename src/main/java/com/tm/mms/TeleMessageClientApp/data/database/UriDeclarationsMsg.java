/*
 * Constants only: content URIs and projections built from the authorities of
 * TMMessageStoreProvider, grouped by SMS, MMS and threads.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.net.Uri;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMMessageStoreProvider;

/**
 * URIs of the app's own message store (TMMessageStoreProvider over TMMsgDatabaseHelper).
 */
public final class UriDeclarationsMsg
{
	/**
	 * Private, so the class is used only for its nested constants.
	 */
	private UriDeclarationsMsg() {
	}

public static final class TMSms
{
	public static final Uri CONTENT_URI = Uri.parse("content://" + TMMessageStoreProvider.SMS_AUTHORITY);
	/**
	 * For queries that need only the row ids.
	 */
	public static final String[] ID_PROJECTION = { TableSms.COLUMN_ID };

	public static final class Inbox
	{
		/**
		 * The SMS URI with the path segment inbox appended.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(TMSms.CONTENT_URI, "inbox");
	}
	}

public static final class TMMms
{
	public static final Uri CONTENT_URI = Uri.parse("content://" + TMMessageStoreProvider.MMS_AUTHORITY);

	/**
	 * Delegates to Telephony.Mms of com.providers, so the rule is whatever that class applies.
	 */
	public static boolean isEmailAddress(String address)
	{
		return Telephony.Mms.isEmailAddress(address);
	}

	public static final class Draft
	{
		/**
		 * The MMS URI with the path segment drafts appended.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(TMMms.CONTENT_URI, "drafts");
	}
	}

public static final class TMThreads
{
	/**
	 * The threads table itself (rows keyed by the local thread id).
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + TMMessageStoreProvider.MMS_SMS_AUTHORITY + "/threads");
	/**
	 * Messages of all conversations, or of one with the thread id appended.
	 */
	public static final Uri CONVERSATIONS_CONTENT_URI = Uri.parse("content://" + TMMessageStoreProvider.MMS_SMS_AUTHORITY + "/conversations");

	/**
	 * Columns of the SMS/MMS union that the conversation URIs return (see ColumnsMap).
	 */
	public static final String[] MESSAGES_PROJECTION = {
		TMMessageStoreProvider.TYPE_DISCRIMINATOR_COLUMN, "_id", "thread_id", "address", "body", "date",
		"date_sent", "read", "type", "status", "locked", "error_code", "sub", "sub_cs", "m_type", "msg_box",
		"d_rpt", "rr", "err_type", "st", "text_only", "server_msg_id", "tm_msg_type", "tm_msg_type_of_sent_msg",
		"tm_ip_msg_status", "tm_pending_status", "reply_to_server_msg_id", "tm_uniq_key", "ct_t", "seen"
	};
	}
}
