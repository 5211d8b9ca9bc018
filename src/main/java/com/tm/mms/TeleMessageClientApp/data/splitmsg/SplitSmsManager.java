/*
 * Detects and joins multi-part SMS. parse turns one body into a SplitSmsMessage when it ends or
 * starts with an "(n/m)" marker. searchForSplitMessages walks the inbox by date, gathers parts per
 * thread in a pending map, and passes each complete, in-order set to join and then
 * SplitMsgStorage. markMsgAsRead later uses the stored ids to mark all the parts read together.
 */
package com.tm.mms.TeleMessageClientApp.data.splitmsg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.providers.Telephony;
import com.tm.logger.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds received SMS that are parts of one long message (marked "(n/m)" at the end or the start
 * of the text), joins complete sets into SplitMgObj entries of SplitMsgStorage, and keeps the read
 * state of the parts together.
 */
public class SplitSmsManager {
    private static final String TAG = "SplitSmsManager";
    /**
     * Group 1 is the text, matched lazily so the whitespace before the marker is dropped; groups 2
     * and 5 are the brackets, and 3 and 4 are one- or two-digit numbers. DOTALL lets the text span
     * lines. E.g. "Hello (2/3)" gives text "Hello", part 2 of 3.
     */
    private static final Pattern TRAILING_MARK = Pattern.compile("^(.*?)\\s*(\\()(\\d{1,2})/(\\d{1,2})(\\))\\s*$", Pattern.DOTALL);
    /**
     * Same marker at the start, with the groups shifted (brackets 1 and 4, numbers 2 and 3, text
     * 5); e.g. "(1/2) Hi" gives text "Hi".
     */
    private static final Pattern LEADING_MARK = Pattern.compile("^\\s*(\\()(\\d{1,2})/(\\d{1,2})(\\))\\s*(.*)$", Pattern.DOTALL);

    private static SplitSmsManager sInstance;

    private SplitSmsManager() {
    }

    public static synchronized SplitSmsManager getInstance() {
        if (sInstance == null) {
            sInstance = new SplitSmsManager();
        }
        return sInstance;
    }

    /** The marker of a part, or null for a message that is not a part. */
    static SplitSmsMessage parse(long id, long threadId, long date, boolean read, String body) {
        if (body == null) {
            return null;
        }
        // The trailing form is tried first, so "(1/2) x (2/2)" is read as part 2 of 2 with text
        // "(1/2) x".
        Matcher m = TRAILING_MARK.matcher(body);
        String text;
        PartsNum parts;
        if (m.matches()) {
            text = m.group(1);
            parts = new PartsNum(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
            parts.setBeginningStr(m.group(2));
            // The number strings are kept as written, e.g. "02", beside the parsed value 2.
            parts.setOriginalMsgNum(m.group(3));
            parts.setOriginalTotalMsgNum(m.group(4));
            parts.setEndingStr(m.group(5));
        } else {
            m = LEADING_MARK.matcher(body);
            if (!m.matches()) {
                return null;
            }
            text = m.group(5);
            parts = new PartsNum(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            parts.setBeginningStr(m.group(1));
            parts.setOriginalMsgNum(m.group(2));
            parts.setOriginalTotalMsgNum(m.group(3));
            parts.setEndingStr(m.group(4));
        }
        parts.setSeparateStr("/");
        // Rejects markers that cannot be part of a split: a total under 2, or a number outside
        // 1..total, e.g. (1/1), (0/3) or (4/3).
        if (parts.getTotalMsgNum() < 2 || parts.getMsgNum() < 1 || parts.getMsgNum() > parts.getTotalMsgNum()) {
            return null;
        }
        return new SplitSmsMessage(id, threadId, date, read, text, parts);
    }

    /**
     * Scans the SMS inbox, oldest first, and stores every complete set of parts (1..m of one
     * thread, in order of arrival) not stored yet.
     */
    public void searchForSplitMessages(Context context) {
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{"_id", "thread_id", "date", "read", "body"}, null, null, "date ASC");
        if (cursor == null) {
            return;
        }
        Map<Long, List<SplitSmsMessage>> pending = new HashMap<Long, List<SplitSmsMessage>>();
        SplitMsgStorage storage = SplitMsgStorage.getInstance();
        try {
            while (cursor.moveToNext()) {
                SplitSmsMessage part = parse(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
                        cursor.getInt(3) != 0, cursor.getString(4));
                // Non-parts and messages already in a stored split are skipped, so a rescan never
                // stores the same set twice.
                if (part == null || storage.getSplitMsgObjByIds(part.threadId, part.messageId, context) != null) {
                    continue;
                }
                List<SplitSmsMessage> parts = pending.get(part.threadId);
                // A part joins its thread's pending list only as the next number with the same
                // total. Otherwise a part 1 starts a new list, dropping any incomplete one, and
                // any other part drops the list and is skipped. E.g. (1/3) then (3/3): 1 + 1 is
                // not 3, so the set is abandoned.
                if (parts == null || part.partsNum.getMsgNum() == 1
                        || parts.get(0).partsNum.getTotalMsgNum() != part.partsNum.getTotalMsgNum()
                        || parts.size() + 1 != part.partsNum.getMsgNum()) {
                    if (part.partsNum.getMsgNum() != 1) {
                        pending.remove(part.threadId);
                        continue;
                    }
                    parts = new ArrayList<SplitSmsMessage>();
                    pending.put(part.threadId, parts);
                }
                parts.add(part);
                // The set is complete when the count reaches the total; the checks above keep the
                // count equal to the last part's number.
                if (parts.size() == part.partsNum.getTotalMsgNum()) {
                    storage.addSplitMsgToDataStorage(join(parts), context);
                    pending.remove(part.threadId);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Texts are appended in list order with nothing between them; ids and dates keep the same
     * order, and unread counts the parts not yet read.
     */
    private static SplitMgObj join(List<SplitSmsMessage> parts) {
        StringBuilder body = new StringBuilder();
        ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<Long> times = new ArrayList<Long>();
        int unread = 0;
        for (SplitSmsMessage part : parts) {
            body.append(part.text);
            ids.add(part.messageId);
            times.add(part.date);
            if (!part.read) {
                unread++;
            }
        }
        return new SplitMgObj(body.toString(), ids, times, parts.get(0).threadId, unread);
    }

    /**
     * When msgId is a part of a stored split message, every part of it is marked read.
     */
    public void markMsgAsRead(Context context, long threadId, long msgId) {
        SplitMgObj obj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(threadId, msgId, context);
        if (obj == null) {
            return;
        }
        ArrayList<Long> ids = obj.getMessagesIds();
        if (ids.isEmpty()) {
            return;
        }
        // One placeholder per id, e.g. three ids give "_id IN (?,?,?)", so the ids go in as
        // arguments rather than into the SQL text.
        String[] args = new String[ids.size()];
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            args[i] = String.valueOf(ids.get(i));
            marks.append(i == 0 ? "?" : ",?");
        }
        ContentValues values = new ContentValues(1);
        values.put("read", 1);
        int updated = context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
                "_id IN (" + marks + ")", args);
        Log.d(TAG, "markMsgAsRead: " + updated + " of " + ids.size() + " parts marked read");
        // The stored unread count is reset whatever number of rows the update reported.
        obj.setUnreadCount(0);
        SplitMsgStorage.getInstance().updateUnreadCount(context, obj);
    }
}
