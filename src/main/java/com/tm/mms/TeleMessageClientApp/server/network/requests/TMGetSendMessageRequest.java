/*
 * Builds one outgoing message as a streamed JSON array, posts it to the server, and records the
 * server's reply locally. The caller's integer-keyed map is read in preExecute.
 * preExecuteActionIfneed may also read it first, adding a callback number and registering upload
 * progress. writeOutputStream then writes a credentials object, followed by a message object that
 * holds the recipients, either text or one file attachment, and an optional do-not-archive
 * property. When archiving is on, a second stream of the attachment is copied to selfArchive,
 * which postRun later hands to the archive manager. postRun parses the reply and either marks the
 * local messages as sent or stores the failure code under key 99.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.archive.ArchiveManager;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.gcm.JsonRequestBuilder;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaSupportedTypes;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.ui.ESpecialImageType;
import com.tm.mms.TeleMessageClientApp.utils.ArchiveUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.IGsonWriterProgress;
import com.tm.mms.TeleMessageClientApp.utils.JsonWriter;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;
import com.tm.mms.TeleMessageClientApp.utils.TMProgress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IGsonWriterProgress so that the JsonWriter built in writeOutputStream can take this
 * object as its progress listener.
 */
public class TMGetSendMessageRequest extends TMRequest implements IGsonWriterProgress {

    private static final String TAG = "TMGetSendMessageRequest";

    /**
     * The caller's message map, taken from _messageData in preExecute or preExecuteActionIfneed
     * and read by every later step. A non-null key 15 marks an attachment request, and key 99
     * receives the outcome code on failure.
     */
    protected HashMap<Integer , Object> data;
    protected Uri attachmentUri;
    protected IPMultimedia ipMultiMedia;
    protected long _groupId = 0L;
    protected boolean ignoreArchive = false;
    protected boolean hasMultimedia = false;
    protected TMProgress progress;
    /**
     * Holds the archive copy of the attachment, written during writeOutputStream only when the
     * archive save state is on. While it is null, postRun skips the MMS archive thread.
     */
    protected File selfArchive = null;

    /**
     * Set by createMsgStatus to the server messageID parsed as a long, so it stays 0 until a reply
     * with resultCode 100.
     */
    public long returnId = 0;

   public TMGetSendMessageRequest(Context context, ITMRequest tmRequest,
                                   ITMNetorkManager netorkManager, boolean ignoreArchive) {
        super(context, tmRequest, netorkManager);
       this.ignoreArchive = ignoreArchive;
       disableTimeOut = true;
    }

    @Override
    public void updateUploadProgress(final int totalBytesAdded, final int totalBytes) {
        // Only forwards to the base class; the byte totals come from the JsonWriter that received
        // this object as its listener.
        super.updateUploadProgress(totalBytesAdded, totalBytes);

    }

    @Override
    protected void preExecute() throws Exception  {
        // The map is re-read here because preExecuteActionIfneed may not have run. The
        // hasMultimedia flag set below is what getTimeOut reads.
        data = CommonUtils.uncheckedCast(_messageData);

        if(data.get(15)!= null){
                hasMultimedia = true;

                // The broadcast with extra 9 is sent for each attachment request, before any body
                // bytes are written.
                Intent localIntent = new Intent("com.tm.mms.SETTINGS_CHANGED");
                localIntent.putExtra("EXTRA", 9);
                _context.sendBroadcast(localIntent);
        }
    }

    @Override
    protected void postExecute() throws Exception {
        // _statusCode is assigned in postRun only when resultCode is not 100, and a value of 47
        // shows the no-credit toast.
        if(_statusCode == 47){
            CommonUtils.makeToast(_context, null, R.string.no_credit_message);
        }
    }


    private Handler handler  = new Handler(_context.getMainLooper());


