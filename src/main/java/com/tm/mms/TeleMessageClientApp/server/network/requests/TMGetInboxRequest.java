/*
 * Pulls new incoming messages from the server and stores them as local SMS and MMS rows. preRun
 * builds the request body from the last saved server timestamp and the ids acknowledged in the
 * previous response. postRun walks the returned "messagePresentationInfos" array, inserting each
 * entry and then handling callbacks, notifications, auto-forwarding, TTL expiry and archiving for
 * it, and finally saves the new timestamp and the handled ids for the next request. Fields carry
 * state out of postRun: fallbackMessages, oldfallback and isFirstTime decide whether postExecute
 * hands fallback entries to IPSMSUnifier.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.archive.ArchiveManager;
import com.tm.mms.TeleMessageClientApp.data.CallbackObj;
import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.transaction.DeleteTokenService;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.transaction.TMForwardManager;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.utils.ArchiveUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.IPSMSUnifier;
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.voiceOnly.VoiceWizardManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener callbacks onSuccess and onFailure are empty, so this request does all its work in
 * preRun, postRun and postExecute.
 */
public class TMGetInboxRequest extends TMRequest implements ITMRequest {

    private static final String TAG = "TMGetInboxRequest";
    /**
     * Holds entries whose hadSMSFallback was true, each with its resolved local thread_id and
     * msg_id added, collected only when isFirstTime is false; postExecute passes it to
     * IPSMSUnifier.
     */
    private JSONArray fallbackMessages = new JSONArray();
    /**
     * True when the stored fallback ids still pending deletion are anything other than "[]", so
     * postExecute runs unification even if this response added no fallback entries.
     */
    private boolean oldfallback = false;
    /**
     * Loaded in the constructor and sent in preRun; postRun sets it to 0 and never writes it
     * again, so getLastTimeStamp returns 0 once a response has been handled, while the server's
     * new timestamp goes to preferences instead.
     */
    private long lastTimeStamp = -1;
    /**
     * Read from preferences (default true) only after a response with a message array is parsed;
     * until then it keeps the field default false, which postExecute also reads.
     */
    private boolean isFirstTime;
    /**
     * Set to true once any group conversation is queued for notification while the group-mute
     * preference is on; passed to the new-message indicator after the loop.
     */
    private boolean isGroupMuteNotificationSound = false;
    private long lastTimeStamp_req_tmp;

    /**
     * The stored timestamp of the last received messages is used; when none is stored the current
     * server time from ServerTimeManager is the default.
     */
    public TMGetInboxRequest(Context context, ITMRequest listener, ITMNetorkManager netorkManager) {
        super(context, listener, netorkManager);
        lastTimeStamp = PrefManager.getLongPref(_context, R.string.tm_last_received_messages_time_stamp, ServerTimeManager.get(_context).getAsyncServerTime());
    }

    @Override
    public boolean workSerial() {
        return true;
    }

    @Override
    protected void preRun() throws Exception {
        // The builder receives three values in this order: the requested period, the last received
        // timestamp and the array of ids handled last time.
        JsonIPRequestBuilder jsonBuilder = new JsonIPRequestBuilder(_context);
        // requested message period (15 days in milliseconds)
        jsonBuilder.put(1296000000);
        // remember the last request messages timestamp
        PrefManager.setLongPref(_context, R.string.tm_last_request_messages_time_stamp, lastTimeStamp);
        // we put the last messages timestamp we received
        jsonBuilder.put(lastTimeStamp);

        // put previous exception ids
        String jsonArray = PrefManager.getStringPref(_context, R.string.tm_last_received_messages_ids,"[]");
        // The id list is the one postRun saved at its end; with nothing stored the default "[]"
        // sends an empty array, and a malformed stored string makes JSONArray throw out of preRun.
        jsonBuilder.put(new JSONArray(jsonArray));
        // The built request is kept as the POST body for the base request to send.
        _postString = jsonBuilder.getRequest().toString();
    }

    @Override
    public int getNumberOfTries() {
        // The base request may attempt this fetch up to three times.
        return 3;
    }

