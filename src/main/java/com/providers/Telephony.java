/*
 * Defines the column names, folder codes and content URIs used to read and write SMS, MMS and
 * conversation rows, with helpers that insert and move SMS rows and resolve thread ids. Writes
 * build a ContentValues map and give it to a ContentResolver, with the target URI first passed
 * through TMMessageStoreProvider.toStoreUri. Thread lookups put the recipients into query
 * parameters of a threadID URI and read back one _ID row. Every nested type holds only constants
 * or static methods, so no state is kept between calls.
 */
package com.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Patterns;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMMessageStoreProvider;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * The app's own copy of the Telephony contract, modelled on android.provider.Telephony's column
 * names. Its URIs name the app's message store (TMMessageStoreProvider), not the system SMS/MMS
 * providers.
 */
public final class Telephony {
    private static final String TAG = "Telephony";

    private Telephony() {
    }

    /**
     * Column names shared by every SMS row. The MESSAGE_TYPE_* codes are the values of TYPE and
     * name a message's folder, and STATUS_PENDING is written to STATUS while a delivery report is
     * awaited.
     */
    public interface TextBasedSmsColumns {
        String TYPE = "type";
        String THREAD_ID = "thread_id";
        String ADDRESS = "address";
        String DATE = "date";
        String READ = "read";
        String STATUS = "status";
        String SUBJECT = "subject";
        String BODY = "body";
        String LOCKED = "locked";

        /**
         * MESSAGE_TYPE_ALL is not a folder that moveMessageToFolder accepts; it falls to the
         * default branch there and returns false.
         */
        int MESSAGE_TYPE_ALL = 0;
        int MESSAGE_TYPE_INBOX = 1;
        int MESSAGE_TYPE_SENT = 2;
        int MESSAGE_TYPE_DRAFT = 3;
        int MESSAGE_TYPE_OUTBOX = 4;
        int MESSAGE_TYPE_FAILED = 5;
        int MESSAGE_TYPE_QUEUED = 6;

        int STATUS_PENDING = 32;
    }

    public static final class Sms implements BaseColumns, TextBasedSmsColumns {
        /**
         * Base URI under the store's SMS authority; the folder URIs below each append one path
         * segment to it.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + TMMessageStoreProvider.SMS_AUTHORITY);

        private Sms() {
        }

        /**
         * Delegates to the platform's Telephony.Sms, so the answer is the system's default SMS
         * app, not anything kept in this app's store.
         */
        public static String getDefaultSmsPackage(Context context) {
            return android.provider.Telephony.Sms.getDefaultSmsPackage(context);
        }

        /**
         * Adds a message to the given folder URI; a threadId of -1 leaves the thread to the store,
         * which derives it from the address.
         */
        public static Uri addMessageToUri(Context context, ContentResolver resolver, Uri uri, String address, String body,
                                          String subject, long date, boolean read, boolean deliveryReport, long threadId) {
            // Built by messageValues, so a false deliveryReport leaves STATUS out and a threadId
            // of -1 leaves THREAD_ID out.
            ContentValues values = messageValues(address, body, subject, date, read, deliveryReport, threadId);
            // The resolver's answer is returned as it is; unlike addIPMessageToUri, a null result
            // is not logged here.
            return resolver.insert(TMMessageStoreProvider.toStoreUri(uri), values);
        }

        /**
         * Adds an IP message with the app's columns: tm_msg_type (2 = IP message, 73 = system
         * note), the type of the sent message and the server id it replies to.
         */
        public static Uri addIPMessageToUri(Context context, ContentResolver resolver, Uri uri, String address, String body,
                                            String subject, long date, boolean read, boolean deliveryReport, long threadId,
                                            int tmMsgType, int tmMsgTypeOfSentMsg, long replyToServerMsgId) {
            // Same as the full overload with no unique key, so tm_sms_uniq_key is left out of the
            // insert.
            return addIPMessageToUri(context, resolver, uri, address, body, subject, date, read, deliveryReport, threadId,
                    tmMsgType, tmMsgTypeOfSentMsg, replyToServerMsgId, null);
        }