    @Override
    protected void writeOutputStream(Writer outputStreamWriter) throws Exception {

        // The casts assume each key holds its expected type. Key 17 falls back to 0 when absent,
        // but key 22 is unboxed directly, so it must be present.
        String[] dests = (String[]) data.get(1);
        String subj = (String)data.get(9);
        JsonRequestBuilder js = new JsonRequestBuilder(_context);
        Object val = data.get(17);
        int msgSize = val != null ? ((int)val) : 0;

        String msgText = (String)data.get(10);
        String deviceMessageID = (String)data.get(21);
        boolean isRetry = (boolean) data.get(22);

        JSONObject json = new JSONObject();

        JsonWriter stringWriter = new JsonWriter(outputStreamWriter, this, msgSize);
        StringWriter out = new StringWriter();

        // The body is a two-element array: the credentials object first, then the message object.
        stringWriter.beginArray();
        stringWriter.beginObject();

        String username = TMCredentialsStore.getInstance().userName(_context);
        String password = TMCredentialsStore.getInstance().password(_context);

        String appIdentifier = CommonUtils.getIdentifier(_context);
        stringWriter.name("username").value(username);
        stringWriter.name("password").value(password);
        stringWriter.name("class").value("telemessage.web.services.IPDeviceAuthenticationDetails");
        stringWriter.name("identifier").value(appIdentifier);
        stringWriter.name("appIdentifier").value(Definitions.JSON_ANDROID_PHONE_APP);

        stringWriter.endObject();

        // groupId stays -1 when key 18 is absent. Any value of 0 or below selects the plain
        // message class; a positive value, for example 5, selects the reply class and adds
        // originalMessageId 5.
        long groupId = -1;
        if(data.get(18) != null){
            groupId = (long) data.get(18);
        }
        stringWriter.beginObject();
        stringWriter.name("subject").value(subj);
        stringWriter.name("externalMessageId").value(deviceMessageID);
        stringWriter.name("isRetry").value(isRetry);

        if (groupId <= 0) {
            stringWriter.name("class").value("telemessage.web.services.Message");
        } else {
            stringWriter.name("class").value("telemessage.web.services.MessageReply");
        }
        writeRecipents(stringWriter, dests);

        if (groupId > 0)
            stringWriter.name("originalMessageId").value(groupId);

        // With an attachment present, a location message is still sent as text, taken from key 14.
        // Any other attachment becomes a one-element fileMessages array.
        if (data.get(15) != null) {
            if(CommonUtils.isLocationMessage((String)data.get(14))){
                stringWriter.name("textMessage").value((String)data.get(14));

            } else {
                stringWriter.name("fileMessages");
                stringWriter.beginArray();
                stringWriter.beginObject();
                JSONArray ja = new JSONArray();
                ja.put(new JSONObject());

                    ipMultiMedia = new IPMultimedia(_context);
                    attachmentUri = ipMultiMedia.loadUri((Uri)data.get(15));

                    stringWriter.name("class").value("telemessage.web.services.FileMessage");
                    // the type is always sent as 0 ("attachment")
                    stringWriter.name("type").value(0L);


                    String contentType = ipMultiMedia.getContentType();
                    // HTML parts are declared as text/plain. The extension is the text after the
                    // last slash, so "image/jpeg" gives "jpeg".
                    if (contentType.equals("text/html"))
                        contentType = "text/plain";
                    stringWriter.name("mimeType").value(contentType);
                    String extension = contentType.substring(contentType.lastIndexOf('/') + 1);
                    String multimediaFileName;
                    if(ipMultiMedia.getMultimediaFileName() != null){
                        multimediaFileName = ipMultiMedia.getMultimediaFileName();
                        stringWriter.name("fileName").value(ipMultiMedia.getMultimediaFileName());
                    }
                    else {
                        // The fallback name uses whole seconds, for example media_1700000000.jpeg.
                        // This name is also the one used for the archive copy.
                        multimediaFileName = "media_" + System.currentTimeMillis() / 1000 + "." + extension;
                        stringWriter.name("fileName").value(multimediaFileName);
                    }

                    String descriptionName = ipMultiMedia.getBody();
                     attachmentUri = IPMultimedia.getMultimediaUri(attachmentUri);
                    InputStream is;
                    InputStream archiveStream;
                    // GIFs are left out of this branch, so they reach the final else and are
                    // streamed unchanged. Other images reuse an existing converted file or are
                    // compressed first.
                    if (MultimediaSupportedTypes.isImageType(contentType) && !contentType.equals(ESpecialImageType.GIF.getContentType())) {
                        //if a compressed file already exists - read from it.
                        File photo = new File(CommonUtils.getQualifiedNameForConvertedVideo(attachmentUri.toString()));
						if (photo.exists()){

                            is = new FileInputStream(photo);
                            // Two separate streams are opened on one file because a stream can be
                            // read only once. `is` feeds the request body and archiveStream feeds
                            // the archive copy.
                            archiveStream = new FileInputStream(photo);

                            // if doesn't exists- compress it to a temporary file
                        } else {
                            String bString = CommonUtils.compressImage(attachmentUri.toString());
                            photo = new File(bString);
                            is = new FileInputStream(photo);
                            archiveStream = new FileInputStream(photo);

                            //update the image name to be the new file path.
                            ipMultiMedia.updateMultimediaUri((Uri)data.get(15),bString, Integer.parseInt(String.valueOf(photo.length())));
                            // This local variable named data shadows the field, which is why the
                            // map is read through this.data.
                            IPMsgItem data = CommonUtils.getInstance(_context).getIPMsgItem(ipMultiMedia.getMsgId((Uri)this.data.get(15)));
                            if(data != null){
                                data.size = "" + photo.length();
                            }
                            CommonUtils.sendObserverEvent(_context);
                        }
                    } else if(MultimediaSupportedTypes.isVideoType(contentType)){

                        File video = new File(CommonUtils.getQualifiedNameForConvertedVideo(attachmentUri.toString()));
                        if (video.exists()){

                            is = new FileInputStream(video);
                            archiveStream = new FileInputStream(video);

                            // if doesn't exists- convert it to a temporary file
                        } else {
                            // Both values stay -1 when keys 30 or 31 are absent. They are passed
                            // with a 640 by 360 target to convertVideoNew.
                            int start = -1;
                            int length = -1;
                            if (data.containsKey(30)) {
                                start = (int) data.get(30);
                            }
                            if (data.containsKey(31)) {
                                length = (int) data.get(31);
                            }
                            String videoUri = CommonUtils.convertVideoNew(attachmentUri.toString(), 640, 360, start, length, false);
                            video = new File(videoUri);

                            // If conversion produced no file, the original URI is streamed without
                            // conversion and no record is updated.
                            if (video.exists()){
                                is = new FileInputStream(video);
                                archiveStream = new FileInputStream(video);

                                //update the video name to be the new file path.
                                ipMultiMedia.updateMultimediaUri((Uri)data.get(15),videoUri, Integer.parseInt(String.valueOf(video.length())));
                                IPMsgItem data = CommonUtils.getInstance(_context).getIPMsgItem(ipMultiMedia.getMsgId((Uri)this.data.get(15)));
                                if(data != null){
                                    data.size = "" + video.length();
                                }
                                CommonUtils.sendObserverEvent(_context);

                            } else {
                                is = _context.getContentResolver().openInputStream(attachmentUri);
                                archiveStream = _context.getContentResolver().openInputStream(attachmentUri);
                            }


                        }
                    } else {
                        is = _context.getContentResolver().openInputStream(attachmentUri);
                        archiveStream = _context.getContentResolver().openInputStream(attachmentUri);
                    }

                    //Archiving
                    if(ArchiveManager.getInstance(_context).getSaveState(_context)){
                        selfArchive = CommonUtils.writeFileOnInternalStorage(_context, "aa_archiver", multimediaFileName, archiveStream);

                    } else {
                            archiveStream.close();
                    }


                    // The file content is streamed through the writer, whose total was given as
                    // msgSize at construction, and `is` is closed afterwards.
                    stringWriter.name("value");
                    stringWriter.value(is);
                    is.close();
                    stringWriter.endObject();

                stringWriter.endArray();
                // The multimedia body, when present, is sent as textMessage next to the
                // fileMessages array.
                if(descriptionName != null){
                    stringWriter.name("textMessage").value(descriptionName);
                }

            }

        } else {
                // Key 10 may already carry the callback suffix added by preExecuteActionIfneed.
                stringWriter.name("textMessage").value(msgText);
        }

        // ignoreArchive comes from the constructor. dumpPost only cuts the text section from the
        // log when this "properties" key is present.
        if(ignoreArchive){
            Log.d(TAG, "ignoreArchive = true");

            stringWriter.name("properties");
            stringWriter.beginArray();

            stringWriter.beginObject();
            stringWriter.name("class").value("telemessage.web.services.Property");
            stringWriter.name("name").value("DoNotArchive");
            stringWriter.name("value").value("true");
            stringWriter.endObject();

            stringWriter.endArray();
        } else {
            Log.d(TAG, "ignoreArchive = false");
        }

        stringWriter.endObject();

        stringWriter.endArray();
        stringWriter.flush();
        // The writer's string form is logged only after dumpPost masks it.
        dumpPost(stringWriter.toString());
        stringWriter.close();

    }

