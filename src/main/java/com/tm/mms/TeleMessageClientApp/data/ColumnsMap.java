/*
 * Records in public int fields where each message column sits in a cursor, so list code can read
 * SMS and MMS values by index without looking up names each time. The no-argument constructor
 * takes every index from the fixed message projection and fits only cursors built with that
 * projection. The Cursor constructor asks the actual cursor and works with any projection. In
 * both, a missing column gives -1, which readers must check before calling a getter.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;

/**
 * Column indexes of a message-list cursor (UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION):
 * by position in that projection, or looked up in a given cursor (-1 when absent). SMS and MMS
 * share the columns of the same name.
 */
public class ColumnsMap {
    /**
     * Each field holds a column index or -1. SMS and MMS fields that name the same column hold the
     * same number; for example, mColumnSmsDate and mColumnMmsDate both hold the index of "date".
     */
    public int mColumnMsgType;
    public int mColumnMsgId;
    public int mColumnThreadId;
    public int mColumnSmsAddress;
    public int mColumnSmsBody;
    public int mColumnSmsDate;
    public int mColumnSmsDateSent;
    public int mColumnSmsRead;
    public int mColumnSmsType;
    public int mColumnSmsStatus;
    public int mColumnSmsLocked;
    public int mColumnSmsErrorCode;
    public int mColumnMmsSubject;
    public int mColumnMmsSubjectCharset;
    public int mColumnMmsDate;
    public int mColumnMmsDateSent;
    public int mColumnMmsRead;
    public int mColumnMmsMessageType;
    public int mColumnMmsMessageBox;
    public int mColumnMmsDeliveryReport;
    public int mColumnMmsReadReport;
    public int mColumnMmsErrorType;
    public int mColumnMmsLocked;
    public int mColumnMmsStatus;
    public int mColumnMmsTextOnly;
    public int mColumnServerMsgId;
    public int mColumnTmMsgType;
    public int mColumnTmMsgTypeOfSentMsg;
    public int mColumnTmIpMsgStatus;
    public int mColumnTmPendingStatus;
    public int mColumnReplyToServerMsgId;
    public int mColumnTmUniqKey;
    public int mColumnMmsFrom;
    public int mColumnMmsSeen;

    /**
     * Indexes come from the projection array, not from a cursor. If the projection were
     * {"transport_type", "_id", ...}, mColumnMsgId would be 1 whatever a given cursor holds.
     */
    public ColumnsMap() {
        mColumnMsgType = position("transport_type");
        mColumnMsgId = position("_id");
        mColumnThreadId = position("thread_id");
        mColumnSmsAddress = position("address");
        mColumnSmsBody = position("body");
        mColumnSmsDate = position("date");
        mColumnSmsDateSent = position("date_sent");
        mColumnSmsRead = position("read");
        mColumnSmsType = position("type");
        mColumnSmsStatus = position("status");
        mColumnSmsLocked = position("locked");
        mColumnSmsErrorCode = position("error_code");
        mColumnMmsSubject = position("sub");
        mColumnMmsSubjectCharset = position("sub_cs");
        mColumnMmsDate = position("date");
        mColumnMmsDateSent = position("date_sent");
        mColumnMmsRead = position("read");
        mColumnMmsMessageType = position("m_type");
        mColumnMmsMessageBox = position("msg_box");
        mColumnMmsDeliveryReport = position("d_rpt");
        mColumnMmsReadReport = position("rr");
        mColumnMmsErrorType = position("err_type");
        mColumnMmsLocked = position("locked");
        mColumnMmsStatus = position("st");
        mColumnMmsTextOnly = position("text_only");
        mColumnServerMsgId = position("server_msg_id");
        mColumnTmMsgType = position("tm_msg_type");
        mColumnTmMsgTypeOfSentMsg = position("tm_msg_type_of_sent_msg");
        mColumnTmIpMsgStatus = position("tm_ip_msg_status");
        mColumnTmPendingStatus = position("tm_pending_status");
        mColumnReplyToServerMsgId = position("reply_to_server_msg_id");
        mColumnTmUniqKey = position("tm_uniq_key");
        mColumnMmsFrom = position("ct_t");
        mColumnMmsSeen = position("seen");
    }

    /**
     * Each index is asked of this cursor, so the map fits whatever projection the cursor was
     * queried with.
     */
    public ColumnsMap(Cursor cursor) {
        // getColumnIndex returns -1 for an unknown name instead of throwing, which is what keeps
        // absent columns at -1 here.
        mColumnMsgType = cursor.getColumnIndex("transport_type");
        mColumnMsgId = cursor.getColumnIndex("_id");
        mColumnThreadId = cursor.getColumnIndex("thread_id");
        mColumnSmsAddress = cursor.getColumnIndex("address");
        mColumnSmsBody = cursor.getColumnIndex("body");
        mColumnSmsDate = cursor.getColumnIndex("date");
        mColumnSmsDateSent = cursor.getColumnIndex("date_sent");
        mColumnSmsRead = cursor.getColumnIndex("read");
        mColumnSmsType = cursor.getColumnIndex("type");
        mColumnSmsStatus = cursor.getColumnIndex("status");
        mColumnSmsLocked = cursor.getColumnIndex("locked");
        mColumnSmsErrorCode = cursor.getColumnIndex("error_code");
        mColumnMmsSubject = cursor.getColumnIndex("sub");
        mColumnMmsSubjectCharset = cursor.getColumnIndex("sub_cs");
        mColumnMmsDate = cursor.getColumnIndex("date");
        mColumnMmsDateSent = cursor.getColumnIndex("date_sent");
        mColumnMmsRead = cursor.getColumnIndex("read");
        mColumnMmsMessageType = cursor.getColumnIndex("m_type");
        mColumnMmsMessageBox = cursor.getColumnIndex("msg_box");
        mColumnMmsDeliveryReport = cursor.getColumnIndex("d_rpt");
        mColumnMmsReadReport = cursor.getColumnIndex("rr");
        mColumnMmsErrorType = cursor.getColumnIndex("err_type");
        mColumnMmsLocked = cursor.getColumnIndex("locked");
        mColumnMmsStatus = cursor.getColumnIndex("st");
        mColumnMmsTextOnly = cursor.getColumnIndex("text_only");
        mColumnServerMsgId = cursor.getColumnIndex("server_msg_id");
        mColumnTmMsgType = cursor.getColumnIndex("tm_msg_type");
        mColumnTmMsgTypeOfSentMsg = cursor.getColumnIndex("tm_msg_type_of_sent_msg");
        mColumnTmIpMsgStatus = cursor.getColumnIndex("tm_ip_msg_status");
        mColumnTmPendingStatus = cursor.getColumnIndex("tm_pending_status");
        mColumnReplyToServerMsgId = cursor.getColumnIndex("reply_to_server_msg_id");
        mColumnTmUniqKey = cursor.getColumnIndex("tm_uniq_key");
        mColumnMmsFrom = cursor.getColumnIndex("ct_t");
        mColumnMmsSeen = cursor.getColumnIndex("seen");
    }

    /**
     * A linear scan with exact, case-sensitive equals: the first match wins and an absent name
     * gives -1. It runs once per field, so the default constructor scans the projection 34 times.
     */
    private static int position(String column) {
        String[] projection = UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION;
        for (int i = 0; i < projection.length; i++) {
            if (projection[i].equals(column)) {
                return i;
            }
        }
        return -1;
    }
}
