/*
 * Retries outgoing IP text and multimedia messages and acts as the ITMRequest callback for each
 * send it starts. Static entry points scan the outbox tables on start-up or on a single-message
 * retry, rebuild the send map for each pending row, and hand it to SendHandler or to a group,
 * global group or broadcast request, with a new TMRequestRetrier as listener. A failure can
 * schedule a job, mark the row with a pending status that the next start-up scan reads to pick the
 * request type, fail the message, or move it to the native path. A shared static counter is raised
 * per instance and lowered per callback, and a RetrierEvent is posted when it falls to zero.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationBroadcast;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.server.comunication.RetrierEvent;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SendHandler;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.ui.NetworkService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class TMRequestRetrier implements ITMRequest{

    private final String TAG = "TMRequestRetrier";

    private Context _context ;
    /**
     * Cast to HashMap<Integer,Object> by the methods here: key 6 holds the saved Uri array, 11 the
     * retry flag, 12 the TMRequestRetryObject, 15 the multimedia Uri and 99 an error code.
     */
    private Object _res; //outgoing message obj managed to be sent
    /**
     * Always this instance; it is passed to follow-up requests and to RetryTask so their callbacks
     * return to onSuccess/onFailure here.
     */
    private ITMRequest _listener;

    /**
     * Number of retriers whose callbacks are still outstanding; each constructor adds one and each
     * onSuccess/onFailure removes one, under _refCountLock.
     */
    public static Integer _refCount = 0;
    private static final Object _refCountLock = new Object();

    public TMRequestRetrier(Context context,Object res) {
        _context = context;
        _res = res;
        _listener = this;

        synchronized (_refCountLock) {
            _refCount++;
        }
    }

    /**
     * Decides whether to schedule another delayed send or give up to the native path. The retry
     * object is created on the first call and stored under key 12, so the same map reused by
     * RetryTask carries its count across calls. With max 4, calls made while the count is 0 to 3
     * schedule a retry, and the call that finds 4 moves the message to native.
     */
    public void retrySendIp()
    {
        HashMap<Integer,Object> arrayToSend = (HashMap<Integer,Object>)_res;

        Boolean isIpRetry = (Boolean)arrayToSend.get(11);
        TMRequestRetryObject reqRetryObj = (TMRequestRetryObject)arrayToSend.get(12);

        // Delay in milliseconds before the next attempt: 5 s normally, 60 s when only IP messaging
        // is allowed.
        long TIME_TO_RETRY = 5000;
        if(CommonUtils.getInstance(_context).onlyIpMessaing()){
            TIME_TO_RETRY = 60*1000;
        }

        // A missing or false key 11 means the message is not eligible for IP retry and goes
        // straight to native.
        if(null != isIpRetry && isIpRetry == true)
        {
            if(null == reqRetryObj)
            {
                //4 retries for sending the message before moving it to native
                reqRetryObj = new TMRequestRetryObject(4);
                arrayToSend.put(12,reqRetryObj);

                if(!isAliveIPRequestRetry(reqRetryObj, _res, TIME_TO_RETRY, _listener, _context ))
                {
                    //move the sms to native
                    moveIPToNative(arrayToSend);
                    Log.d(TAG, "finished retries fallback to sms");
                }
            }
            else
            {
                if(!isAliveIPRequestRetry(reqRetryObj, _res, TIME_TO_RETRY, _listener, _context ))
                {
                    //move the sms to native
                    moveIPToNative(arrayToSend);
                }

            }
        }
        else
        {
            //move the sms to native
            moveIPToNative(arrayToSend);
        }
    }


    /**
     * Schedules a RetryTask on a new Timer after timeToRetry ms when the retry budget is not spent
     * and returns true; otherwise schedules nothing and returns false, which the caller treats as
     * exhausted.
     */
    private boolean isAliveIPRequestRetry(TMRequestRetryObject reqRetryObj,Object res,long timeToRetry,ITMRequest listener,Context context)
    {
        if(reqRetryObj.hasMoreRetries())
        {
            RetryTask _task = new RetryTask(reqRetryObj, res, listener, context);
            new Timer().schedule(_task, timeToRetry);
            return true;
        }
        return false;
    }

    /**
     * Timer task for one retry: it raises the stored count first, so hasMoreRetries on the next
     * failure counts this attempt, then resends the same map through SendHandler with the given
     * listener.
     */
    private class RetryTask extends TimerTask{

        TMRequestRetryObject _retryObj;
        Object _data;
        ITMRequest _listener;
        Context _context;

        public RetryTask(TMRequestRetryObject retryObj,Object data,ITMRequest listener,Context context)
        {
            _retryObj = retryObj;
            _data = data;
            _listener = listener;
            _context = context;

        }
        @Override
        public void run() {
            _retryObj.setnumOfRetries(_retryObj.getnumOfRetries() + 1);

            Log.d("TMRequestRetrier", "retry number " + _retryObj.getnumOfRetries());

            HashMap<Integer, Object> array = (HashMap<Integer, Object>) _data;
            new SendHandler(_context,array,_listener ).prepareToSendMessage();
        }
    }


    /**
     * Resends pending IP text messages from the SMS outbox, oldest first. Only rows whose
     * thread_id passes isOffsetID are considered, and of those only rows with a positive
     * tm_pending_status unless checkFailedExp takes every such row. A single catch wraps the whole
     * scan, so an exception on one row ends processing of the rows after it.
     */
    public static void retryOnAppStart(Context appContext,boolean checkFailedExp){
        Uri uri = Telephony.Sms.Outbox.CONTENT_URI;
        Cursor cursor  = SqliteWrapper.query(appContext, appContext.getContentResolver(), uri, null, null, null, "date ASC");
        try {
            if(cursor!=null)
            {
                while(cursor.moveToNext())
                {
                    long thread_id = cursor.getLong(cursor.getColumnIndex("thread_id"));
                    if(CommonUtils.isOffsetID(thread_id)){

                        // tm_pending_status is the value signTheMsg wrote on failure: 2, 3 and 4
                        // mark group, global group and broadcast sends, and other values take the
                        // single-message path.
                        int tm_pending_status = cursor.getInt(cursor.getColumnIndex("tm_pending_status"));
                        int tm_msg_type_of_sent_msg = cursor.getInt(cursor.getColumnIndex("tm_msg_type_of_sent_msg"));

                        if(checkFailedExp == true || tm_pending_status > 0) {
                            long msgId = cursor.getLong(cursor.getColumnIndex("_id"));

                            Log.d("start","the tm_pending_status exists");
                            String text = cursor.getString(cursor.getColumnIndex("body"));
                            long tm_reply_to_server_id = cursor.getLong(cursor.getColumnIndex("reply_to_server_msg_id"));
                            String subject = cursor.getString(cursor.getColumnIndex("subject"));
                            if(subject == null)
                                subject = "";

                            int priority = PriorityStorage.getPriorityNumberByMsgId(msgId, appContext.getApplicationContext());

                            Conversation conv = null;
                            // Status 3 and 4 both load a ConversationBroadcast; they differ only
                            // in which request is built below.
                            if(tm_pending_status == 2) {
                                //group message - get the conversation by thread_id
                                conv = ConversationGroup.get(appContext, thread_id, true);
                            }
                            else if(tm_pending_status == 3) {
                                //global group message - get the conversation by thread
                                conv = ConversationBroadcast.get(appContext, thread_id, true);
                            }
                            else if(tm_pending_status == 4) {
                                //broadcast message - get the conversation by thread
                                conv = ConversationBroadcast.get(appContext, thread_id, true);
                            }
                            else
                            {
                                //single message
                                conv = Conversation.get(appContext, thread_id, true);
                            }
                            String tm_sms_uniq_key = cursor.getString(cursor.getColumnIndex("tm_sms_uniq_key"));

                            HashMap<Integer,Object> arrayToSend = CommonUtils.uncheckedCast(TMSendIPMessageManager.prepareSendingMessage(conv.getRecipients().getNumbers(), text, text, priority, conv, subject,text, appContext, tm_reply_to_server_id,tm_msg_type_of_sent_msg,tm_sms_uniq_key,true));
                            Uri[] uriContactSaved = new Uri[1];

                            Uri smsIp = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId);
                            uriContactSaved[0] = smsIp;
                            // Key 6 holds the row's own SMS URI, so signTheMsg and later status
                            // updates write to this exact row.
                            arrayToSend.put(6, uriContactSaved);

                            // Resets the row's tm_pending_status to 0 before resending; a new
                            // failure writes a fresh status through onFailure.
                            if(tm_pending_status > 0)
                                signTheMsg(arrayToSend, appContext,0);

                            long time_of_message = cursor.getLong(cursor.getColumnIndex("date"));
                            long time_now = System.currentTimeMillis();

                            // SMS dates are in milliseconds, and 172800000 ms is 48 hours, so a
                            // message queued more than two days ago is failed instead of resent.
                            if((time_now - time_of_message) > 172800000L) {
                                //move the sms msg from pending to inbox as failed
                                TMSendIPMessageManager.handleFailedToSend(appContext, arrayToSend);
                            }
                            else if(tm_pending_status == 2 ||  conv.getGroupId() > 0){
                                //group message -> use group message request to send
                                final ITMRequest retrier = new TMRequestRetrier(appContext, arrayToSend);
                                // Taken for status 2 and also for any conversation with a positive
                                // group id, whatever its status. The request ID set here is what
                                // onFailure switches on to choose the status it writes back.
                                TMNetworkManager.getInstance().TMGetSendGroupMessageRequest(appContext, retrier, arrayToSend).setID(2);
                            }
                            else if(tm_pending_status == 3) {
                                //global group message -> use global group message request to send
                                final ITMRequest retrier = new TMRequestRetrier(appContext, arrayToSend);
                                TMNetworkManager.getInstance().TMGetSendGlobalGroupMessageRequest(appContext, retrier, arrayToSend).setID(3);
                            }
                            else if(tm_pending_status == 4) {
                                //broadcast message -> use broadcast message request to send
                                final ITMRequest retrier = new TMRequestRetrier(appContext, arrayToSend);
                                TMNetworkManager.getInstance().TMGetSendBroadcastMessageRequest(appContext, retrier, arrayToSend).setID(4);
                            }
                            else {

                                //ip message -> use send message request to send
                                //call send handler to handle the sending
                                ITMRequest listener = new TMRequestRetrier(appContext,arrayToSend);
                                // Single messages go through SendHandler with a fresh retrier as
                                // listener, whose onSuccess/onFailure continue the flow.
                                SendHandler handler = new SendHandler(appContext, arrayToSend, listener);
                                handler.prepareToSendMessage();
                            }
                        }
                    }
                }
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Scans every pending multimedia row; msgId 0 turns off the single-message filter.
     */
    public static void retryMultimediaOnAppStart(Context appContext,boolean checkFailedExp)
    {
        retryMultimediaOnAppStart(appContext, checkFailedExp, 0L);
    }

    /**
     * Resends pending IP multimedia messages from the local outbox. When msgId is positive only
     * that row is handled, its err_type in the pending-messages table is reset to 0, and it is
     * eligible whatever its status. A row is resent only if it has a pending-messages entry whose
     * err_type is below 10.
     */
    public static void retryMultimediaOnAppStart(Context appContext, boolean checkFailedExp, long msgId){

        Cursor pendingMessageCursor = null;
        Cursor partCursor = null;

        Uri.Builder builder = Telephony.Mms.Outbox.CONTENT_URI.buildUpon();
        CommonUtils.appendIPParameter(builder);
        builder.appendQueryParameter("local_db", "true");

        Uri uri = builder.build();
        ContentResolver cr = appContext.getContentResolver();

        // Handle IPMultimedia.
        Cursor multimedia = null;
        try {
            multimedia = SqliteWrapper.query(appContext, cr, uri, null, null, null, null);

            while (multimedia != null && multimedia.moveToNext()) {
                int tm_pending_status = multimedia.getInt(multimedia.getColumnIndex("tm_pending_status"));

                long msgIdCurr = multimedia.getLong(multimedia.getColumnIndex("_id"));
                long dateForBroadcast = multimedia.getLong(multimedia.getColumnIndex("date"));

                if(msgId > 0) {
                    if(msgIdCurr != msgId) {
                        continue;
                    }
                    else {
                        //reset the number of tries
                        ContentValues values = new ContentValues();
                        values.put("err_type", 0);
                        // Pending-message rows are keyed on the id with the offset removed, hence
                        // revertOffsetID on msgIdCurr.
                        int success = SqliteWrapper.update(appContext, appContext.getContentResolver(), 	CommonUtils.appendIPParameter(Telephony.MmsSms.PendingMessages.CONTENT_URI)
                                , values
                                , "msg_id=" + CommonUtils.revertOffsetID(msgIdCurr)
                                , null);
                        if (success == 0) {
                            Log.e("TMSendIPMessageManager","failed to update");
                        }
                    }
                }

                // Looked up again for every outbox row; an empty result skips the row.
                pendingMessageCursor = SqliteWrapper.query(appContext, appContext.getContentResolver(), CommonUtils.appendIPParameter(Telephony.MmsSms.PendingMessages.CONTENT_URI), null, "msg_id=" + CommonUtils.revertOffsetID(msgIdCurr), null, null);
                if(pendingMessageCursor.getCount() > 0) {
                    pendingMessageCursor.moveToNext();
                    pendingMessageCursor.getInt(pendingMessageCursor.getColumnIndex("err_type"));
                }

                boolean shouldResendBroadcast = false;

                // checkFailedExp, a positive status or an explicit msgId each make the row
                // eligible; the err_type check below still applies.
                if(checkFailedExp == true || tm_pending_status > 0 || msgId > 0) {
                    shouldResendBroadcast = true;
                }
                if(pendingMessageCursor != null && pendingMessageCursor.getCount() > 0) {
                    int currentErrType = pendingMessageCursor.getInt(pendingMessageCursor.getColumnIndex("err_type"));

                    // An err_type of 10 or more blocks the automatic resend;
                    // retryMultimediaOneTime and the msgId path reset it to 0 to allow one again.
                    if (shouldResendBroadcast && currentErrType < 10) {


                        // Parts are read by cid: the "<text_0>" part supplies the message text and
                        // the "<filename without text>" part supplies the attachment content type;
                        // when no such part exists, text and fileType stay empty.
                        partCursor = SqliteWrapper.query(appContext, appContext.getContentResolver(), CommonUtils.appendIPParameter(Uri.parse("content://mms/" + msgIdCurr + "/part")), null, null, null, null);

                        if (partCursor != null) {
                            String text = "";
                            String fileType = "";

                            try {
                                // Loop through this/these PDU(s) and extract all "attachment" data.
                                while (partCursor.moveToNext()) {
                                    String partType = partCursor.getString(partCursor.getColumnIndex("cid"));

                                    if (partType.equals("<text_0>")) {
                                        text = partCursor.getString(partCursor.getColumnIndex("text"));

                                    } else if (partType.equals("<filename without text>")) {
                                        fileType = partCursor.getString(partCursor.getColumnIndex("ct"));
                                    }
                                }
                                long thread_id = multimedia.getLong(multimedia.getColumnIndex("thread_id"));
                                String subject = multimedia.getString(multimedia.getColumnIndex("sub"));
                                long tm_reply_to_server_id = multimedia.getLong(multimedia.getColumnIndex("tm_reply_to_server_id"));

                                if (subject == null) {
                                    subject = "";
                                }

                                int priority = PriorityStorage.getPriorityNumberByMsgId(msgIdCurr, appContext.getApplicationContext());

                                Conversation conv = null;
                                if (tm_pending_status == 2) {
                                    //group message - get the conversation by thread_id
                                    conv = ConversationGroup.get(appContext, thread_id, true);
                                } else if (tm_pending_status == 3) {
                                    //global group message - get the conversation by thread_id
                                    conv = ConversationBroadcast.get(appContext, thread_id, true);
                                } else if (tm_pending_status == 4) {
                                    //broadcast message - get the conversation by thread_id
                                    conv = ConversationBroadcast.get(appContext, thread_id, true);
                                } else {
                                    //single message
                                    conv = Conversation.get(appContext, thread_id, true);
                                }

                                int size = multimedia.getInt(multimedia.getColumnIndex("m_size"));
                                int tm_msg_type_of_sent_msg = multimedia.getInt(multimedia.getColumnIndex("tm_msg_type_of_sent_msg"));
                                String tm_mms_uniq_key = multimedia.getString(multimedia.getColumnIndex("tm_mms_uniq_key"));

                                Uri uriMms = ContentUris.withAppendedId(Telephony.Mms.Outbox.CONTENT_URI, msgIdCurr);

                                HashMap<Integer, Object> arrayToSend = CommonUtils.uncheckedCast(TMSendIPMessageManager.prepareMultimediaSendingMessage(conv.getRecipients().getNumbers(), text, priority, conv, subject, fileType, uriMms, size, appContext, tm_reply_to_server_id, tm_msg_type_of_sent_msg, tm_mms_uniq_key, true));
                                Uri[] uriContactSaved = new Uri[1];

                                // Key 6 gets the generic MMS URI of the row, kept alongside the
                                // outbox URI passed to prepareMultimediaSendingMessage.
                                Uri smsIp = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, msgIdCurr);
                                uriContactSaved[0] = smsIp;
                                arrayToSend.put(6, uriContactSaved);

                                if (tm_pending_status > 0)
                                    signTheMsg(arrayToSend, appContext, 0);


                                // MMS dates are scaled by 1000 to milliseconds before the same
                                // 48-hour cutoff; for example a date of 1000 becomes 1000000 ms.
                                long time_of_message = dateForBroadcast * 1000L;
                                long time_now = System.currentTimeMillis();
                                if ((time_now - time_of_message) > 172800000L) {
                                    //move the sms msg from pending to inbox as failed
                                    TMSendIPMessageManager.handleFailedToSend(appContext, arrayToSend);
                                } else if (tm_pending_status == 2 || conv.getGroupId() > 0) {
                                    //group message -> use group message request to send
                                    final ITMRequest retrier = new TMRequestRetrier(appContext, arrayToSend);
                                    TMNetworkManager.getInstance().TMGetSendGroupMessageRequest(appContext, retrier, arrayToSend).setID(2);
                                } else if (tm_pending_status == 3) {
                                    //global group message -> use global group message request to send
                                    final ITMRequest retrier = new TMRequestRetrier(appContext, arrayToSend);
                                    TMNetworkManager.getInstance().TMGetSendGlobalGroupMessageRequest(appContext, retrier, arrayToSend).setID(3);
                                } else if (tm_pending_status == 4) {
                                    //broadcast message -> use broadcast message request to send
                                    final ITMRequest retrier = new TMRequestRetrier(appContext, arrayToSend);
                                    TMNetworkManager.getInstance().TMGetSendBroadcastMessageRequest(appContext, retrier, arrayToSend).setID(4);
                                } else {
                                    //ip message -> use send message request to send
                                    //call send handler to handle the sending
                                    ITMRequest listener = new TMRequestRetrier(appContext, arrayToSend);
                                    SendHandler handler = new SendHandler(appContext, arrayToSend, listener);
                                    handler.prepareToSendMessage();
                                }
                            } catch (Exception e) {
                                // An error on one row is logged and the outer loop moves on to the
                                // next row.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } finally {
            if (multimedia != null) {
                multimedia.close();
            }
            if (partCursor != null) {
                partCursor.close();
            }
            if (pendingMessageCursor != null) {
                pendingMessageCursor.close();
            }
        }
    }


    /**
     * Runs the text scan, the multimedia scan and the stuck-download resume in that order, and
     * only when the flavor allows answering threads.
     */
    public static void retryAllMessageOnStart(Context appContext, boolean checkFailedExp) {
        if(FlavorConfig.instance().canAnswerThread()) {
            retryOnAppStart(appContext, checkFailedExp);
            retryMultimediaOnAppStart(appContext, checkFailedExp);
            resumeStuckMultimediaDownloads(appContext);
        }
    }


    /**
     * Re-issues a download for every MMS row whose st column equals 11, using the row's TMMms URI
     * and no listener, so no callback reaches a retrier.
     */
    public static void resumeStuckMultimediaDownloads(Context appContext) {
        Uri.Builder builder = Telephony.Mms.CONTENT_URI.buildUpon();
        CommonUtils.appendIPParameter(builder);
        builder.appendQueryParameter("local_db", "true");

        Uri uri = builder.build();
        ContentResolver cr = appContext.getContentResolver();


        Cursor cursor = SqliteWrapper.query(appContext, cr, uri, new String[] { "_id" }, "st = ?", new String[] { Integer.toString(11) }, "");
        // moveToFirst plus the count check let the do-while read the first row; with zero rows
        // nothing is requested.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            do {
                long msgId = cursor.getLong(cursor.getColumnIndex("_id"));
                Uri deferredMessageRetrieveUri = ContentUris.withAppendedId(UriDeclarationsMsg.TMMms.CONTENT_URI, msgId);
                TMNetworkManager.getInstance().downloadMultimediaRequest(appContext, null, deferredMessageRetrieveUri);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Resends one multimedia message by id on demand. Its err_type is reset to 0 first, so the
     * err_type-below-10 gate in retryMultimediaOnAppStart no longer holds it back. Nothing happens
     * when getMultimediaObj returns null.
     */
    public static void retryMultimediaOneTime(Context appContext,long msg_id){

        Object currMulti = TMSendIPMessageManager.getMultimediaObj(appContext, msg_id, true);

        if(currMulti != null) {
            //reset the number of tries
            ContentValues values = new ContentValues();
            values.put("err_type", 0);
            int success = SqliteWrapper.update(appContext, appContext.getContentResolver(), 	CommonUtils.appendIPParameter(Telephony.MmsSms.PendingMessages.CONTENT_URI)
                    , values
                    , "msg_id=" + CommonUtils.revertOffsetID(msg_id)
                    , null);
            if (success == 0) {
                Log.e("TMSendIPMessageManager","failed to update");
            }

            HashMap<Integer,Object> arrayToSend = CommonUtils.uncheckedCast(currMulti);

            SendHandler handler = new SendHandler(appContext, arrayToSend, new TMRequestRetrier(appContext,arrayToSend));
            handler.prepareToSendMessage();
        }
    }



    /**
     * Resends one IP text message by id: the row is set back to type 4, and key 6 is pointed at it
     * so failure handling updates that row. Nothing happens when getIPSmsObj returns null.
     */
    public static void retryOneIP(Context appContext,long msg_id){

        Object currSms = TMSendIPMessageManager.getIPSmsObj(appContext, msg_id, true);

        if(currSms != null) {
            //move the message back to the outbox
            ContentValues values = new ContentValues();
            values.put("type", 4);
            int success = SqliteWrapper.update(appContext, appContext.getContentResolver(), ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msg_id), values, null, null);
            if (success == 0) {
                Log.e("TMSendIPMessageManager","failed to update");
            }

            HashMap<Integer,Object> arrayToSend = CommonUtils.uncheckedCast(currSms);
            Uri[] uriContactSaved = new Uri[1];

            Uri smsIp = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msg_id);
            uriContactSaved[0] = smsIp;
            arrayToSend.put(6, uriContactSaved);

            SendHandler handler = new SendHandler(appContext, arrayToSend, new TMRequestRetrier(appContext,arrayToSend));
            handler.prepareToSendMessage();
        }
    }


    /**
     * ID 0 marks a preliminary request: its result data is sent on as a send-message request with
     * ID 1 and this same listener, so the outcome of the real send also arrives here, and null
     * data sends nothing. Any other ID is a finished send and resets the NetworkService waiting
     * time.
     */
    @Override
    public void onSuccess(TMRequest request, Object data) {

        if(request.getID() == 0)
        {
            //SEND MESSAGE
            if(data != null)
            {
                TMNetworkManager.getInstance().getSendMessageRequest(_context, _listener, data, false).setID(1);
            }
        }
        else
            //reset the counter for amount of pending requests
            NetworkService.resetWaitingTime();

        sendEvent();
    }

    /**
     * Lowers the shared count once per callback and posts RetrierEvent whenever it reaches zero or
     * below, so subscribers hear when the outstanding retriers are done.
     */
    private void sendEvent(){
        synchronized (_refCountLock) {
            _refCount--;
            if (_refCount <= 0) { //only when all finish
                EventBus.getDefault().post(new RetrierEvent());
            }
        }
    }
    /**
     * ID 1 is a single send: with only-IP messaging the row is marked with status 1 and
     * rescheduled or failed, otherwise it goes to native. IDs 2 to 4 write their own ID as the
     * pending status so the start-up scan rebuilds the same request type. When
     * isWifiOr3GConnection reports no network a job is scheduled; otherwise code 66 under key 99
     * schedules the exception job and any other code fails the message. Other IDs only lower the
     * counter.
     */
    @Override
    public void onFailure(TMRequest request,Object data) {

        HashMap<Integer,Object> arrayToSend = CommonUtils.uncheckedCast(data);
        if(request.getID() == 1) {
            //MOVE MESSAGE OBJECT TO NATIVE SIDE
            //check if ONLYIP setting
            if (CommonUtils.getInstance(_context).onlyIpMessaing())
            {
                signTheMsg(arrayToSend, _context,1);

                boolean networkValid = CommonUtils.isWifiOr3GConnection(_context);

                if (!networkValid)
                    NetworkService.scheduleJob(_context);
                else {
                    if ((Integer) arrayToSend.get(99) == 66) {
                    	NetworkService.scheduleJobForException(_context);
                    }
                    else
                        TMSendIPMessageManager.handleFailedToSend(_context, arrayToSend);
                }
            } else
                //NO ONLY_IP - > MOVE THE MESSAGE TO MLN
                moveIPToNative(arrayToSend);
        } else if (request.getID() == 2 || request.getID() == 3 || request.getID() == 4) {  //GROUP/GLOBAL GROUP OR BROADCAST MESSAGE

            //SIGN THE IPMESSAGE AS ALLOWED TO SENT AGAIN BY JOB MANAGER
            if (request.getID() == 2)
                signTheMsg(arrayToSend, _context, 2);
            else if (request.getID() == 3)
                signTheMsg(arrayToSend, _context, 3);
            else if (request.getID() == 4)
                signTheMsg(arrayToSend, _context, 4);

            boolean networkValid = CommonUtils.isWifiOr3GConnection(_context);

            if (!networkValid) {
                NetworkService.scheduleJob(_context);
            } else {
                if ((Integer) arrayToSend.get(99) == 66) {
                    NetworkService.scheduleJobForException(_context);
                }
                else
                    TMSendIPMessageManager.handleFailedToSend(_context,arrayToSend);
            }
        }
        sendEvent();
    }

    /**
     * A non-null key 15 marks multimedia and picks the multimedia move; otherwise the text move is
     * used.
     */
    private void moveIPToNative(HashMap<Integer, Object> arrayToSend) {
        if(arrayToSend.get(15) != null)
            TMSendIPMessageManager.moveIpMultiMediaToNative(_context, arrayToSend, true);

        else
            TMSendIPMessageManager.moveIpSmsToNative(_context, arrayToSend);
    }



    /**
     * Writes pendingStatus to tm_pending_status of the message. Multimedia (key 15 set) is moved
     * back to the MMS outbox with that status and returns 1, or -1 if the move throws
     * MmsException. Text messages update every URI under key 6 and return the row count of the
     * last update, or -1 when the array is empty. Status 0 clears the mark, and 1 to 4 are read by
     * the start-up scans.
     */
    public static int signTheMsg(HashMap<Integer, Object> arrayRes, Context context, int pendingStatus) {

        int id = 1;
        if (arrayRes.get(15) != null) {
            //multimedia message - move it back to the outbox with the pending status
            Uri uriMms = (Uri) arrayRes.get(15);
            ContentValues values = new ContentValues(1);
            values.put("tm_pending_status", pendingStatus);
            try {
                IPMultimedia.move(context, uriMms, Telephony.Mms.Outbox.CONTENT_URI, values);
                TMSendIPMessageManager.handleMultiMediaFailedToSendAndPending(context, uriMms);
            } catch (MmsException e) {
                e.printStackTrace();
                id = -1;
            }
        } else {
            //sms message - update the pending status of every saved uri
            Uri[] uris = (Uri[]) arrayRes.get(6);
            ContentValues values = new ContentValues(1);
            values.put("tm_pending_status", pendingStatus);
            id = -1;
            for (Uri uriSms : uris) {
                id = SqliteWrapper.update(context, context.getContentResolver(), uriSms, values, null, null);
            }
        }
        return id;
    }

    /**
     * Sets the count back to zero without posting; a callback that arrives afterwards drives it
     * negative, which still posts RetrierEvent.
     */
    public static void resetCounter(){
        _refCount = 0;
    }
}