    @Override
    protected void preRun() throws Exception {
        // Resets the inherited _postString before each run; this request's body comes from
        // writeOutputStream.
        _postString = null;
    }

    /**
     * Copies the whole stream into a byte array in 1024-byte chunks until read returns -1. The
     * stream is not closed here.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    @Override
    protected void postRun() throws Exception {
        // After the run, _messageData holds the reply text as a JSON array. resultCode in element
        // 0 decides the path.
        JSONArray arrayResult = new JSONArray((String) _messageData);
        JSONObject payload = arrayResult.getJSONObject(0);

        int statusCode = payload.getInt("resultCode");

        if (statusCode == 100) {

            // A request ID of -4 skips all local message updates. It only stores status rows and
            // notifies observers.
            if(getID() != -4) {
                // TTL used for the sent message
                long notifyTimeout = ServerSettings.getInstance(_context).getTTLMs();
                // Status rows are stored first, so returnId is set even if a later step throws.
                createMsgStatus( payload.getString("messageID"));

                if(data.get(15) != null) {
                    final String messageID = payload.getString("messageID");
                    ContentValues values = new ContentValues(1);
                    values.put("tm_ip_msg_status", 1);
                    values.put("server_msg_id", payload.getString("messageID"));
                    // The attachment message is moved into the Sent MMS box with status 1 and the
                    // server ID.
                    IPMultimedia.move(_context, ((Uri)data.get(15)), Telephony.Mms.Sent.CONTENT_URI, values);

                    Uri uri = (Uri) data.get(15);
                    Conversation _cnv = null;

                    if(data.get(8)!=null){
                        _cnv = ((Conversation) data.get(8));
                    } else {
                        // Without a conversation, the timeout drops to 0, so the TTL call below
                        // never reaches _cnv.getThreadId() with a null.
                        notifyTimeout = 0;
                    }
                    // The local ID is the last path segment. For ".../42", the TTL entry gets -42
                    // here, while the text branch passes its IDs unchanged.
                    long msgID = Long.parseLong(uri.getPathSegments().get(uri.getPathSegments().size()-1));

                    if(notifyTimeout>0) TTLServiceIP.insertNewMessage(_context, (msgID * -1), _cnv.getThreadId(), notifyTimeout);

                    if (ArchiveManager.getInstance(_context).getSaveState(_context)) {

                        if (CommonUtils.isLocationMessage((String) data.get(14))) {

                            // Location messages are archived at once when there is no conversation
                            // or it is ready. Otherwise archiving waits for the discovery callback
                            // for the first recipient.
                            if (_cnv == null || ArchiveUtils.Companion.readyToSend(_cnv)) {
                                archiveSendSMSMessage(messageID, _cnv);
                            } else {
                                final Conversation finalCnv = _cnv;
                                ContactCapability.sendDiscoveryRequestIfNeeded(_context, _cnv.getRecipients().get(0).getNumber(), new ContactCapability.IContactCapabilityResult() {
                                    @Override
                                    public void onContactCapabilityResult(ContactCapability capability, boolean canReceivePriorityMessage) {
                                        archiveSendSMSMessage(messageID, finalCnv);
                                    }
                                });
                            }

                        } else {

                            // File messages are archived only if the copy was written, and the
                            // ready check runs on a new thread.
                            if (selfArchive != null) {

                                final Conversation finalCnv1 = _cnv;


                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalCnv1 == null || ArchiveUtils.Companion.readyToSend(finalCnv1)) {
                                            Log.d("AA", " send mms------>");
                                            archiveSendMMSMessage(messageID, finalCnv1, selfArchive);
                                        } else {
                                            Log.d("AA", "mms------- waiting ------>");
                                            ContactCapability.sendDiscoveryRequestIfNeeded(_context, finalCnv1.getRecipients().get(0).getNumber(), new ContactCapability.IContactCapabilityResult() {
                                                @Override
                                                public void onContactCapabilityResult(ContactCapability capability, boolean canReceivePriorityMessage) {
                                                    Log.d("AA", "-------**** sending mms **** ------>");
                                                    archiveSendMMSMessage(messageID, finalCnv1, selfArchive);
                                                }
                                            });
                                        }

                                    }
                                }).start();

                            }
                        }


                    }


                } else {
                    // For text, key 6 lists every local message URI. Each URI gets the same server
                    // ID.
                    Uri[] uris = (Uri[])data.get(6);
                    Conversation _cnv = (Conversation) data.get(8);

                    final Conversation thisCnv = _cnv;

                    int len = uris.length;
                    for (int i = 0; i < len; i++) {
                        Uri uri = uris[i];
                        String messgaeID = payload.getString("messageID");

                        ContentValues values = new ContentValues(5);

                        values.put("type", 2);
                        values.put("read", 1);
                        values.put("tm_msg_type", 2);
                        values.put("server_msg_id", payload.getString("messageID"));
                        values.put("tm_ip_msg_status", 1);

                        // Each update must change exactly one row. Otherwise it is logged and the
                        // loop goes on to the next URI.
                        if (SqliteWrapper.update(_context, _context.getContentResolver(), uri, values, null, null) != 1) {
                            Log.e(TAG, "postRun: failed to move message " + uri + " to sent folder");
                        }

                        long msgIDL = Long.parseLong(uri.getPathSegments().get(uri.getPathSegments().size()-1));
                        if(notifyTimeout>0) TTLServiceIP.insertNewMessage(_context, msgIDL, _cnv.getThreadId(), notifyTimeout);

                        if (ArchiveManager.getInstance(_context).getSaveState(_context)) {

                            // One archive thread is started per URI. Each thread archives the same
                            // text with the same server ID.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    if (ArchiveUtils.Companion.readyToSend(thisCnv)) {
                                        Log.d("AA", " send ------>");
                                        archiveSendSMSMessage(messgaeID, thisCnv);
                                    } else {
                                        Log.d("AA", "------- waiting ------>");
                                        ContactCapability.sendDiscoveryRequestIfNeeded(_context, thisCnv.getRecipients().get(0).getNumber(), new ContactCapability.IContactCapabilityResult() {
                                            @Override
                                            public void onContactCapabilityResult(ContactCapability capability, boolean canReceivePriorityMessage) {
                                                Log.d("AA", "-------**** sending **** ------>");
                                                archiveSendSMSMessage(messgaeID, thisCnv);
                                            }
                                        });
                                    }

                        }
                        }).start();

                        }
                    }
                }
            } else {
                if (getID() == -4) {
                    createMsgStatus(payload.getString("messageID"));
                }
            }

            CommonUtils.sendObserverEvent(_context);

        } else {

            // Stored for postExecute and setError. Code 45 also triggers handleUserDisabled before
            // key 99 is set to 55.
            _statusCode = statusCode;

            if(_statusCode == 45){
                handleUserDisabled();
            }

            data.put(99, 55);
        }
    }

    private void archiveSendSMSMessage(String messageID, Conversation _cnv) {
        // Falls back to key 14 when key 10 is empty, which covers location text.
        String msgTxt = (String) data.get(10);
        if (TextUtils.isEmpty(msgTxt)) {
            msgTxt = (String) data.get(14);
        }
        ArchiveManager.archiveSendSMSMessage(_context, msgTxt,
                (Long) data.get(7), messageID, _cnv);
    }

    private void archiveSendMMSMessage(String messageID, Conversation _cnv, File selfArchive) {
        String msgTxt = (String) data.get(10);
        if (TextUtils.isEmpty(msgTxt)) {
            msgTxt = (String) data.get(14);
        }
        ArchiveManager.archiveSendMMSMessage(_context, msgTxt,
                messageID, (Long) data.get(7), _cnv, selfArchive);
    }

    /**
     * Inserts one status row per recipient in key 1, all with the same msg_id. The ContentValues
     * object is reused, with both keys overwritten on each pass. A non-numeric ID throws in
     * parseLong before any row is inserted.
     */
    protected void createMsgStatus(String msgId ){
        String[] dests = (String[])data.get(1);
        returnId = Long.parseLong(msgId);
        ContentValues values = new ContentValues(2);
        
        for(String dst : dests){
            values.put("msg_id", msgId);
            values.put("device_value", dst);

            SqliteWrapper.insert(_context, _context.getContentResolver(),
                                    TMAppContentProvider.TM_MESSAGE_STATUS_PATH_CONTENT_URI, values);
        }
    }