        public static Uri addIPMessageToUri(Context context, ContentResolver resolver, Uri uri, String address, String body,
                                            String subject, long date, boolean read, boolean deliveryReport, long threadId,
                                            int tmMsgType, int tmMsgTypeOfSentMsg, long replyToServerMsgId, String uniqKey) {
            // Starts from the same base columns as a plain SMS, then adds the IP columns; all
            // three are always written, even when replyToServerMsgId is 0.
            ContentValues values = messageValues(address, body, subject, date, read, deliveryReport, threadId);
            values.put("tm_msg_type", tmMsgType);
            values.put("tm_msg_type_of_sent_msg", tmMsgTypeOfSentMsg);
            values.put("reply_to_server_msg_id", replyToServerMsgId);
            // The unique key column is written only when a key is given; otherwise it is left out
            // of the insert.
            if (uniqKey != null) {
                values.put("tm_sms_uniq_key", uniqKey);
            }
            Uri result = resolver.insert(TMMessageStoreProvider.toStoreUri(uri), values);
            // A null URI means the store did not insert the row. It is logged and still returned,
            // so callers must check for null.
            if (result == null) {
                Log.e(TAG, "addIPMessageToUri: insert failed for " + uri);
            }
            return result;
        }

        private static ContentValues messageValues(String address, String body, String subject, long date, boolean read,
                                                   boolean deliveryReport, long threadId) {
            // Ten is only an initial capacity. The map ends with five to seven entries: the five
            // base columns, plus STATUS and THREAD_ID when they apply.
            ContentValues values = new ContentValues(10);
            values.put(ADDRESS, address);
            values.put(DATE, date);
            // READ is stored as 1 or 0, not as a boolean.
            values.put(READ, read ? 1 : 0);
            values.put(SUBJECT, subject);
            values.put(BODY, body);
            if (deliveryReport) {
                values.put(STATUS, STATUS_PENDING);
            }
            // -1 means no thread. For example, threadId 42 writes THREAD_ID 42, while -1 omits the
            // column.
            if (threadId != -1L) {
                values.put(THREAD_ID, threadId);
            }
            return values;
        }

        /**
         * Moves one message to a folder (a MESSAGE_TYPE_* value); sent and outbox mark it read,
         * failed and queued mark it unread.
         */
        public static boolean moveMessageToFolder(Context context, Uri uri, int folder) {
            // A null URI fails at once, before any resolver call.
            if (uri == null) {
                return false;
            }
            boolean markAsUnread = false;
            boolean markAsRead = false;
            // Inbox and draft change only TYPE. Any code outside the six folders, such as
            // MESSAGE_TYPE_ALL or 7, returns false without an update.
            switch (folder) {
                case MESSAGE_TYPE_INBOX:
                case MESSAGE_TYPE_DRAFT:
                    break;
                case MESSAGE_TYPE_OUTBOX:
                case MESSAGE_TYPE_SENT:
                    markAsRead = true;
                    break;
                case MESSAGE_TYPE_FAILED:
                case MESSAGE_TYPE_QUEUED:
                    markAsUnread = true;
                    break;
                default:
                    return false;
            }
            // Example: MESSAGE_TYPE_FAILED writes TYPE 5 and READ 0, while MESSAGE_TYPE_INBOX
            // writes TYPE 1 only and keeps the current read flag.
            ContentValues values = new ContentValues(2);
            values.put(TYPE, folder);
            if (markAsUnread) {
                values.put(READ, 0);
            } else if (markAsRead) {
                values.put(READ, 1);
            }
            // Success means exactly one row changed. Zero rows, or a URI matching several rows,
            // both give false, though in the second case those rows are still updated.
            return 1 == context.getContentResolver().update(TMMessageStoreProvider.toStoreUri(uri), values, null, null);
        }

        public static final class Inbox {
            /**
             * Each folder URI is the base URI plus one segment, for example Sms.CONTENT_URI
             * followed by "/inbox".
             */
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Sms.CONTENT_URI, "inbox");
        }