    @Override
    protected void postRun() throws Exception {
        // A null response skips all processing, so no message is stored and neither the timestamp
        // nor the id list in preferences changes.
        JSONObject obj = getJasonObject();
        lastTimeStamp = 0;
        // The preference is read without a default and compared case-insensitively against an
        // empty JSON array.
        oldfallback = !PrefManager.getStringPref(_context, R.string.tm_fallback_messages_ids_not_deleted).equalsIgnoreCase("[]");
        if (obj != null) {
            // init variables
            JSONArray messagesExceptionsIds = new JSONArray();
            // get messages presentation infos
            JSONArray messagePresintationInfos = obj.getJSONArray("messagePresentationInfos");
            if(messagePresintationInfos==null)
            {
                _messageData = 2;
            } else {
                // The variables below live outside the loop, so each iteration overwrites them and
                // later steps read whatever the current entry (or, where not reassigned, an
                // earlier one) left behind.
                int messagesLength = messagePresintationInfos.length();
                Long date = -1L;
                Long messageSrvId = 0L;
                Long threadId = 0L;
                Long msg_id = 0L;
                // Distinct local thread ids that should get a new-message notification after the
                // loop.
                List<Long> threadsList = new ArrayList<>();
                isFirstTime = PrefManager.getBooleanPref(_context, R.string.tm_ip_pop_up_first_time, true);
                // Builds the text of a JSON array of server ids for every entry that was stored,
                // blocked, deleted or deliberately skipped; it is saved at the end and sent back
                // by the next preRun.
                StringBuilder messagesIds = new StringBuilder();
                String MessageBody = "";
                String callback = "";
                messagesIds.append("[");
                long mms_msgId = 0L;
                boolean isFW = false;
                String from = null;
                String txtBody = null;
                // go through messages
                for (int i = 0; i < messagesLength; ++i) {
                    JSONObject jsonInfoObj = messagePresintationInfos.getJSONObject(i);
                    boolean fallback = false;
                    // A missing or null hadSMSFallback counts as false.
                    if(!jsonInfoObj.isNull("hadSMSFallback"))
                    {
                        fallback = jsonInfoObj.getBoolean("hadSMSFallback");
                    }
                    Long messageType = Long.valueOf(jsonInfoObj.getLong("messageType"));
                    // Entries of type 190 are only acknowledged: their id is recorded and nothing
                    // is stored.
                    if(messageType == 190L)
                    {
                        messagesIds.append(jsonInfoObj.get("id"));
                        messagesIds.append(",");
                        continue;
                    }
                    long ttl = -1;
                    // A missing or non-numeric ttl leaves -1, which means no expiry; exactly 0 is
                    // acknowledged and dropped below, and a positive value schedules expiry later.
                    try {
                        ttl = Long.parseLong(jsonInfoObj.getString("ttl"));
                    } catch (Exception e) {
                    }
                    int signOfTtl = Long.signum(ttl);
                    if(signOfTtl==0)
                    {
                        messagesIds.append(jsonInfoObj.get("id"));
                        messagesIds.append(",");
                        continue;
                    }

                    JSONArray fileMessages = null;
                    boolean isLOC = false;
                    // An entry without "fileMessages" throws here; its text is then checked for a
                    // location, which is turned into a file array so it is stored as MMS.
                    try {
                        fileMessages = jsonInfoObj.getJSONArray("fileMessages");
                    } catch (JSONException e) {
                        String locText = jsonInfoObj.getString("text");
                        if (CommonUtils.isLocationMessage(locText)) {
                            isLOC = true;
                            fileMessages = CommonUtils.createLocation(jsonInfoObj);
                            // For this kind of location a separate text message is inserted with a
                            // date one millisecond earlier, so it sorts just before the location;
                            // if no file array was built the entry is skipped without recording
                            // its id.
                            if (CommonUtils.isMUALocation(jsonInfoObj.getString("text"))) {
                                long date_mua = jsonInfoObj.getLong("date");
                                String subject_mua = jsonInfoObj.getString("subject");
                                String mualocText = CommonUtils.getMUAMessage(_context, subject_mua, jsonInfoObj.getString("text"));
                                long new_date = date_mua;
                                new_date = new_date - 1;
                                CommonUtils.insertMUALocationMessage(_context, jsonInfoObj.getString("from"), mualocText, new_date);
                                if(fileMessages == null)
                                    continue;
                            }
                        }
                    }

                    // With an enterprise number, subjects that removeSubject accepts are dropped
                    // from stored messages.
                    boolean freeIDevice = CommonUtils.hasEnterpriseNumber(_context);
                    // check if multimedia
                    Uri uri = null;
                    String fileName = null;
                    boolean thereIsFileMessages;
                    // Multimedia path: each file part becomes its own MMS row, the text body is
                    // attached only to the first one, and uri, thread and file name end up taken
                    // from the last part.
                    if(fileMessages != null && fileMessages.length()>0) {
                        thereIsFileMessages = true;
                        callback = "";
                        long[] uriIds = new long[fileMessages.length()];
                        long[] server_msg_ids = new long[fileMessages.length()];
                        Uri uri_last = null;
                        long threadId_mms = 0;
                        for (int j = 0; j < fileMessages.length(); ++j) {
                            JSONObject jsonFileObj = fileMessages.getJSONObject(j);
                            String content = jsonFileObj.getString("value");
                            fileName = jsonFileObj.getString("fileName");
                            String contentType = jsonFileObj.getString("mimeType");
                            // plain text attachments are stored as html
                            if (contentType.equals("text/plain")) {
                                contentType = "text/html";
                            }
                            // place each part 2 seconds after the server date plus one second per part
                            date = (Long.valueOf(jsonInfoObj.getLong("date"))) + 2000L;
                            GregorianCalendar gc = new GregorianCalendar();
                            gc.setTime(new Date(date));
                            gc.add(Calendar.SECOND, j);
                            date = gc.getTimeInMillis();
                            // A positive dialogGroupId marks a group message, which is routed to
                            // the group's local thread below.
                            long dialogGroupId = jsonInfoObj.getLong("dialogGroupId");
                            Long message_id = (Long) jsonInfoObj.getLong("originalMsgId");
                            from = jsonInfoObj.getString("from");
                            boolean block = false;
                            ThreadObj threadObj = ThreadsStorage.getInstance(_context).getThreadObjByPhone(from);
                            // A thread with a positive block value marks the sender blocked; in
                            // voice-only mode the VoiceWizardManager result replaces that decision
                            // in both directions.
                            if (threadObj  != null && threadObj.getBlock() > 0) {
                                block = true;
                            }
                            if (CommonUtils.getVoiceOnlyFlag(_context)) {
                                block = VoiceWizardManager.isMessageBlocked(_context, from);
                            }

                            Uri msgUri;
                            messageSrvId = jsonInfoObj.getLong("id");
                            String subject = "";
                            if (freeIDevice && CommonUtils.removeSubject(jsonInfoObj.getString("subject"))) {
                                subject = "";
                            } else {
                                subject = jsonInfoObj.getString("subject");
                            }
                            txtBody = jsonInfoObj.getString("text");
                            long size = jsonInfoObj.getLong("size");
                            // org.json returns the text "null" for a JSON null, so it is turned
                            // back into an empty string.
                            if (subject.equals("null"))
                                subject = "";
                            if (txtBody.equals("null"))
                                txtBody = "";
                            isFW = MessageItem.isFWformat(txtBody);

                            // MMS rows take the date in seconds, unlike the SMS row below which
                            // stores milliseconds.
                            ContentValues mmsValues = new ContentValues(6);
                            mmsValues.put("read", jsonInfoObj.getBoolean("isRead") ? 1 : 0);
                            mmsValues.put("tm_msg_type", 2);
                            mmsValues.put("server_msg_id", messageSrvId);
                            mmsValues.put("msg_box", 1);
                            mmsValues.put("m_type", 132);
                            // The reply link is stored only for a positive original message id.
                            if (message_id > 0) {
                                mmsValues.put("tm_reply_to_server_id", message_id);
                            }

                                // Location messages get a different st value from ordinary
                                // multimedia.
                                if (!isLOC) {
                                    mmsValues.put("st", 10);
                                } else {
                                    mmsValues.put("st", 12);
                                }
                            mmsValues.put("date", date / 1000L);
                            ArrayList<String> recipients = new ArrayList<String>();
                            recipients.add(from);
                            Conversation conv;
                            ContactList _recipients = ContactList.getByNumbers(recipients, false);
                            long dialogGroupId1 = dialogGroupId;
                            // A group whose local thread is unknown, or whose conversation reports
                            // no update needed for this date, is acknowledged and not stored.
                            if(Long.signum(dialogGroupId) > 0)
                            {
                                long localThreadId = GroupOperationUtils.getThreadIdByGroupId(_context, dialogGroupId);
                                if(localThreadId <= 0) {
                                    messagesIds.append(jsonInfoObj.get("id"));
                                    messagesIds.append(",");
                                    continue;
                                }
                                conv = ConversationGroup.get(_context, localThreadId, dialogGroupId);
                                if(!((ConversationGroup) conv).isNeedUpdate(date)) {
                                    messagesIds.append(jsonInfoObj.get("id"));
                                    messagesIds.append(",");
                                    continue;
                                }
                            }else{
                                conv = Conversation.get(_context, _recipients, false, true);
                            }
                            // A local thread id is ensured before insert; when the conversation
                            // has no native messages its thread id is cleared again.
                            long localThreadId = conv.ensureLocalThreadId();
                            if(conv.getNativeMsgCount() == 0){
                                conv.clearThreadId();
                            }
                            mmsValues.put("thread_id", CommonUtils.revertOffsetID(localThreadId));
                            mmsValues.put("ct_t", from);
                            if(!StringUtils.isEmpty(subject))
                            {
                                mmsValues.put("sub", subject);
                            }
                            // One-to-one messages from a blocked sender are not inserted, yet
                            // their id is still acknowledged below; group messages are inserted
                            // even when blocked.
                            if (Long.signum(dialogGroupId1) <= 0 && block) {
                                msgUri = null;
                            } else {
                                // The new row id comes from the returned URI and is used to build
                                // the part URI under it.
                                msgUri = SqliteWrapper.insert(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(Telephony.Mms.Inbox.CONTENT_URI), mmsValues);
                                mms_msgId = ContentUris.parseId(msgUri);
                                Log.d(TAG, "MMS insert msgId:" + mms_msgId + " uri=" + msgUri);
                                Uri partUri = Uri.parse("content://mms/" + mms_msgId + "/part");
                                if (!StringUtils.isEmpty(txtBody) && j == 0) {
                                    mmsValues = new ContentValues();
                                    mmsValues.put("text", txtBody);
                                    // Hook that may add to the text part's values before insert;
                                    // it does nothing here.
                                    createQuestionMessage(txtBody, date, from, mmsValues);
                                    mmsValues.put("cl", "text_0" + ".txt");
                                    mmsValues.put("cid", "<text_0>");
                                    mmsValues.put("ct", "text/plain");
                                    SqliteWrapper.insert(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(partUri), mmsValues);
                                }
                                mmsValues = new ContentValues();
                                // The part stores the server's "value" string in cl and the file
                                // name as both content id and name.
                                mmsValues.put("cl", content);
                                mmsValues.put("cid", "<" + fileName + ">");
                                mmsValues.put("name", fileName);
                                mmsValues.put("ct", contentType);
                                mmsValues.put("ctt_s", size);
                                SqliteWrapper.insert(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(partUri), mmsValues);
                                uriIds[j] = mms_msgId;
                                // Every part except the last gets its own expiry of ttl+j seconds
                                // under a negated id; the last part is scheduled after the loop.
                                // With ttl 60 and three parts, parts 0 and 1 get 60000 and 61000
                                // ms and the last part 60000 ms.
                                if(j<fileMessages.length()-1 && signOfTtl > 0) {
                                    TTLServiceIP.insertNewMessage(_context, mms_msgId * -1L, localThreadId, (ttl + j) * 1000L);
                                }
                            }
                            // The server id is appended once per part, so a multi-part entry
                            // appears several times in the list.
                            messagesIds.append(jsonInfoObj.get("id"));
                            messagesIds.append(",");
                            server_msg_ids[j] = messageSrvId;

                            uri_last = msgUri;
                            threadId_mms = localThreadId;
                        }
                        uri=uri_last;
                        threadId=threadId_mms;
                    } else {
                        // then it is sms - here is text message
                        thereIsFileMessages = false;

                        // SMS rows keep the server date plus 2000 ms, in milliseconds.
                        date = (Long.valueOf(jsonInfoObj.getLong("date"))) + 2000L;

                        from = jsonInfoObj.getString("from");
                        boolean block = false;
                        ThreadObj threadObj = ThreadsStorage.getInstance(_context).getThreadObjByPhone(from);
                        if (threadObj != null && threadObj.getBlock() > 0) {
                            block = true;
                        }
                        if (CommonUtils.getVoiceOnlyFlag(_context)) {
                            block = VoiceWizardManager.isMessageBlocked(_context, from);
                        }
                        Uri msgUri;
                        messageSrvId = jsonInfoObj.getLong("id");
                        // Holds the original message id for the reply link; it is overwritten with
                        // the local row id once the row is inserted.
                        msg_id = (Long) jsonInfoObj.getLong("originalMsgId");
                        String subject = "";
                        if (freeIDevice && CommonUtils.removeSubject(jsonInfoObj.getString("subject"))) {
                            subject = "";
                        } else {
                            subject = jsonInfoObj.getString("subject");
                        }
                        txtBody = jsonInfoObj.getString("text");

                        if (subject.equals("null"))
                            subject = "";
                        if (txtBody.equals("null"))
                            txtBody = "";
                        isFW = MessageItem.isFWformat(txtBody);
                        //check if message is delete request - if so - delete the existing message instead of inserting it
                        if (DeletForAllHandler.isDeleteMSG(removeCallBack(txtBody)))
                        {
                            messagesIds.append(jsonInfoObj.get("id"));
                            messagesIds.append(",");
                            ArchiveManager archiveManager = ArchiveManager.getInstance(_context);
                            boolean saveState = archiveManager.getSaveState(_context);
                            DeletForAllHandler manager = new DeletForAllHandler(_context);
                            manager.deleteExistMessage(txtBody, from, date, Long.valueOf(((Integer) jsonInfoObj.get("id")).intValue()), true);
                            threadId = 0L;
                        } else {
                        MessageBody = "";
                        // Both text and subject go through the format string; with only one, that
                        // one is used; with neither the body is empty.
                        if (!TextUtils.isEmpty(txtBody) && !TextUtils.isEmpty(subject))
                            MessageBody = String.format(_context.getString(R.string.message_body_with_subject_format),
                                    subject, txtBody);
                        else if (!TextUtils.isEmpty(txtBody) || !TextUtils.isEmpty(subject))
                            MessageBody = (!TextUtils.isEmpty(txtBody)) ? txtBody : subject;
                        // Everything from the first " CB#: " onward is removed from the body once
                        // a callback is found, so "Hi CB#: 123" is stored as "Hi" and the number
                        // is saved separately below.
                        callback = CommonUtils.getCallbackFromBody(MessageBody);
                        if (callback != null) {
                            callback = callback.trim();
                        }
                        if (!TextUtils.isEmpty(callback)) {
                            Pattern pattern = Pattern.compile(" CB#: ");
                            Matcher matcher = pattern.matcher(MessageBody);
                            if (matcher.find()) {
                                String itemToReplace = MessageBody.substring(matcher.start());
                                MessageBody = MessageBody.replace(itemToReplace, "");
                            }
                        }
                        ContentValues values = new ContentValues(6);
                        values.put("date", date);
                        values.put("read", jsonInfoObj.getBoolean("isRead") ? 1 : 0);
                        values.put("address", from);
                        values.put("server_msg_id", messageSrvId);
                        values.put("subject", subject);
                        values.put("tm_msg_type", 2);
                        values.put("body", MessageBody);
                        if (msg_id > 0) {
                            values.put("reply_to_server_msg_id", msg_id);
                        }

                        // Hook that may add to the SMS values before insert; it does nothing here.
                        createAnswerMessage(txtBody, date, from, values);

                        threadId = 0L;
                        final long dialogGroupId = jsonInfoObj.getLong("dialogGroupId");
                        // Same group rules as for multimedia: unknown group or no update needed
                        // means acknowledge and skip; otherwise the row is pinned to the group's
                        // thread and threadId is already known.
                        if(Long.signum(dialogGroupId) > 0)
                        {
                            final long localThreadId = GroupOperationUtils.getThreadIdByGroupId(_context, dialogGroupId);
                            if(localThreadId <= 0) {
                                messagesIds.append(jsonInfoObj.get("id"));
                                messagesIds.append(",");
                                continue;
                            }
                            final ConversationGroup conv = ConversationGroup.get(_context, localThreadId, dialogGroupId);
                            if(!conv.isNeedUpdate(date)) {
                                messagesIds.append(jsonInfoObj.get("id"));
                                messagesIds.append(",");
                                continue;
                            }
                            final String name;
                            final String color;
                            if (!jsonInfoObj.isNull("senderFirstName")) {
                                name = jsonInfoObj.getString("senderFirstName");
                            }
                            if (!jsonInfoObj.isNull("senderLastName")) {
                                color = jsonInfoObj.getString("senderLastName");
                            }
                            values.put("thread_id", CommonUtils.revertOffsetID(localThreadId));
                            threadId = localThreadId;
                        }
                        Uri.Builder builder = UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI.buildUpon();
                        CommonUtils.appendIPParameter(builder);

                        // Group messages are always inserted; one-to-one messages only when the
                        // sender is not blocked, leaving uri null otherwise.
                        if(Long.signum(dialogGroupId) > 0) {
                            msgUri = SqliteWrapper.insert(_context, _context.getContentResolver(), builder.build(),values);
                            uri = msgUri;
                            msg_id = ContentUris.parseId(msgUri);
                            Log.d(TAG, "SMS insert msgId:" + msg_id + " uri=" + msgUri);
                            values.put("tm_msg_type", 2);
                        } else {
                            if(!block) {
                                msgUri = SqliteWrapper.insert(_context, _context.getContentResolver(), builder.build(),values);
                                uri = msgUri;
                                msg_id = ContentUris.parseId(msgUri);
                                Log.d(TAG, "SMS insert msgId:" + msg_id + " uri=" + msgUri);
                                values.put("tm_msg_type", 2);
                            }
                        }
                        // The id is acknowledged whether or not a row was inserted.
                        messagesIds.append(jsonInfoObj.get("id"));
                        messagesIds.append(",");
                        }
                       }
                    // resolve the thread id and the message id of the inserted message
                    if(uri!=null) {
                        // With no known thread, the inbox is queried by the row id taken from the
                        // URI's first path segment; only the SMS URI gets the IP parameter. Any
                        // failure is printed and leaves threadId at 0.
                        if(threadId == 0L) {
                            if (uri != null) {
                                Cursor cursortmp = null;
                                msg_id = 0L;
                                try {
                                    msg_id = Long.parseLong(uri.getPathSegments().get(0));
                                    Uri.Builder builder = null;
                                    if (thereIsFileMessages) {
                                        builder = MessageUtils.MMS_INBOX_CONTENT_URI.buildUpon();
                                    } else {
                                        builder = MessageUtils.SMS_INBOX_CONTENT_URI.buildUpon();
                                        CommonUtils.appendIPParameter(builder);
                                    }
                                    builder.appendQueryParameter("msg_id", String.valueOf(msg_id));

                                    cursortmp = SqliteWrapper.query(_context, _context.getContentResolver(), builder.build(), new String[]{"thread_id"}, null, null, null);
                                    if (cursortmp != null && cursortmp.moveToNext()) {
                                        threadId = cursortmp.getLong(cursortmp.getColumnIndex("thread_id"));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    if (cursortmp != null)
                                        cursortmp.close();
                                }
                            }
                        } else {
                            // Group messages already know their thread, so only the row id is read
                            // from the URI.
                            msg_id = Long.parseLong(uri.getPathSegments().get(0));
                        }
                    } else {
                        // With no row both ids are zero, which makes the thread-based steps below
                        // skip this entry.
                        Log.e(TAG, "Failed to insert message to DB, msg content: " + jsonInfoObj.toString());
                        threadId = 0L;
                        msg_id = 0L;
                    }
                    Log.d(TAG, "thread_Id: " + threadId);

                    if (threadId > 0) {
                        if (!TextUtils.isEmpty(callback)) {
                            // The callback is stored only when it passes the global phone number
                            // check.
                            if (PhoneNumberUtils.isGlobalPhoneNumber(callback)) {
                                CallbackObj obj1 = new CallbackObj(msg_id, callback, threadId, date);
                                CallbackStorage.addCallbackToDataStorage(obj1, _context);
                            }
                        }
                        Conversation conv = Conversation.get(_context, threadId, true);
                        boolean insideConv = false;
                        // When the user is already in this conversation it is marked read and a
                        // sound plays instead of a notification.
                        if (CommonUtils.insideSameConv(_context, threadId, from)) {
                            Log.d(TAG, "insideSameConv true");
                            insideConv = true;
                            conv.markAsReadNonThreaded();
                            ComposeMessageActivityBase.resetUnreadCount(_context);
                            int resId = R.raw.uneven_c5;
                            CommonUtils.makeSound(_context, resId);

                        } else  if (!fallback) {
                            Log.d(TAG, "notification checked");
                            if (!threadsList.contains(threadId)) {
                                ThreadObj threadObj = ThreadsStorage.getInstance(_context).getObj(conv.getThreadId(), null);
                                if(threadObj == null || ((threadObj.getHide() == 0) && (threadObj.isMutedNow() || threadObj.getShowNotification()))) {
                                    threadsList.add(threadId);
                                    if (conv.isGroup() && isGroupNotificationMuted(_context)) {
                                        isGroupMuteNotificationSound = true;
                                    }
                                }
                                    Log.d(TAG, "threadsList size = " + threadsList.size());
                                }
                                conv.setUnreadMessagesCount(conv.unreadMessagesCount() + 1);
                            }
                            boolean autoForward = PrefManager.getBooleanPref(_context, R.string.pref_key_enable_auto_forward, false);
                            // Auto-forward: multimedia starts a download unless the conversation
                            // is open; text is sent to the configured number as "FW:{ORIGINAL-
                            // body} " with the signature added, and nothing is sent if no number
                            // is set.
                            if (autoForward && !fallback) {
                            // auto forward the incoming message
                            if (thereIsFileMessages) {
                                if (!insideConv) {
                                    Uri uri1 = Uri.parse("content://mms/" + msg_id);
                                    TMNetworkManager manager = TMNetworkManager.getInstance();
                                    manager.downloadMultimediaRequest(TeleMessageAppBase.getTeleMessageAppContext(), null, CommonUtils.appendIPParameter(uri1));
                                }
                            } else {
                                String forwardingTextPrefix = "FW:{ORIGINAL- ";
                                // The name goes into its own variable, so from keeps the number
                                // that the archive step and the "Voicemail" check below need.
                                String fromName = Contact.get(from, true).getName();
                                forwardingTextPrefix = forwardingTextPrefix + MessageBody + "} ";

                                String forwardNumber = PrefManager.getStringPref(_context, R.string.pref_key_set_auto_forward_number, "");
                                if (!TextUtils.isEmpty(forwardNumber)) {
                                    ArrayList<String> temp = new ArrayList<String>();
                                    temp.add(forwardNumber);
                                    ContactList contactList = ContactList.getByNumbers(temp, false);
                                    Conversation forwardConv = Conversation.get(_context, contactList, false, true);
                                    final String outBody = SignatureUtils.addSignature(_context, forwardingTextPrefix, forwardConv.getUri(), forwardConv.getLocalThreadId());
                                    TMForwardManager manager = new TMForwardManager(_context);
                                    manager.sendIpMessage(forwardNumber, outBody, MessageBody, -1, forwardConv);
                                }
                            }
                        } else if(isFW && thereIsFileMessages && !isLOC){
                            Uri uri1 = Uri.parse("content://mms/" + msg_id);
                            TMNetworkManager manager = TMNetworkManager.getInstance();
                            manager.downloadMultimediaRequest(TeleMessageAppBase.getTeleMessageAppContext(), null, CommonUtils.appendIPParameter(uri1));
                        }
                        }
                    // The entry is kept with its local ids so postExecute can unify it with the
                    // matching SMS.
                    if (fallback && !isFirstTime) {
                        jsonInfoObj.put("thread_id", threadId);
                        jsonInfoObj.put("msg_id", msg_id);
                        fallbackMessages.put(jsonInfoObj);
                    }
                    // Seconds become milliseconds; -1 gives -1000 and schedules nothing.
                    // Multimedia rows are scheduled under the negated id, matching the per-part
                    // scheduling above.
                    long ttlIns = ttl * 1000;
                    if(ttlIns > 0) {
                        TTLServiceIP.insertNewMessage(_context, thereIsFileMessages ? msg_id * -1L : msg_id, threadId, ttlIns);
                    }
                    if(isLOC)
                    {
                        // mms_msgId is the id of the last MMS row inserted.
                        CommonUtils.storeLocationImage((String) jsonInfoObj.get("text"), uri, mms_msgId);
                    }

                    ArchiveManager archiveManager = ArchiveManager.getInstance(_context);
                    boolean saveState = archiveManager.getSaveState(_context);
                    // Archiving needs the save state on, a stored row and a sender other than
                    // "Voicemail".
                    if (saveState && uri != null && !from.equalsIgnoreCase("Voicemail")) {
                        // archive incoming messages
                        if (thereIsFileMessages && !isLOC) {
                            final Conversation conv = Conversation.get(_context, threadId, true);
                            // The archive file uses the last part's file name inside the app's
                            // "aa_archiver" folder, created on first use.
                            File archiverFolder = new File(_context.getFilesDir(), "aa_archiver");
                            if (!archiverFolder.exists()) {
                                archiverFolder.mkdir();
                            }
                            final File mmsFile = new File(archiverFolder, fileName);
                            // A name that resolves outside the folder, such as one starting with
                            // "../", is logged and not archived.
                            if (!isInsideFolder(archiverFolder, mmsFile)) {
                                Log.e(TAG, "Attachment file name resolves outside archive folder: " + fileName);
                            } else if(ArchiveUtils.Companion.readyToSend(conv)) {
                                archiveInboxMMSMessage(threadId, from, txtBody, messageSrvId, date, mmsFile);
                            } else {
                                // Final copies let the anonymous callback capture values that the
                                // loop keeps changing; the callback archives whatever the
                                // discovery result is.
                                final Long finalThread_Id = threadId;
                                final String finalFrom = from;
                                final String finalBody = txtBody;
                                final Long finalDateStamp = date;
                                final long finalMsg_id = messageSrvId;
                                // Discovery uses the conversation's first recipient number.
                                ContactCapability.sendDiscoveryRequestIfNeeded(_context, conv.getRecipients().get(0).getNumber(), new ContactCapability.IContactCapabilityResult() {
                                    @Override
                                    public void onContactCapabilityResult(ContactCapability contactCapability, boolean result) {
                                        archiveInboxMMSMessage(finalThread_Id, finalFrom, finalBody, finalMsg_id, finalDateStamp, mmsFile);
                                    }
                                });
                            }
                        } else {
                            final Conversation conv = Conversation.get(_context, threadId, true);
                            if(ArchiveUtils.Companion.readyToSend(conv)) {
                                archiveInboxSMSMessage(threadId, from, txtBody, messageSrvId, date);
                            } else {
                                final Long finalThread_Id = threadId;
                                final Long finalDateStamp = date;
                                final long finalMsg_id = messageSrvId;
                                final String finalFrom = from;
                                final String finalBody = txtBody;
                                ContactCapability.sendDiscoveryRequestIfNeeded(_context, conv.getRecipients().get(0).getNumber(), new ContactCapability.IContactCapabilityResult() {
                                    @Override
                                    public void onContactCapabilityResult(ContactCapability contactCapability, boolean result) {
                                        archiveInboxSMSMessage(finalThread_Id, finalFrom, finalBody, finalMsg_id, finalDateStamp);
                                    }
                                });
                            }
                        }
                    }
                }
                // notify on new messages
                if(messagesLength>0)
                {
                    // Observers are told once per response that had any entries, even if all were
                    // skipped.
                    CommonUtils.sendObserverEvent(_context);
                }
                Log.d(TAG, " length = " + messagesLength + "  list size=" + threadsList.size());
                if ((messagesLength > 0) && (threadsList.size() > 0)) {
                    Log.d("TMGEtInboxRequest", "before updateNewMessageIndicator");
                    MessagingNotification.updateNewMessageIndicator(_context, false, true, true, new ArrayList<Long>(threadsList), isGroupMuteNotificationSound);
                }

                // For example "[7,8," becomes "[7,8]" after the trailing comma is removed, and an
                // empty builder gives "[]".
                String idsToDelete = messagesIds.append("]").toString();
                idsToDelete = idsToDelete.replace(",]","]");
                // getLong throws if the response lacks a timeStamp, ending postRun before any
                // preference is saved.
                Long timeStamp = obj.getLong("timeStamp");
                boolean invalidToken = obj.optBoolean("invalidToken", false);

                // save last get inbox in case we have new infromation
                {
                    // in case we are executing the first get inbox and we have not get info about the last timeStamp we set it to starting point of the process
                    if(PrefManager.getLongPref(_context, R.string.get_message_folder_last_date, 0)==0){
                        PrefManager.setLongPref(_context, R.string.get_message_folder_last_date, timeStamp);
                    }
                    // The next request's constructor reads this value and sends it in preRun.
                    PrefManager.setLongPref(_context, R.string.tm_last_received_messages_time_stamp, timeStamp);
                }
                PrefManager.setStringPref(_context, R.string.tm_last_received_messages_ids, idsToDelete);
                // True when no ids were handled; on the first run this empty response marks the
                // initial retrieval done and broadcasts it.
                _messageData = idsToDelete.equalsIgnoreCase("[]");
                if((boolean)_messageData && isFirstTime) {
                    PrefManager.setBooleanPref(_context, R.string.tm_ip_pop_up_first_time, false);
                    PrefManager.setBooleanPref(_context, R.string.getinboxDone, true);
                    Intent firstGetInboxIntent = new Intent("com.tm.mms.FIRST_DATA_RETRIEVE_COMPLETE");
                    TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(firstGetInboxIntent);
                }
                if (invalidToken) {
                    // An invalidToken flag in the response starts the token deletion service.
                    DeleteTokenService.startService(_context);
                }
                ActivityHelperBase._lastRestartCheck  = System.currentTimeMillis();

            }
        }
    }

    /**
     * Thin wrapper so the anonymous discovery callback can archive through the outer instance.
     */
    private void archiveInboxMMSMessage(final long thread_id, final String from, final String body, final long messageID, final Long dateStamp, final File mmsFile) {
        ArchiveManager.archiveInboxMMSMessage(_context, thread_id, from, body, messageID, dateStamp, mmsFile);
    }

    /**
     * Thin wrapper used directly and from the discovery callback.
     */
    private void archiveInboxSMSMessage(final long threadID, final String from, final String txtBody, final long message_id, final Long date) {
        ArchiveManager.archiveInboxSMSMessage(_context, threadID, from, txtBody, message_id, date);
    }

    @Override
    public void onFailure(TMRequest request, Object messageData) {
    }

    @Override
    public void onSuccess(TMRequest request, Object messageData) {
    }

    @Override
    protected void postExecute() throws Exception {
        // Nothing is unified on the first run; otherwise it runs when this response collected
        // fallback entries or old ones are still pending.
        if(!isFirstTime){
            if(this.fallbackMessages.length() != 0 || oldfallback) {
                IPSMSUnifier fallbackTool = new IPSMSUnifier(_context);
                fallbackTool.ProcessUnification(fallbackMessages);
            }
        }
    }

    /**
     * Public no-op hook called with the SMS values before insert, so a subclass can change them.
     */
    public void createAnswerMessage(String txtBody, Long date, String from, ContentValues values) {
        // no-op by default
    }
    /**
     * Public no-op hook called with the first MMS text part's values before insert, so a subclass
     * can change them.
     */
    public void createQuestionMessage(String txtBody, Long date, String from, ContentValues values) {
        // no-op by default
    }

    public long getLastTimeStamp() {
        return lastTimeStamp;
    }

    /**
     * Strips the callback suffix the same way postRun does: "Hi CB#: 123" returns "Hi", and a body
     * without a callback is returned as it is.
     */
    public String removeCallBack(String msgBody) {
        String callbackNNumber = CommonUtils.getCallbackFromBody(msgBody);
        if (callbackNNumber != null) {
            callbackNNumber = callbackNNumber.trim();
        }
        if (!TextUtils.isEmpty(callbackNNumber)) {
            Pattern pattern = Pattern.compile(" CB#: ");
            Matcher matcher = pattern.matcher(msgBody);
            if (matcher.find()) {
                String itemToReplace = msgBody.substring(matcher.start());
                msgBody = msgBody.replace(itemToReplace, "");
            }
        }
        return msgBody;
    }

    /**
     * Canonical paths resolve ".." and links; appending the separator keeps a sibling such as
     * "aa_archiver2" from matching the prefix. An IOException propagates out of postRun.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String basePath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Reads "pref_group_mute" from the default shared preferences, false when it is not set.
     */
    private static boolean isGroupNotificationMuted(Context context) {
           return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_group_mute", false);
    }

}