    private void dumpPost(String postString){
        if (postString != null) {
            // Masks the quoted values of password, username and textMessage, case-insensitively,
            // including escaped quotes: "password":"a\"b" becomes "password":"****".
            Pattern pat = Pattern.compile("\"(?i)(password|username|textMessage)\":\"(?:[^\"\\\\]|\\\\.)*\"");
            Matcher mat = pat.matcher(postString);
            String noPassword = mat.replaceAll("\"$1\":\"****\"");


            // Then everything from the textMessage key up to "properties\":" is replaced with a
            // fixed marker. This happens only when both keys are found, that is, when
            // ignoreArchive wrote the property.
            if(noPassword.contains("\"textMessage\":")) {
                int start = noPassword.indexOf("\"textMessage\":");
                int end = noPassword.indexOf("properties\":");

                if (start > -1 && end > -1) {
                    String s1 = noPassword.substring(0, start);
                    String s2 = noPassword.substring(end);
                    noPassword = s1 + " textMessage : ********** " + s2;
                }
            }
            Log.v(getClass().getName(), "execute ; post ="+noPassword);
        } else {
            // With no body string, only the URL is logged.
            Log.v(getClass().getName(), "execute ; url ="+_url.toString()+" postString = null ");
        }
    }

    @Override
    protected Object setResult() {
        // Progress is removed before the base class builds the result.
        removeProgress();
        return super.setResult();
    }

