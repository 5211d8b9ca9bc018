/*
 * Builds and consumes HashMap<Integer,Object> message descriptors that carry a queued IP message's
 * recipients, text, priority, conversation, server time and reply ids under fixed integer keys.
 * getIPSmsObj and getMultimediaObj read one outbox row and feed the prepare builders. sendOneIPsms
 * and the move methods then resend such a map over the native SMS or MMS path and delete the IP
 * copy on success. With IP-only messaging set, or when a send throws, the failure handlers instead
 * move SMS copies to folder 5 or set err_type on the pending-messages row. The map is the only
 * shared state, so each step depends on which keys an earlier step stored.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.model.AudioModel;
import com.tm.mms.TeleMessageClientApp.model.ImageModel;
import com.tm.mms.TeleMessageClientApp.model.MediaModel;
import com.tm.mms.TeleMessageClientApp.model.SlideModel;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.model.TextModel;
import com.tm.mms.TeleMessageClientApp.model.VCardModel;
import com.tm.mms.TeleMessageClientApp.model.VideoModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.pdu.PduBody;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pdu.SendReq;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and no fields, so every call must pass the Context and the descriptor
 * map explicitly.
 */
public class TMSendIPMessageManager {

    /**
     * Unlike prepareSendingMessage, this stores no recipient array under key 1 and stores the
     * caller's Uri array under key 6, which moveIpSmsToNative and handleIPFailedToSend iterate.
     */
    public static Object prepareSendingGlobalGroupMessage(String rawContent, String fullname, int offset, Conversation conversation, String priorityMessageHeader, String contentType, Context context, long replyToMsgId, Uri[] ids) {
        HashMap<Integer, Object> map = new HashMap<Integer, Object>();
        map.put(2, rawContent);
        map.put(3, fullname);
        map.put(5, offset);
        // The timestamp under key 7 comes from ServerTimeManager's asynchronous server time rather
        // than the device clock.
        long time = ServerTimeManager.get(context).getAsyncServerTime();
        map.put(7, time);
        map.put(8, conversation);
        map.put(9, priorityMessageHeader);
        map.put(10, contentType);
        map.put(6, ids);


        // A replyToMsgId of -1 means no reply, and then neither key 18 nor key 19 is present, so
        // readers of these keys must allow null.
        if (replyToMsgId != -1)
        {
            map.put(18, replyToMsgId);
            map.put(19, replyToMsgId);
        }
        return map;
    }
    /**
     * Builds the SMS descriptor that sendRegualrSms reads: key 1 recipients, 2 text, 3 name, 5
     * priority level and 8 conversation. The other keys carry the subject header, content type,
     * message type, unique key and algo flag. Key 6 is not set here; sendOneIPsms adds it
     * afterwards.
     */
    public static Object prepareSendingMessage(String[] address, String rawContent, String fullname, int offset, Conversation conversation, String priorityMessageHeader, String contentType, Context context, long replyToMsgId, int messagetype, String uniqKey, boolean algo) {
        HashMap<Integer, Object> map = new HashMap<Integer, Object>();
        map.put(1, address);
        map.put(2, rawContent);
        map.put(3, fullname);
        map.put(5, offset);
        long time = ServerTimeManager.get(context).getAsyncServerTime();
        map.put(7, time);
        map.put(8, conversation);
        map.put(9, priorityMessageHeader);
        map.put(10, contentType);
        map.put(20, messagetype);
        // A null unique key is stored as an empty string, so key 21 always holds a String.
        if (uniqKey == null)
        {
            uniqKey = "";
        }
        map.put(21, uniqKey);
        map.put(22,algo);
        if (replyToMsgId != -1)
        {
            map.put(18, replyToMsgId);
            map.put(19, replyToMsgId);
        }
        return map;
    }
    /**
     * Builds the MMS descriptor. Text goes to key 14 and content type to key 16 instead of keys 2
     * and 10. The message Uri goes to key 15, which handleFailedToSend uses to tell multimedia
     * maps from SMS maps.
     */
    public static Object prepareMultimediaSendingMessage(String[] address, String rawContent, int offset, Conversation conversation, String priorityMessageHeader, String contentType, Uri msgId, int size, Context context, long replyToMsgId, int messagetype, String uniqKey, boolean algo)
    {

        HashMap<Integer, Object> map = new HashMap<Integer, Object>();
        map.put(1, address);
        map.put(14, rawContent);
        map.put(5, offset);
        long time = ServerTimeManager.get(context).getAsyncServerTime();
        map.put(7, time);
        map.put(8, conversation);
        map.put(9, priorityMessageHeader);
        map.put(15, msgId);
        map.put(16, contentType);
        map.put(17, size);
        // Key 19 is stored unconditionally, while key 18 appears only for a real reply id. For
        // example, replyToMsgId -1 gives 19 = -1 and no key 18.
        map.put(19, replyToMsgId);
        map.put(20, messagetype);
        map.put(22, algo);
        if (uniqKey == null)
        {
            uniqKey = "";
        }
        map.put(21, uniqKey);
        if (replyToMsgId != -1)
        {
            map.put(18, replyToMsgId);
        }
        return map;

    }
    /**
     * Reads recipients (key 1), conversation (8), name (3), text (2) and level (5), then sends
     * through SmsMessageSender. Exceptions from the send do not propagate to the caller.
     */
    public static void sendRegualrSms(Context context, HashMap<Integer, Object> map)
    {

        String[] number = (String[])map.get(1);
        Conversation conv = (Conversation)map.get(8);
        String name = (String)map.get(3);
        String text = (String)map.get(2);
        // Unboxing the Integer throws if key 5 is missing, so every map passed here needs a
        // priority level.
        int level = (Integer)map.get(5);
        // The local id is captured first, so the same value can be written back onto conv and
        // mapped to the new thread id in CommonUtils after ensureThreadId runs.
        long old_local_id = conv.getLocalThreadId();
        long cid = conv.getThreadId();
        // global group thread: bind it to a real thread before sending natively
        if (conv.getConversationType() == 1)
        {
            cid = conv.ensureThreadId();
            // A fresh Conversation for the bound thread supplies the recipient ids that are copied
            // onto conv.
            Conversation  new_c = Conversation.get(context, cid, true);
            conv.setLocalThreadId(old_local_id);
            conv.setRecipientsIds(new_c.getRecipientsIds());
            CommonUtils.getInstance(context).setLocalThreadId(cid, old_local_id);
            // The list holds two entries, the new thread id and its recipient ids, and is stored
            // in CommonUtils against old_local_id.
            ArrayList<String> ids = new ArrayList<String>();
            ids.add(cid + "");
            ids.add(new_c.getRecipientsIds());
            new_c.clearThreadId();
            CommonUtils.getInstance(context).setThreadId(ids, old_local_id);
        }

        // cid is either the conversation's existing thread id or, for a global group, the thread
        // id bound just above.
        MessageSender sender = new SmsMessageSender(context, number, text, name, cid, level);
        try {
            sender.sendMessage(cid);
        } catch (Exception e) {
            e.printStackTrace();
            // Key 23 records that the native send threw, so the caller can keep the message.
            map.put(23, e);
        }
    }
    /**
     * If not restricted to IP-only messaging, sends natively and then deletes the IP copies under
     * key 6, or marks them failed if the send threw. Otherwise each copy is moved to folder 5
     * instead.
     */
    public static void moveIpSmsToNative(Context context, HashMap<Integer, Object> map)
    {
        if (!CommonUtils.getInstance(context).onlyIpMessaing())
        {
            Conversation conv = (Conversation)map.get(8);
            // Makes sure the conversation has a thread before sendRegualrSms reads its thread id.
            conv.ensureThreadId();
            // Key 6 must be present, because a null array would throw in either loop below.
            Uri []uris = (Uri[])map.get(6);
            sendRegualrSms(context, map);
            // If the native send threw, the IP copies are marked failed instead of deleted.
            if (map.remove(23) != null)
            {
                for (Uri uri : uris)
                {
                    handleIPFailedToSend(context, uri);
                }
                return;
            }
            // After a successful send each IP copy is deleted. A delete count other than 1 is only
            // logged, and the loop continues with the remaining Uris.
            for (Uri uri : uris)
            {
                if (SqliteWrapper.delete(context, context.getContentResolver(),
                        uri, null, null) != 1) {
                    Log.e("TMSendIPMessageManage", " failed to delete message " + uri + " to sent folder");
                }
            }
        }
        else
        {
            Uri []uris = (Uri[])map.get(6);
            for (Uri uri : uris)
            {
                handleIPFailedToSend(context, uri);
            }
        }
    }
    /**
     * Dispatches on key 15. Maps from prepareMultimediaSendingMessage carry the MMS Uri there, and
     * SMS maps do not.
     */
    public static void handleFailedToSend(Context context, HashMap<Integer, Object> map)
    {
        if (map.get(15) != null)
        {
            handleMultiMediaFailedToSend(context, map);
        }
        else
        {
            handleIPFailedToSend(context, map);
        }
    }
    /**
     * Key 6 must hold a non-null Uri array, and each entry is passed to the single-Uri overload.
     */
    public static void handleIPFailedToSend(Context context, HashMap<Integer, Object> map)
    {
        Uri []uris = (Uri[])map.get(6);
        for (Uri uri : uris)
        {
            handleIPFailedToSend(context, uri);
        }
    }
    public static void handleMultiMediaFailedToSend(Context context, HashMap<Integer, Object> map)
    {
        Uri uri = (Uri)map.get(15);
        handleMultiMediaFailedToSend(context, uri);
    }
    /**
     * Marks the pending-messages row with err_type 4 and otherwise matches
     * handleMultiMediaFailedToSend(Context, Uri), which writes 10. The Uri's id is passed through
     * CommonUtils.revertOffsetID before it is matched against msg_id.
     */
    public static void handleMultiMediaFailedToSendAndPending(Context context, Uri pending_uri)
    {
        final ContentValues values = new ContentValues();
        values.put("err_type", 4);
        // ContentUris.parseId reads the last path segment as a long, and throws
        // NumberFormatException if that segment is not numeric.
        long orig_id = CommonUtils.revertOffsetID(ContentUris.parseId(pending_uri));
        // A zero update count means no pending row matched msg_id; this is only logged and not
        // reported to the caller.
        if (SqliteWrapper.update(context, context.getContentResolver(),
                CommonUtils.appendIPParameter(Telephony.MmsSms.PendingMessages.CONTENT_URI),
                values, "msg_id=" + orig_id, null) == 0)
        {
            Log.e("TMSendIPMessageManager", "failed to update");
        }
    }
    public static void handleMultiMediaFailedToSend(Context context, Uri uri)
    {
        final ContentValues values = new ContentValues();
        values.put("err_type", 10);
        // For a Uri built by getMultimediaObj, the trailing id is the outbox row id, which
        // revertOffsetID maps before the msg_id match.
        long orig_id = CommonUtils.revertOffsetID(ContentUris.parseId(uri));
        if (SqliteWrapper.update(context, context.getContentResolver(),
                CommonUtils.appendIPParameter(Telephony.MmsSms.PendingMessages.CONTENT_URI),
                values, "msg_id=" + orig_id, null) == 0)
        {
            Log.e("TMSendIPMessageManager", "failed to update");
        }
    }
    /**
     * Each SMS failure path in this class ends here and moves a single row to folder 5.
     */
    public static void handleIPFailedToSend(Context context, Uri uri)
    {
        Telephony.Sms.moveMessageToFolder(context, uri,
                5);
    }
    /**
     * Resends a queued IP MMS natively. On a background thread it rebuilds a one-slide slideshow
     * from the stored attachment and text, persists it as a draft, hands it to an MMS sender and
     * deletes the IP copy. Any exception deletes the draft and marks the IP row failed.
     * pressedGoogle only chooses the toast text when IP-only messaging blocks the native send.
     */
    public static void moveIpMultiMediaToNative(Context context, HashMap<Integer, Object> map, boolean pressedGoogle)
    {
        // Key 15 is read before the branch because both branches need it for the failure update.
        final Uri uri = (Uri)map.get(15);
        if (!CommonUtils.getInstance(context).onlyIpMessaing())
        {
            final Conversation conv = (Conversation)map.get(8);
            final String msgText = (String)map.get(14);
            final String subject = (String)map.get(9);
            // These values are copied into final locals so the anonymous Thread can read them.
            // Unboxing key 5 throws before the thread starts if it is missing.
            final int priority = (Integer)map.get(5);
            final String contentType = (String)map.get(16);
            // The method returns before the send finishes, and any failure inside run is handled
            // there rather than reported to the caller.
            new Thread()
            {
                public void run() {
                    conv.ensureThreadId();
                    // instruction and file are declared outside the try because the catch needs
                    // instruction to delete a persisted draft, and the success path needs file to
                    // delete the converted video.
                    Uri instruction = null;
                    File file = null;
                    try
                    {
                        SlideshowModel slideshow = SlideshowModel
                                .createNew(context);
                        SlideModel slide = new SlideModel(slideshow);
                        slideshow.add(slide);
                        int attachType = WorkingMessage
                                .getAttachmentType(contentType);
                        IPMultimedia ipMultimedia = new IPMultimedia(context);
                        // loadUri maps the IP message Uri to its stored media. When it returns
                        // null, no media is added and only the text, if any, goes on the slide.
                        Uri realUri = ipMultimedia.loadUri(uri);
                        if (realUri != null)
                        {
                            Uri multMediaUri = IPMultimedia.getMultimediaUri(realUri);
                            MediaModel media = null;
                            {
                                // Type 1 builds an ImageModel, 2 a VideoModel, 3 an AudioModel and
                                // 5 a VCardModel. Any other type throws MmsException, which the
                                // outer catch turns into a failure.
                                if (attachType == 1)
                                {
                                    try
                                    {

                                        media = new ImageModel(
                                                context,
                                                multMediaUri,
                                                slideshow.getLayout()
                                                        .getImageRegion());
                                    }
                                    catch (Exception eimage)
                                    {
                                        // If building the ImageModel throws, the image is resized,
                                        // the new bytes are written back to the same Uri through
                                        // updateUriData, and the model is built once more. A
                                        // second failure reaches the outer catch.
                                        byte[] data = MessageUtils.resizeImage(
                                                context, multMediaUri).getData();
                                        ipMultimedia.updateUriData(data,
                                                multMediaUri);
                                        media = new ImageModel(
                                                context,
                                                multMediaUri,
                                                slideshow.getLayout()
                                                        .getImageRegion());
                                    }

                                }
                                else if (attachType == 2)
                                {
                                    // A previously converted video file is reused if it exists.
                                    // Otherwise convertVideoNew produces one and its returned path
                                    // is opened instead.
                                    String dataPath = CommonUtils
                                            .getQualifiedNameForConvertedVideo(multMediaUri.toString());

                                    // origfileformat stays empty when the converted file already
                                    // existed, so VideoModel then receives an empty string for it.
                                    String origfileformat = "";
                                    file = new File(dataPath);
                                    if (!file.exists())
                                    {
                                        origfileformat = CommonUtils
                                                .convertVideoNew(multMediaUri.toString(),
                                                        150, 200, -1, -1, true);
                                        file = new File(origfileformat);
                                    }

                                    // If no file exists even after conversion, no VideoModel is
                                    // created and media remains null.
                                    if (file.exists())
                                    {
                                        media = new VideoModel(
                                                context,
                                                contentType, origfileformat, Uri.fromFile(file),
                                                slideshow.getLayout()
                                                        .getImageRegion());
                                    }
                                }
                                else if (attachType == 3)
                                {
                                    media = new AudioModel(context, multMediaUri);
                                }
                                else if (attachType == 5)
                                {
                                    media = new VCardModel(context, multMediaUri);
                                }
                                else
                                {
                                    throw new MmsException("no mms support");
                                }
                                slide.add(media);
                            }
                        }
                        // The text goes on the same slide as the media, as text_0.txt. A null or
                        // empty msgText adds no text part.
                        if (!StringUtils.isEmpty(msgText))
                        {
                            TextModel textModel = new TextModel(context,
                                    "text/plain", "text_0.txt", slideshow
                                    .getLayout().getTextRegion());
                            slide.add(textModel);
                            textModel.setText(msgText);
                        }
                        PduPersister persister = PduPersister
                                .getPduPersister(context);
                        // makeSendReq takes its addressing from conv and its subject from the
                        // value read from key 9.
                        SendReq sendReq = WorkingMessage.makeSendReq(
                                conv, subject);

                        PduBody pduBody = slideshow.toPduBody();
                        sendReq.setBody(pduBody);

                        // The PDU is persisted as a draft first. instruction is the draft's Uri,
                        // which both senders use and which the catch deletes on failure.
                        instruction = persister.persist(sendReq,
                                Telephony.Mms.Draft.CONTENT_URI);
                        slideshow.sync(pduBody);
                        // MmsMessageSenderNew is used from API 22 onward unless both the provider
                        // check and the Wi-Fi calling check in CommonUtils are true. In every
                        // other case the older MmsMessageSender receives the slideshow size and
                        // the priority from key 5.
                        if (Build.VERSION.SDK_INT
                                >= Build.VERSION_CODES.LOLLIPOP_MR1 && (CommonUtils.isSprintProvider(context) && CommonUtils.isWifiCalling(context))==false)
                        {
                            SendReq req = sendReq;
                            MmsMessageSenderNew sender = new MmsMessageSenderNew(
                                    context,
                                    req, instruction);
                            sender.sendMessage();
                        }
                        else
                        {
                            long messageSize = slideshow
                                    .getCurrentMessageSize();

                            MessageSender sender = new MmsMessageSender(
                                    context,
                                    instruction,
                                    messageSize, priority);
                            sender.sendMessage(conv.getThreadId());
                        }

                        // The converted video file is deleted only on the success path, after the
                        // send call returns.
                        if (file != null)
                        {
                            file.delete();
                        }
                        // The IP copy is deleted through its Uri with the IP parameter appended. A
                        // failed delete is only logged, and the native send is not undone.
                        if (SqliteWrapper.delete(context, context.getContentResolver(),
                                CommonUtils.appendIPParameter(uri), null, null) == 0) {
                            Log.e("TMSendIPMessageManage",
                                    "failed to delete message");
                        }

                    }
                    catch (Exception e)
                    {
                        // instruction is non-null only if persist succeeded, so the draft is
                        // deleted only when one was actually created.
                        if (instruction != null)
                        {
                            if (SqliteWrapper.delete(context, context.getContentResolver(),
                                    instruction, null, null) == 0) {
                                Log.e("TMSendIPMessageManage",
                                        "failed to delete mms message");
                            }
                        }
                        // The IP row is marked with err_type 10 whichever step threw.
                        TMSendIPMessageManager.handleMultiMediaFailedToSend(context, uri);
                        e.printStackTrace();
                    }
                }

            }.start();
        }
        else
        {
            // With IP-only messaging the native path is skipped entirely, and the row is marked
            // failed at once on the calling thread.
            String message = pressedGoogle ? context.getResources().getString(R.string.message_failed) : context.getResources().getString(R.string.no_tm_service);

            final String toastStr = message;
            // The toast is posted to the main looper through a Handler, so this method can be
            // called from a background thread.
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    CommonUtils.makeToast(context, toastStr, Toast.LENGTH_SHORT);
                }
            });
            TMSendIPMessageManager.handleMultiMediaFailedToSend(context, uri);
        }
    }
    /**
     * Rebuilds an MMS descriptor from local outbox row msgID and its parts. It returns null if
     * either query yields no cursor or the row is absent. ipMultimedia chooses between the stored
     * unique key with algo true, and an empty key with algo false.
     */
    public static Object getMultimediaObj(Context context, long msgID, boolean ipMultimedia)
    {
        Object messageObj = null;
        Uri.Builder outboxBuilder = Telephony.Mms.Outbox.CONTENT_URI.
                buildUpon();
        CommonUtils.appendIPParameter(outboxBuilder);
        // The outbox query gets both the IP parameter and local_db=true, while the parts query
        // below gets only the IP parameter.
        Uri uriForOutbox = outboxBuilder.
                appendQueryParameter("local_db", "true").
                build();

        ContentResolver resolver = context.getContentResolver();
        Uri singleMessageUriToBeSdent = ContentUris.withAppendedId(uriForOutbox, msgID);


        Cursor c = null;
        Cursor cParts = null;

        String text = "";
        String contentType = "";
        try {
            c = SqliteWrapper.query(context, resolver, singleMessageUriToBeSdent, null,
                    null, null, null);
            cParts = SqliteWrapper.query(context, resolver, CommonUtils.appendIPParameter(Uri
                    .parse("content://mms/" + msgID + "/part")), null, null, null, null);

            if (c != null && cParts != null)
            {
                try {
                    while (c.moveToNext()) {
                        // The parts cursor is scanned once. The <text_0> part supplies the text,
                        // the other listed cid supplies the content type, and any other parts are
                        // ignored.
                        while (cParts.moveToNext())
                        {
                            String cid = cParts.getString(cParts.getColumnIndex("cid"));
                            if (cid.equals("<text_0>"))
                            {
                                text = cParts.getString(cParts.getColumnIndex("text"));
                            }
                            else if (cid.equals("<filename without text>"))
                            {
                                contentType = cParts.getString(cParts.getColumnIndex("ct"));
                            }
                        }
                        long cidForIp  = c.getLong(c
                                .getColumnIndex("thread_id"));
                        long messageID = c.getLong(c
                                .getColumnIndex("_id"));
                        String subject = c.getString(c
                                .getColumnIndex("sub"));
                        long tm_reply_to_server_id = c.getLong(c
                                .getColumnIndex("tm_reply_to_server_id"));

                        // A null subject becomes an empty string before it is stored under key 9.
                        if (subject == null)
                        {
                            subject = "";
                        }
                        // Priority is looked up in PriorityStorage by message id rather than read
                        // from the outbox row.
                        int priority = PriorityStorage.getPriorityNumberByMsgId(messageID, context.getApplicationContext());
                        Conversation conv = Conversation.get(context, cidForIp, true);
                        int size = c.getInt(c.getColumnIndex("m_size"));
                        int messageType = c.getInt(c.getColumnIndex("tm_msg_type_of_sent_msg"));
                        if (ipMultimedia)
                        {
                            String key = c.getString(c
                                    .getColumnIndex("tm_mms_uniq_key"));
                            // The key 15 Uri is built on the plain outbox Uri, without the
                            // local_db or IP parameters; the failure handlers only use its
                            // trailing id.
                            messageObj = prepareMultimediaSendingMessage(conv.getRecipients().getNumbers(), text, priority, conv, subject, contentType,  ContentUris.withAppendedId(Telephony.Mms.Outbox.CONTENT_URI, msgID), size, context, tm_reply_to_server_id, messageType, key, true);

                        }
                        else
                        {
                            messageObj = prepareMultimediaSendingMessage(conv.getRecipients().getNumbers(), text, priority, conv, subject, contentType,  ContentUris.withAppendedId(Telephony.Mms.Outbox.CONTENT_URI, msgID), size, context, tm_reply_to_server_id, messageType, "", false);
                        }

                    }
                } catch (Exception e)
                {
                    // Read errors are printed, and the method returns whatever descriptor was
                    // built so far, possibly null.
                    e.printStackTrace();
                }


            }
        } finally {
            // Both cursors are closed in finally, whichever of the two queries produced one.
            if (c != null) {
                c.close();
            }
            if (cParts != null)
            {
                cParts.close();
            }
        }

        return messageObj;

    }
    /**
     * Rebuilds an SMS descriptor from outbox row msgID, ordered by date. It returns null when the
     * query yields no cursor or no row; if several rows match, the last one wins.
     */
    public static Object getIPSmsObj(Context context, long msgID, boolean ipMultimedia) {

        Uri uriForOutbox = Telephony.Sms.Outbox.CONTENT_URI;

        ContentResolver resolver = context.getContentResolver();
        Uri singleMessageUriToBeSdent = ContentUris.withAppendedId(uriForOutbox, msgID);

        Cursor c = SqliteWrapper.query(context, resolver, singleMessageUriToBeSdent, null,
                null, null, "date ASC");
        String[] recipient;
        Object smsObj = null;
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String rawContent = c.getString(c
                            .getColumnIndex("body"));

                    recipient = new String[1];

                    String origCallerName = c.getString(c
                            .getColumnIndex("address"));
                    // The address column becomes the single-element recipient array stored under
                    // key 1.
                    recipient[0] = origCallerName;

                    long cidForIp = c.getLong(c
                            .getColumnIndex("thread_id"));
                    long messageID = c.getLong(c
                            .getColumnIndex("_id"));
                    long reply_to_server_msg_id = c.getLong(c
                            .getColumnIndex("reply_to_server_msg_id"));

                    String subject = c.getString(c
                            .getColumnIndex("subject"));
                    int messageType = c.getInt(c.getColumnIndex("tm_msg_type_of_sent_msg"));
                    if (subject == null)
                    {
                        subject = "";
                    }
                    int priority = PriorityStorage.getPriorityNumberByMsgId(messageID, context.getApplicationContext());
                    Conversation conv = Conversation.get(context, cidForIp, true);
                    String key = c.getString(c
                            .getColumnIndex("tm_sms_uniq_key"));
                    // The body is passed as the text (key 2), the name (key 3) and the content
                    // type (key 10), and algo is always true here. Key 6 is left for the caller to
                    // add.
                    smsObj = prepareSendingMessage(recipient, rawContent,
                            rawContent, priority, conv,
                            subject, rawContent, context,
                            reply_to_server_msg_id, messageType, key, true);

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        return smsObj;
    }

    /**
     * A null descriptor means the row could not be read, and then nothing is sent or marked
     * failed.
     */
    public static void sendOneIPsms(Context context, long messageID)
    {
        Object o = getIPSmsObj(context, messageID, false);
        if (o != null) {
            HashMap<Integer, Object> map = (HashMap<Integer, Object>) o;
            // The single key 6 Uri is built on Telephony.Sms.CONTENT_URI, not the outbox Uri used
            // to read the row. The delete or the folder move in moveIpSmsToNative targets that
            // Uri.
            Uri[] ids = new Uri[]{ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageID)};
            map.put(6, ids);
            moveIpSmsToNative(context, map);
        }
    }
}