        public static final class Sent {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Sms.CONTENT_URI, "sent");
        }

        public static final class Outbox {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Sms.CONTENT_URI, "outbox");
        }

        public static final class Conversations {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Sms.CONTENT_URI, "conversations");
        }

        public static final class Intents {
            /**
             * Both constants are the platform's own values, so intents built with them are the
             * system ones for changing the default SMS app.
             */
            public static final String ACTION_CHANGE_DEFAULT = android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT;
            public static final String EXTRA_PACKAGE_NAME = android.provider.Telephony.Sms.Intents.EXTRA_PACKAGE_NAME;
        }
    }

    /**
     * MMS rows use the MMS table's names, so the subject column is "sub" and the folder column is
     * "msg_box", not the SMS names.
     */
    public interface BaseMmsColumns extends BaseColumns {
        String THREAD_ID = "thread_id";
        String DATE = "date";
        String MESSAGE_BOX = "msg_box";
        String READ = "read";
        String SUBJECT = "sub";

        /**
         * These codes use the same values, 1 to 4, as the SMS MESSAGE_TYPE_* folders with the same
         * meaning.
         */
        int MESSAGE_BOX_INBOX = 1;
        int MESSAGE_BOX_SENT = 2;
        int MESSAGE_BOX_DRAFTS = 3;
        int MESSAGE_BOX_OUTBOX = 4;
    }

    public static final class Mms implements BaseMmsColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + TMMessageStoreProvider.MMS_AUTHORITY);

        /**
         * Matches "Name <addr>" with optional spaces around it. Group 1 is a quoted name or a run
         * with no <, > or quote characters, and group 2 is the text inside the angle brackets.
         */
        private static final String NAME_ADDR_EMAIL_RE = "\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*";

        private Mms() {
        }

        /**
         * True for a plain e-mail address or a "Name <address>" form whose address part is one.
         */
        public static boolean isEmailAddress(String address) {
            if (TextUtils.isEmpty(address)) {
                return false;
            }
            // For "Name <x>" only x is checked; a string without that shape is checked whole.
            String s = extractAddrSpec(address);
            // Patterns.EMAIL_ADDRESS must match the entire string, so any extra text after an
            // address makes the result false.
            return Patterns.EMAIL_ADDRESS.matcher(s).matches();
        }

        public static boolean isPhoneNumber(String number) {
            if (TextUtils.isEmpty(number)) {
                return false;
            }
            // matches() needs the whole string to fit Patterns.PHONE; a null or empty value was
            // already rejected above.
            return Patterns.PHONE.matcher(number).matches();
        }

        private static String extractAddrSpec(String address) {
            // The pattern is compiled on every call. A string that is not entirely in the
            // name-and-address form is returned unchanged.
            Matcher match = java.util.regex.Pattern.compile(NAME_ADDR_EMAIL_RE).matcher(address);
            if (match.matches()) {
                return match.group(2);
            }
            return address;
        }

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Mms.CONTENT_URI, "inbox");
        }

        public static final class Sent {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Mms.CONTENT_URI, "sent");
        }

        public static final class Draft {
            /**
             * The draft folder segment is "drafts", plural, unlike the singular SMS segments.
             */
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Mms.CONTENT_URI, "drafts");
        }

        public static final class Outbox {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Mms.CONTENT_URI, "outbox");
        }

        /**
         * Column names of MMS address rows; MSG_ID links each address to its message.
         */
        public static final class Addr implements BaseColumns {
            public static final String MSG_ID = "msg_id";
            public static final String CONTACT_ID = "contact_id";
            public static final String ADDRESS = "address";
            public static final String TYPE = "type";
            public static final String CHARSET = "charset";
        }

        /**
         * Column names of MMS part rows in the short MMS form ("mid", "ct", "cid"). CID is an
         * alias of CONTENT_ID, so both name "cid".
         */
        public static final class Part implements BaseColumns {
            public static final String MSG_ID = "mid";
            public static final String SEQ = "seq";
            public static final String CONTENT_TYPE = "ct";
            public static final String NAME = "name";
            public static final String CHARSET = "chset";
            public static final String FILENAME = "fn";
            public static final String CONTENT_DISPOSITION = "cd";
            public static final String CONTENT_ID = "cid";
            public static final String CID = CONTENT_ID;
            public static final String CONTENT_LOCATION = "cl";
            public static final String _DATA = "_data";
            public static final String TEXT = "text";
        }
    }

    public static final class MmsSms implements BaseColumns {
        /**
         * Base URI for combined SMS and MMS queries; the thread URIs below are built under it.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + TMMessageStoreProvider.MMS_SMS_AUTHORITY);

        public static final class PendingMessages implements BaseColumns {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(MmsSms.CONTENT_URI, "pending");
        }
    }

    public static final class Threads implements BaseColumns {
        /**
         * The conversation list and the thread-id lookup share the MmsSms authority.
         * THREAD_ID_CONTENT_URI is private because only threadIdFor builds queries on it.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(MmsSms.CONTENT_URI, "conversations");
        private static final Uri THREAD_ID_CONTENT_URI = Uri.withAppendedPath(MmsSms.CONTENT_URI, "threadID");

        public static final int COMMON_THREAD = 0;
        public static final int BROADCAST_THREAD = 1;

        private Threads() {
        }

        public static Long getOrCreateThreadId(Context context, String recipient, boolean allowQuery) {
            // A single recipient is wrapped in a set so that single-recipient and multi-recipient
            // callers take the same path.
            Set<String> recipients = new HashSet<String>();
            recipients.add(recipient);
            return getOrCreateThreadId(context, recipients, allowQuery);
        }

        /**
         * The local thread id (in the app's offset form) of the plain conversation with exactly
         * these recipients, created when missing.
         */
        public static long getOrCreateThreadId(Context context, Set<String> recipients, boolean allowQuery) {
            // A null kind with id 0 asks for the plain conversation: no group or broadcast
            // parameter is added to the URI.
            return threadIdFor(context, recipients, null, 0);
        }

        /**
         * The thread of group groupId (created with these recipients when missing).
         */
        public static long getOrCreateGroupId(Context context, Set<String> recipients, long groupId) {
            return threadIdFor(context, recipients, TMMessageStoreProvider.PARAM_GROUP_ID, groupId);
        }

        /**
         * The thread of broadcast broadcastId (created with these recipients when missing).
         */
        public static long getOrCreateBroadcast(Context context, Set<String> recipients, long broadcastId) {
            return threadIdFor(context, recipients, TMMessageStoreProvider.PARAM_BROADCAST_ID, broadcastId);
        }

        private static long threadIdFor(Context context, Set<String> recipients, String kindParam, long kindId) {
            Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();
            // Each recipient becomes one recipient query parameter. E-mail recipients in "Name
            // <addr>" form are first reduced to addr, so both spellings reach the store as the
            // same value. Because recipients is a set, each value appears only once.
            for (String recipient : recipients) {
                if (Mms.isEmailAddress(recipient)) {
                    recipient = extractAddrSpecStatic(recipient);
                }
                uriBuilder.appendQueryParameter(TMMessageStoreProvider.PARAM_RECIPIENT, recipient);
            }
            // Group and broadcast lookups add their id as one more parameter; for example, groupId
            // 7 adds the group parameter with the value "7".
            if (kindParam != null) {
                uriBuilder.appendQueryParameter(kindParam, String.valueOf(kindId));
            }
            Uri uri = uriBuilder.build();
            // The store reads the recipients and kind from the URI itself, and only the _ID column
            // is asked for.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{BaseColumns._ID}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // The store's id is converted with toLocalThreadId before it is returned;
                        // the finally block still closes the cursor on this early return.
                        return TMMessageStoreProvider.toLocalThreadId(cursor.getLong(0));
                    }
                    // An empty cursor logs here, then falls through to the general failure log and
                    // the exception below.
                    Log.e(TAG, "getOrCreateThreadId returned no rows!");
                } finally {
                    cursor.close();
                }
            }
            Log.e(TAG, "getOrCreateThreadId failed with uri " + uri);
            // A null cursor or an empty result never yields a fallback id; callers get
            // IllegalArgumentException and must be ready for it.
            throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
        }

        /**
         * Gives Threads access to Mms's private address parser; nested classes share the outer
         * class, so the private method is visible from here.
         */
        private static String extractAddrSpecStatic(String address) {
            return Mms.extractAddrSpec(address);
        }
    }
}