    @Override
    protected Object setError() {
        removeProgress();
        // On error, the map itself is returned, with the status code in key 99.
        data.put(99, _statusCode);
        return data;
    }

    private void removeProgress() {
        if (progress != null){
            // The observer is detached, the entry is removed under msgId, and the field is
            // cleared, so later calls do nothing.
            progress.registerObserver(null);
            CommonUtils.getInstance(_context).removeProgress(msgId);
            progress = null;
        }
    }

    /**
     * Each destination becomes an object holding its formatted number, type "SMS" and addrestype
     * "0". An empty array writes an empty recipients list.
     */
    protected void writeRecipents(JsonWriter stringWriter, String[] dests) throws IOException {
        stringWriter.name("recipients");
        stringWriter.beginArray();
        for (String dst : dests) {
            stringWriter.beginObject();
            stringWriter.name("value").value(CommonUtils.formatNumber(dst));
            stringWriter.name("type").value("SMS");
            stringWriter.name("addrestype").value("0");
            stringWriter.endObject();
        }
        stringWriter.endArray();
    }

    /**
     * Set by handleProgressBar from the attachment URI. removeProgress uses it as the key to
     * remove.
     */
    long msgId;
    /**
     * For text messages only, with the callback preference on and text that DeletForAllHandler
     * does not flag, " CB#: " and the formatted callback number are appended. Checking for the
     * marker first stops a second suffix on a resend of the same map.
     */
    public void preExecuteActionIfneed() {
        data = CommonUtils.uncheckedCast(_messageData);

        final boolean hasMultimedia =  data.get(15)!= null;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);


