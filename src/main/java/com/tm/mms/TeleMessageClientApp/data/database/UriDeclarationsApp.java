/*
 * Holds the content URIs and column keys for the app's data, which callers pass to a
 * ContentResolver. Each nested class pairs one CONTENT_URI with the column names valid for it.
 * TMCallback and TMSplitMsg are served under the ".app" authority. The two split_sms_msg_intel
 * classes are served under the base provider authority.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.net.Uri;

public final class UriDeclarationsApp
{
	private static final String TAG = "UriDeclarationsApp";
	private static final boolean LOCAL_LOGV = true;
	/**
	 * Because of the "&& true", DEBUG always equals LOCAL_LOGV, which is true here.
	 */
	private static final boolean DEBUG = LOCAL_LOGV && true;
	private static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.clalit.data.contentprovider.app";

/**
 * Callback rows are addressed by thread id, message id, timestamp and callback number. The
 * timestamp column is named "timestamp", not "msg_timestamp".
 */
public static final class TMCallback
{
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/callback");
	public static final String THREAD_ID = "thread_id";
	public static final String MSG_ID = "msg_id";
	public static final String MSG_TS = "timestamp";
	public static final String CALLBACK_NUMBER = "callback_number";
	}

/**
 * These column names match TableSplitMsgs, so this URI exposes that table's layout.
 */
public static final class TMSplitMsg
{
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/split_msgs");
	public static final String _ID = "_id";
	public static final String THREAD_ID = "thread_id";
	public static final String BODY = "body";
	public static final String MESSAGES_TS = "msgs_timestamps";
	public static final String MESSAGES_IDS = "msgs_ids";
	}

/**
 * The keys match TableSmsSplitMsgIntel, including DATE for the "date" column and UNREAD_COUNT.
 */
public static final class TMSmsSplitMsgIntel
{
	// served by the base content provider authority, without the ".app" suffix
	public static final Uri CONTENT_URI = Uri.parse("content://com.tm.mms.TeleMessageClientApp.clalit.data.contentprovider/split_sms_msg_intel");
	public static final String _ID = "_id";
	public static final String THREAD_ID = "thread_id";
	public static final String BODY = "body";
	public static final String MESSAGES_TS = "msgs_timestamps";
	public static final String MESSAGES_IDS = "msgs_ids";
	public static final String DATE = "date";
	public static final String UNREAD_COUNT = "unread_count";
	}

/**
 * The class name is spelled as written here, and callers must use it unchanged. It has no
 * message-id or date key, but it has a part_index key, which is not a column of any table defined
 * here.
 */
public static final class TMSmsSPreparedplitMsgIntel
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.tm.mms.TeleMessageClientApp.clalit.data.contentprovider/prepared_split_sms_msg_intel");
	public static final String _ID = "_id";
	public static final String PART_INDEX = "part_index";
	public static final String THREAD_ID = "thread_id";
	public static final String BODY = "body";
	public static final String MESSAGES_TS = "msgs_timestamps";
	}
}
