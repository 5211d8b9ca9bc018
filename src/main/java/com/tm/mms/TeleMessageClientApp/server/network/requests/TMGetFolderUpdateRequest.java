/*
 * Polls the server for read and delivery operations on messages and applies them to local stores.
 * preRun builds the post body from a saved marker, or a default marker, plus a 60-day window.
 * postRun saves the returned marker so the next run resumes from it. For each message entry,
 * postRun collects per-recipient read and delivered dates, writes them to the status table,
 * derives an overall status for the sent copy and broadcasts it. updateInboxMessage and
 * updateOutboxMessage each try the SMS store first and fall back to MMS only when no SMS row
 * matched.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TableMsgStatus;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.MessageStatusDetailsActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMGetFolderUpdateRequest extends TMRequest {

    private static final String TAG = "TMGetFolderUpdateRequest";

    /**
     * Reused for every inbox update; it sets the read column to 1 and is filled once in the
     * constructor.
     */
    private ContentValues readValue = new ContentValues(1);

    public TMGetFolderUpdateRequest(Context context, ITMRequest message, ITMNetorkManager manager) {
        super(context, message, manager);
        readValue.put("read", 1);
    }

    @Override
    protected void preRun() throws Exception {
        JsonIPRequestBuilder jsonIpRequestBuilder = new JsonIPRequestBuilder(_context);
        JSONObject jObj = null;
        // This is the marker saved by the previous postRun; it is empty on the first run or after
        // the pref is cleared.
        String strMarker = PrefManager.getStringPref(_context, R.string.get_folder_up_slim_marker, "");
        if (!TextUtils.isEmpty(strMarker)) {
            jObj = new JSONObject(strMarker);
        } else {
            // With no saved marker, a default marker with -1 for both the timestamp and the
            // message id is sent instead.
            try {
                jObj = new JSONObject();
                jObj.put("class", "telemessage.web.services.GetMessageOperationSlimMarker");
                jObj.put("lastTimeStamp", -1);
                jObj.put("fromMessageId", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Parameters are added in this order: marker, then the window length in milliseconds,
        // 5,184,000,000, which needs long arithmetic since it exceeds the int maximum of
        // 2,147,483,647.
        jsonIpRequestBuilder.put(jObj);

        //60 * 24 * 60 * 60 * 1000L == 60 days
        jsonIpRequestBuilder.put(60L * 24L * 60L * 60L * 1000L);

        _postString = jsonIpRequestBuilder.getRequest().toString();
    }


    @Override
    protected void postRun() throws Exception {
        // Null means no parsed response: nothing is stored and no observer event is sent.
        JSONObject jObj = getJasonObject();

        if (jObj != null) {
            JSONObject jMarker = jObj.getJSONObject("marker");
            // The marker is saved before any entry is processed, so if a later entry throws, the
            // next run still resumes after this batch.
            PrefManager.setStringPref(_context, R.string.get_folder_up_slim_marker, jMarker.toString());
            JSONArray msgOperations = jObj.getJSONArray("messageOperationInfo");
            int numMessages = msgOperations.length();
            for (int i = 0; i < numMessages; i++) {

                // Each entry is [serverMessageId, {"READ": [...], "DELIVERED": [...]}], and each
                // operation inside is [type, number, date]; entries with id 0 are skipped.
                JSONArray ipMessages = msgOperations.getJSONArray(i);
                long ipMsgId = ipMessages.getLong(0);
                if (ipMsgId != 0) {
                    ArrayList<ContentValues> values = new ArrayList<>();
                    JSONObject status = ipMessages.getJSONObject(1);
                    JSONArray readStatus = null;
                    if (status.has("READ")) {
                        readStatus = status.getJSONArray("READ");
                    }
                    JSONArray deliveredStatus = null;
                    if (status.has("DELIVERED")) {
                        deliveredStatus =  status.getJSONArray("DELIVERED");
                    }
                    // This holds the last row touched and is reused across both loops.
                    ContentValues value = null;
                    if (readStatus != null) {
                        for (int j = 0; j < readStatus.length(); j++) {
                            int operationType = readStatus.getJSONArray(j).getInt(0);
                            // getOperation("READ") is 3: type 3 adds one status row per reader
                            // with its read date, while type 1 only marks the local inbox copy
                            // read.
                            if (operationType == getOperation("READ")) {
                                Contact contact = Contact.get(readStatus.getJSONArray(j).getString(1), false);
                                value = new ContentValues();
                                value.put("msg_id", ipMsgId);
                                value.put("device_value", contact.getNumber());
                                value.put("msg_status_read_date", readStatus.getJSONArray(j).getString(2));
                                values.add(value);
                            } else if (operationType == 1) {
                                //mark the inbox copy as read
                                updateInboxMessage(ipMsgId);
                            }
                        }
                    }

                    if (deliveredStatus != null) {
                        for (int j=0; j<deliveredStatus.length(); j++) {
                            int operationType = deliveredStatus.getJSONArray(j).getInt(0);
                            // A delivery whose number matches a row already in values (same id,
                            // case-insensitive number) gets its date added to that row; otherwise
                            // a new row with only a delivered date is added. Example: READ
                            // [3,"A",t1] then DELIVERED [3,"A",t2] gives one row {A, read t1,
                            // delivered t2}.
                            if (operationType == getOperation("READ")) {
                                Contact contact = Contact.get(deliveredStatus.getJSONArray(j).getString(1), false);
                                boolean found = false;
                                for (ContentValues contentValues : values) {
                                    String strNumber = contentValues.getAsString("device_value");
                                    long id = contentValues.getAsLong("msg_id");
                                    if ((!TextUtils.isEmpty(strNumber)) && (id == ipMsgId) && strNumber.equalsIgnoreCase(contact.getNumber())) {
                                        value = contentValues;
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    value = new ContentValues();
                                    value.put("msg_id", ipMsgId);
                                    value.put("device_value", contact.getNumber());
                                    values.add(value);
                                }
                                value.put("msg_status_delivered_date", deliveredStatus.getJSONArray(j).getString(2));
                            }

                        }
                    }
                    // Rows are written before updateOutboxMessage, which queries them back to pick
                    // the overall status.
                    TableMsgStatus.updateTableMsgStatus(_context, values, ipMsgId);
                    int status_delivered = updateOutboxMessage(ipMsgId);
                    MessageStatusDetailsActivity.sendBroadcastStatusUpdate(_context, ipMsgId, status_delivered);
                }
            }
            // This is true only when the server returned no entries.
            _messageData = numMessages == 0;
            CommonUtils.sendObserverEvent(_context);
        }
    }

    /**
     * DELIVERED maps to 2, READ to 3, and any other name to 0.
     */
    public int getOperation(String oper) {
        if (oper.equals("DELIVERED")) {
            return 2;
        } else if (oper.equals("READ")) {
            return 3;
        }
        return 0;
    }

    /**
     * Returns the rows updated. It tries the SMS inbox by server_msg_id, then the MMS inbox with
     * the IP parameter appended only if no SMS row matched; the log shows the last URI tried.
     */
    public int updateInboxMessage(long strIpMsgId) {
        Uri uri = Telephony.Sms.Inbox.CONTENT_URI;
        int ret = SqliteWrapper.update(_context, _context.getContentResolver(), uri,
                readValue, "server_msg_id=" + strIpMsgId, null);
        if (ret == 0) {
            uri = Telephony.Mms.Inbox.CONTENT_URI;
            ret = SqliteWrapper.update(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(uri),
                    readValue, "server_msg_id=" + strIpMsgId, null);
        }
        Log.d(TAG, "updateInboxMessage" + uri.toString() + " ret = " + ret);
        return ret;

    }

    /**
     * If no status row of the message is unread, the result is READ (3); else if no row is both
     * undelivered and unread, it is DELIVERED (2); else it is 0 and nothing is written. Example: A
     * read and B delivered only, so the first query finds B, the second finds none, and the result
     * is 2. With no rows at all, the first query is empty, so the result is READ.
     */
    public int updateOutboxMessage(long strIpMsgId) throws JSONException {

        String where = "msg_id = " + strIpMsgId + " AND msg_status_read_date = 0";
        Cursor c = SqliteWrapper.query(_context, _context.getContentResolver(), TMAppContentProvider.TM_MESSAGE_STATUS_PATH_CONTENT_URI, null, where, null, null);
        String val = null;
        if (c.getCount() == 0) {
            c.close();
            //c is empty. all devices read this message.
            val = "READ";
        } else {
            c.close();
            where = "msg_id = " + strIpMsgId + " AND msg_status_delivered_date = 0  AND msg_status_read_date = 0";
            c = SqliteWrapper.query(_context, _context.getContentResolver(), TMAppContentProvider.TM_MESSAGE_STATUS_PATH_CONTENT_URI, null, where, null, null);
            if (c.getCount() == 0) {
                val = "DELIVERED";
            }
            c.close();
        }
        int oper = 0;
        if (!TextUtils.isEmpty(val)) {
            int ret = 0;
            oper = getOperation(val);
            ContentValues values = new ContentValues(1);
            values.put("tm_ip_msg_status", oper);
            // The sent SMS store is tried first, then the sent MMS store if no row matched.
            Uri uri = Telephony.Sms.Sent.CONTENT_URI;

            ret = SqliteWrapper.update(_context, _context.getContentResolver(), uri,
                    values, "server_msg_id=" + strIpMsgId, null);

            if (ret == 0) {
                uri = Telephony.Mms.Sent.CONTENT_URI;
                SqliteWrapper.update(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(uri),
                        values, "server_msg_id=" + strIpMsgId, null);
            }
            Log.d(TAG, "updateOutboxMessage" + uri.toString() + " ret = " + ret + " oper " + oper);
        }

        return oper;

    }

    @Override
    public int getNumberOfTries() {
        return 3;
    }
}