            boolean isSendCB = sharedPreferences.getBoolean("pref_key_send_callback", false);
            boolean isDeleteMsg = DeletForAllHandler.isDeleteMSG((String) data.get(10));

            if (!hasMultimedia && (isSendCB && !isDeleteMsg)) {
                String message = (String) data.get(10);
                if (!message.contains(" CB#: ")) {

                    String callBackString = message.concat(" CB#: " + PhoneNumberUtils.formatNumber(
                            sharedPreferences.getString("pref_key_set_callback_number", "")));
                        data.put(10, callBackString);
                }
            }

        // Progress is registered only for attachments, so removeProgress does nothing for text.
        if(data.get(15)!= null ) {
            handleProgressBar();
        }
    }

    protected void handleProgressBar() {
        // The progress key is the trailing ID of the attachment URI. Its maximum is key 17, which
        // must be present because it is unboxed directly.
        msgId = ContentUris.parseId((Uri)data.get(15));
        progress = new TMProgress(this);
        CommonUtils.getInstance(_context).putProgress(msgId,progress);
        int totalSize = ((int)data.get(17));
        progress.setMaximum(totalSize);
    }

    @Override
    public void cancelRequest() {
        removeProgress();
        // Local failure handling runs only when the flavor does not use a token. The branch
        // depends on whether key 15 holds an attachment.
        if(!FlavorConfig.instance().useToken()) {
            if (data.get(15)!= null){
                TMSendIPMessageManager.handleMultiMediaFailedToSend(_context, data);
            } else {
                TMSendIPMessageManager.handleIPFailedToSend(_context, data);
            }
        }
        super.cancelRequest();
    }

    @Override
    public boolean toContinue() {
        return !isCancelled();
    }

    @Override
    public int getNumberOfTries() {
        // A single attempt; a failed send is not retried by this request.
        return 1;
    }

    @Override
    public boolean workSerial() {
        // Returns true so this request runs serially, one at a time.
        return true;
    }

    /* multimedia requests get 4 minutes, others 2. */
    @Override
    public int getTimeOut() {
       // hasMultimedia stays false until preExecute runs, so an earlier call gets 120000.
       return hasMultimedia ? 240000 : 120000;
    }

    public long getReturnId() {
        return returnId;
    }

    @Override
    protected int getChuckedStreamingMode() {
        // 10 × 1024 × 1024 gives a chunk size of 10485760 bytes.
        return 10*1024*1024;
    }


}
