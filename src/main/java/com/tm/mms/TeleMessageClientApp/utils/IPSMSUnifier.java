/*
 * Removes device SMS copies of IP messages that were also delivered by SMS fallback.
 * ProcessUnification hands a JSON array of messages to a background task, which adds back earlier
 * failures still under 30 days old. The task finds each fallback message's SMS by sender and body,
 * deletes it and broadcasts the message. Ids whose SMS could not be found or deleted are saved as
 * a JSON array in preferences and retried on the next run.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPSMSUnifier {
    static final long ONE_MONTH_IN_MILLIS = -1702967296L;
    Context _context = null;
    UnifyTask _unifier;
    HashMap<String, ArrayList<String>>  messagesToDelete;
    JSONArray fallbackMessages;

    public Context getContext() {
        return _context;
    }

    public IPSMSUnifier(Context context)
    {
        _context = context;
    }

    // MessageLookup
    private long MessageLookup(String address,String body)
    {
        // Finds the SMS by body and address; 0 is returned as the not-found value, which
        // doInBackground checks.
        MessageItem smsMsg = MessageUtils.getSmsMsgByBodyAndAdress(getContext(),body,address,0);
        if(smsMsg != null)
        {
             return smsMsg.mMsgId;
        }

        return 0;
    }

    // Delete a message by msgId
    private int DeleteMessage(long msgId)
    {
        // Deletes the SMS row by id through SqliteWrapper. A positive count becomes 1 and other
        // results are returned unchanged; the caller treats 0 as a failed delete.
        int ret = 0;

        Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId);

        ContentResolver cr = getContext().getContentResolver();

        ret = SqliteWrapper.delete(getContext(), cr,uri, null, null);

        if(ret > 0)
            ret = 1;

        return ret;
    }

    /**
     *  ProcessUnification merge IP messages with SMS messages using AsyncTask
     *  in case the user email has Sms fallback messages that could be removed
     */
    public void ProcessUnification(JSONArray messages) {
        Log.v("SMSIPUnfiy", "Unifing sms and ip messages");
        // Each call starts a new UnifyTask, and the task appends retried entries to the passed
        // array itself.
        new UnifyTask(getContext()).execute(messages);
    }

    /**
     *  Deletes the SMS copies of IP messages that had an SMS fallback and
     *  remembers the ids of those that could not be deleted yet
     */
    private class UnifyTask extends AsyncTask<JSONArray, Void, String> {

        Context _context = null;

        public UnifyTask(Context context)
        {
            _context = context;
        }

        public Context getContext()
        {
            return _context;
        }

        /**
         *
         * @param params - the messages to unify
         * @return - always null; the ids not deleted are stored in the preferences
         */
        @Override
        protected String doInBackground(JSONArray... params) {
            JSONArray messages = params[0];

            // Ids left over from an earlier run, stored as a JSON array string; "[]" means there
            // are none.
            String oldMsgIds = PrefManager.getStringPref(_context, R.string.tm_fallback_messages_ids_not_deleted, "[]");

            if (!oldMsgIds.equalsIgnoreCase("[]")) {
                try {
                    // Rebuilt retries are appended to the incoming array so that one loop handles
                    // both new and old messages; a parse failure only skips the retries.
                    JSONArray oldMessages = ProcessOldMessages(oldMsgIds);
                    for (int i = 0; i < oldMessages.length(); i++) {
                        messages.put(oldMessages.get(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String idsNotDeleted = "[";
            for (int i = 0; i < messages.length(); i++) {
                try {
                    JSONObject message = messages.getJSONObject(i);
                    // Messages whose fallback flag is missing or null are skipped.
                    if (message.isNull("hadSMSFallback"))
                        continue;
                    if (message.getBoolean("hadSMSFallback")) {

                        String from = message.getString("from");
                        String text = message.getString("text");
                        long msgId = MessageLookup(from, text);
                        if (msgId != 0) {

                            // A failed delete still sends the broadcast below; the id is only
                            // queued for a retry.
                            if(DeleteMessage(msgId) == 0)
                                idsNotDeleted +=  message.getString("msg_id") + "," ;

                            Intent intent = new Intent("com.tm.mms.MESSAGE_FROM_THREAD_DELETED");
                            intent.putExtra("THREAD_INFO", message.toString());
                            _context.sendBroadcast(intent);

                        } else {
                            // No matching SMS was found, so the id is kept for a later run.
                            idsNotDeleted += message.getString("msg_id") + ",";
                        }

                    }
                } catch (JSONException e) {
                    // A message missing a field is logged and skipped without stopping the loop.
                    e.printStackTrace();
                }

            }

            idsNotDeleted += "]";
            // Trims the trailing comma: ids 7 and 9 give "[7,9,]" and then "[7,9]", and no ids
            // give "[]".
            idsNotDeleted = idsNotDeleted.replace(",]", "]");

            // Overwrites the stored list, so ids now deleted, older than 30 days, or no longer
            // found drop out.
            PrefManager.setStringPref(_context, R.string.tm_fallback_messages_ids_not_deleted, idsNotDeleted);
            return null;
        }


        /**
         *
         * @param messagesJson - JSON format string representing array of message ids
         * @return - Array containing all the old messages that fell in the specified interval
         */
        private synchronized JSONArray ProcessOldMessages(String messagesJson) throws JSONException {
            JSONArray messages = new JSONArray();

            long currentTimestamp = System.currentTimeMillis();
            // Age limit, in whole days, for retrying an id.
            long timeDifference = 30;

            JSONArray oldMessages = new JSONArray(messagesJson);

            //get message ts from id
            for (int i = 0; i < oldMessages.length(); i++) {
                try {

                    // Ids whose IP message no longer exists are dropped.
                    MessageItem item = MessageUtils.getIPMsgById(getContext(),oldMessages.getString(i));
                    if (item != null) {
                        long timestamp = item.getTimeStamp();
                        // Integer division by the milliseconds in a day floors the age, so a
                        // message 29.9 days old counts as 29 and is kept, while one 30.0 days old
                        // is dropped.
                        long timeDiffsInDays = (currentTimestamp - timestamp) / 86400000;

                        if (timeDiffsInDays < timeDifference) {
                            // Rebuilds the fields that doInBackground reads, with hadSMSFallback
                            // forced true so the entry is processed again.
                            JSONObject current = new JSONObject();
                            current.put("text", item.getMsgBody());
                            current.put("from", item.getAddress());
                            current.put("msg_id", item.getMessageId());
                            current.put("thread_id", item.getThreadId());
                            current.put("hadSMSFallback", true);
                            messages.put(current);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return messages;
        }


    }
}
