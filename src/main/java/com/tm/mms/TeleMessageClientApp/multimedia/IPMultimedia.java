/*
 * Holds one message as a body, a subject, a date and a single attachment described by a
 * MultimediaData, and copies it to and from the content provider's message and part tables.
 * createDraftMultimedia inserts a new draft and updateDraftMultiMediaMessage rewrites an existing
 * one; both write a text part with cid <text_0> and an attachment part whose bytes are copied, or
 * decoded, rotated and re-encoded, from the attachment's source. loadFromUri, loadUri and the
 * static loadMsgItem go the other way: they walk the part rows, skip or record the preview parts
 * with cids <video_preview> and <image_preview>, and take a non-text part as the attachment. Every
 * instance method shares _multimediaData, which updateMedia, removeMultimedia and the loaders
 * replace with a fresh object rather than reset.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.model.ImageModel;
import com.tm.mms.TeleMessageClientApp.model.MediaModel;
import com.tm.mms.TeleMessageClientApp.model.SlideModel;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.VideoAttachmentView;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class IPMultimedia {
    private static String TAG = "IPMultimedia";
    private String mBody;
    private Context mContext;
    private long mDate;
    /**
     * Attachment state for this message; it is swapped for a new instance whenever the attachment
     * is replaced, removed or reloaded, so callers should not keep a reference to an old one.
     */
    private MultimediaData _multimediaData;
    /**
     * Set to true by createNewDraftFromMsgItem for forwarded IP messages; this class only stores
     * it.
     */
    public boolean mIsFw = false;
    private String mSubject;
    public static final int MESSAGE_INCOMING_NOT_DOWNLOAD = 10;
    public static final int MESSAGE_INCOMING_DOWNLOADING = 11;
    public static final int MESSAGE_INCOMING_ALREADY_DOWNLOAD = 12;
    public static final int MESSAGE_SENDING_FAILED = 13;
    public static final int MESSAGE_CANCEL_DOWNLOADING = 14;

    public static final int MESSAGE_TYPE_SENDING = 128;
    public static final int MESSAGE_TYPE_RECIVING = 132;
    public static final int MESSAGE_TYPE_DRAFT = 112;
    public int startVideo = -1;
    public int endVideo = -1;


    /**
     * Starts with an empty MultimediaData so that every getter can delegate to it without a null
     * check.
     */
    public IPMultimedia(Context context) {
        Log.e(TAG, "IPMultimedia");
        mContext = context;
        _multimediaData = new MultimediaData(mContext);
    }

    public void setMultimedia(int type, Uri data) {
        Log.e(TAG, "setMultimedia");
    }

    public void setDate(long date) {
        mDate = date;
    }

    public void setType(int type) {
        _multimediaData.setType(type);
    }

    public String getContactName() {
        return _multimediaData.getContactName();
    }

    public String getContentType() {
        return _multimediaData.contentType();
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getBody() {
        return mBody;
    }

    public void setFileName(String name) {
        _multimediaData.setFileName(name);
    }

    public String getFileName() {
        return _multimediaData.getFileName();
    }

    public String src() {
        return _multimediaData.src();
    }

    public HashMap<String, String> extras() {
        return _multimediaData.extras();
    }

    /**
     * Shared by updateMedia and loadFromUri; MultimediaData.loadFromMedia fills in the attachment
     * details from the given type and URI.
     */
    private void handleUpdateMedia(int type, Uri multimedia) {
        Log.e(TAG, "handleUpdateMedia");
        _multimediaData.loadFromMedia(type, multimedia);
    }

    /**
     * If an attachment is already set, removeMultimedia deletes its stored parts first, and the
     * new one is loaded only for a non-null uri, so passing null clears the attachment. With no
     * attachment set, the uri is loaded even when it is null.
     */
    public void updateMedia(int type, Uri uri) {
        Log.e(TAG, "updateMedia");
        if (_multimediaData.isInit()) {
            removeMultimedia();
            _multimediaData = new MultimediaData(mContext);
            if (uri != null) {
                handleUpdateMedia(type, uri);
            }
        } else {
            handleUpdateMedia(type, uri);
        }
        // Type 100 leaves the source URI unset; for every other type the uri is recorded as the
        // source that the draft writers later read the bytes from.
        if (type != 100) {
            _multimediaData.setSourceUri(uri);
        }
    }

    public void removeMultimedia() {
        Log.e(TAG, "removeMultimedia");

        if (_multimediaData.uri() != null) {
            Uri uri = Uri.parse("content://mms/" + ContentUris.parseId(_multimediaData.uri()) + "/part");
            // The where clause keeps only the text part, so the preview parts are deleted along
            // with the attachment. Deleting nothing is only logged; the in-memory data is reset
            // regardless.
            if (SqliteWrapper.delete(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(uri), "cid!='<text_0>'", null) == 0)
                Log.e(TAG, "falied remove attachment");
        }
        _multimediaData = new MultimediaData(mContext);
    }

    public void setSubject(String subject) {
        mSubject = subject;

    }

    public String getSubject() {
        return mSubject;
    }

    public int getType() {
        return _multimediaData.type();
    }

    public int getContentSize() {
        return _multimediaData.getSize();
    }

    public Bitmap getThumbnail() {
        Log.e(TAG, "getThumbnail");
        return _multimediaData.thumbnail();
    }

    /**
     * Rewrites an existing draft in three steps: update the message row, replace the text part,
     * then, if a source URI is recorded, replace the attachment part and copy its bytes. Unlike
     * createDraftMultimedia, conversation is dereferenced with no null check, so it must not be
     * null.
     */
    public void updateDraftMultiMediaMessage(Uri uri, Conversation conversation, Integer sendingType) {
        Log.e(TAG, "updateDraftMultiMediaMessage");
        ContentValues values = new ContentValues();
        // The local thread id goes through CommonUtils.revertOffsetID before it is stored.
        values.put("thread_id", CommonUtils.revertOffsetID(conversation.ensureLocalThreadId()));
        String[] mRecipientNum = conversation.getRecipients().getNumbers();
        // A non-group conversation stores its first recipient number in ct_t, a group stores an
        // empty string, and a conversation with no recipients leaves the column untouched.
        if (mRecipientNum.length > 0) {
            if (conversation.getGroupId() > 0)
                values.put("ct_t", "");
            else
                values.put("ct_t", mRecipientNum[0]);
        }
        // The server time in milliseconds is stored in seconds; integer division drops the
        // remainder, e.g. 5,123 ms becomes 5.
        values.put("date", ServerTimeManager.get(mContext).getAsyncServerTime() / 1000);
        values.put("msg_box", 3);
        values.put("tm_msg_type_of_sent_msg", sendingType);
        //update message size if it was set
        if (_multimediaData.getSize() > 0)
            values.put("m_size", _multimediaData.getSize());
        // A null subject leaves the stored subject as it was; it is never cleared here.
        if (mSubject != null)
            values.put("sub", mSubject);

        // A failed update is only logged, and the part rewrite below still runs.
        if (SqliteWrapper.update(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(uri), values, null, null) == 0) {
            Log.e(TAG, "falied update pdu table");
        }

        // Delete the old text part
        Uri partUri = Uri.parse("content://mms/" + ContentUris.parseId(uri) + "/part");
        // The old text part is always deleted, but a new one is added only for a non-empty body,
        // so emptying the body leaves the draft with no text part.
        SqliteWrapper.delete(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(partUri), "cid='<text_0>'", null);
        // Add a part to the mms
        if (!StringUtils.isEmpty(mBody)) {
            ContentValues partValues = new ContentValues();
            partValues.put("cl", "text_0.txt");
            partValues.put("cid", "<text_0>");
            partValues.put("ct", "text/plain");
            partValues.put("text", mBody);
            SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(partUri), partValues);
        }
        // With no source URI the existing attachment and preview parts are left unchanged.
        if (_multimediaData.sourceUri() != null) { //delete existing attachment parts:

            // Removes every non-text part, including preview parts, before the single replacement
            // attachment is inserted.
            if (SqliteWrapper.delete(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(partUri), "cid!='<text_0>'", null) == 0) {
                Log.e(TAG, "falied remove attachment");
            }

            String filename;
            // The file name becomes both cl and the cid (wrapped in angle brackets). Types 3 and 5
            // store the src and the contact name, which loadMsgItem reads back from cl for those
            // same types. Every other type gets the fixed "original file".
            switch (_multimediaData.type()) {
                case 1:
                case 2:
                case 4:
                case 6:
                case 8:
                case 14:
                case 0:
                    filename = "original file";
                    break;
                case 3:
                    filename = _multimediaData.src();
                    break;
                case 5:
                    filename = _multimediaData.getContactName();
                    break;
                default:
                    filename = "original file";
            }

            ContentValues partValues = new ContentValues();
            partValues.put("cl", filename);
            partValues.put("cid", "<" + filename + ">");
            // A text/plain attachment is stored as text/html, and the change is made on
            // _multimediaData itself, so getContentType returns text/html from then on.
            if (_multimediaData.contentType().equals("text/plain"))
                _multimediaData.setContentType("text/html");
            partValues.put("ct", _multimediaData.contentType());
            if (!TextUtils.isEmpty(_multimediaData.getFileName()))
                partValues.put("name", _multimediaData.getFileName());
            partValues.put("ctt_s", _multimediaData.getSize());
            Uri part = SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(partUri), partValues);
            InputStream mInput = null;
            OutputStream mOutput = null;

            try {
                // When the source URI matches the saved_uri preference (ignoring case), the bytes
                // are read straight from the file at getmPath; otherwise they are read through the
                // content resolver.
                if (PrefManager.getStringPref(mContext, R.string.saved_uri).equalsIgnoreCase(_multimediaData.sourceUri().toString())) {
                    mInput = new FileInputStream(_multimediaData.getmPath());
                } else {
                    mInput = mContext.getContentResolver().openInputStream(getMultimediaUri(_multimediaData.sourceUri()));
                }
                // The output goes to the new part row's data, resolved by getMultimediaUri in the
                // same way as the input.
                mOutput = mContext.getContentResolver().openOutputStream(getMultimediaUri(part));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (SecurityException s) {
                s.printStackTrace();
            }
            // A type 1 attachment with a non-zero orientation is decoded, rotated and re-encoded
            // as JPEG; every other attachment is copied byte for byte.
            if (_multimediaData.type() == 1 && _multimediaData.orientationValue() != 0) {
                Log.d("rot", "updateDraft");
                rotateAndStorePart(mInput, mOutput);
            } else {  //normal add part
                try {
                    // Copies in chunks of up to 102,400 bytes until read returns -1.
                    byte[] buffer = new byte[1024 * 100];
                    int datalen = 0;
                    while ((datalen = mInput.read(buffer)) != -1) {
                        mOutput.write(buffer, 0, datalen);
                    }
                    mOutput.close();
                    mInput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * msgUri is used as the insert target directly, so it must already be a part table URI. The
     * inserted part's cid is <video_preview> and its ct is the number 8. Its bytes are a JPEG at
     * quality 50, made from the existing thumbnail or else generated from the attachment.
     */
    public void createPreviewPart(Uri msgUri) {
        Uri part = null;
        ContentValues partValues = new ContentValues();
        partValues.put("cl", "original file");
        partValues.put("cid", "<video_preview>");
        partValues.put("ct", 8);
        part = SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(msgUri), partValues);
        Bitmap _thumbnail = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Only a generated thumbnail is scaled; an existing one is compressed at its current size.
        if (_multimediaData.thumbnail() == null) {
            Uri video = getAttachmentUri();


            if (video != null) {
                _thumbnail = VideoAttachmentView.createVideoThumbnail(mContext, video);
            }
            // If no frame can be taken, or there is no attachment URI, the bundled missing-video
            // drawable is used, so scaling always has a bitmap to work on.
            if (_thumbnail == null)
                _thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_missing_thumbnail_video);
            // A portrait bitmap is fitted to 115 by 151 dp, and a landscape or square one to 151
            // by 115 dp. For example, 640 wide by 480 high is not taller, so it gets 151 dp wide
            // and 115 dp high; at density 2.0 that is 302 by 230 px, with the cast truncating any
            // fraction.
            int mPreferredHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _thumbnail.getHeight() > _thumbnail.getWidth() ? 151 : 115, mContext.getResources().getDisplayMetrics());
            int mPreferredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _thumbnail.getHeight() > _thumbnail.getWidth() ? 115 : 151, mContext.getResources().getDisplayMetrics());


            // Scaling ignores the source aspect ratio and uses no filtering.
            _thumbnail = Bitmap.createScaledBitmap(_thumbnail, mPreferredWidth, mPreferredHeight, false);
            _thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        } else {


            _multimediaData.thumbnail().compress(Bitmap.CompressFormat.JPEG, 50, baos);
        }
        byte[] bitmapdata = baos.toByteArray();
        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
        try {
            // The JPEG bytes are written to the new part through getMultimediaUri, using the same
            // chunked copy as the draft writers.
            OutputStream mOutput = mContext.getContentResolver().openOutputStream(getMultimediaUri(part));
            byte[] buffer = new byte[1024 * 100];
            int datalen = 0;
            while ((datalen = bs.read(buffer)) != -1) {
                mOutput.write(buffer, 0, datalen);
            }
            mOutput.close();
            bs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Observers are notified only after the part and its bytes have been written.
        CommonUtils.sendObserverEvent(mContext);
    }

    /**
     * Builds the image preview in the same way as createPreviewPart, but stores it under cid
     * <image_preview>. The image is fitted into a 200 by 200 dp box by
     * CommonUtils.convertAndCompressUriToBitmap. getAttachmentUri and the returned bitmap are
     * dereferenced without checks, so an attachment must be present.
     */
    public void createImagePreviewPart(Uri msgUri) {

        Uri part = null;
        ContentValues partValues = new ContentValues();
        partValues.put("cl", "original file");
        partValues.put("cid", "<image_preview>");
        partValues.put("ct", 8);
        part = SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(msgUri), partValues);
        Bitmap _thumbnail = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Uri picture = getAttachmentUri();
        float mPreferredHeight = CommonUtils.convertDpToPixel(200, mContext);
        float mPreferredWidth = CommonUtils.convertDpToPixel(200, mContext);
        _thumbnail = CommonUtils.convertAndCompressUriToBitmap(picture.toString(), mPreferredWidth, mPreferredHeight);
        _thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, baos);

        byte[] bitmapdata = baos.toByteArray();
        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

        try {
            OutputStream mOutput = mContext.getContentResolver().openOutputStream(getMultimediaUri(part));
            byte[] buffer = new byte[1024 * 100];
            int datalen = 0;
            while ((datalen = bs.read(buffer)) != -1) {
                mOutput.write(buffer, 0, datalen);
            }
            mOutput.close();
            bs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The bitmap is recycled once its JPEG bytes are held in baos; it is not used afterwards.
        _thumbnail.recycle();

        CommonUtils.sendObserverEvent(mContext);
    }

    /**
     * Reads until read returns -1 and leaves the stream open for the caller. For example, a
     * 2,500-byte stream takes reads of 1,024, 1,024 and 452 bytes.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Inserts a new message row under Telephony.Mms.Draft.CONTENT_URI, adds the text part and, for
     * most types, an attachment part with its copied bytes, then notifies observers. It returns
     * the new row's URI. A null conv is allowed: thread_id and ct_t are then left out and
     * tm_msg_type is 2.
     */
    public Uri createDraftMultimedia(Conversation conv, Integer msgType) {
        Log.e(TAG, "createDraftMultimedia");
        Uri uri = Telephony.Mms.Draft.CONTENT_URI;
        Uri sndMsgUri = null;
        ContentValues draftValues = new ContentValues();
        if (conv != null)
            draftValues.put("thread_id", CommonUtils.revertOffsetID(conv.ensureLocalThreadId()));
        draftValues.put("msg_box", 3);
        draftValues.put("m_type", MESSAGE_TYPE_DRAFT);
        draftValues.put("date", ServerTimeManager.get(mContext).getAsyncServerTime() / 1000);
        // m_size is always written, even when it is 0, whereas updateDraftMultiMediaMessage writes
        // it only when positive.
        draftValues.put("m_size", _multimediaData.getSize()); // add the message size field
        // Broadcast or group conversations without global groups get tm_msg_type 75; every other
        // case, including a null conv, gets 2.
        if (conv != null && (conv.getBroadcastId() != 0 || conv.getGroupId() != 0) && !conv.convHasGlobalGroups())
            draftValues.put("tm_msg_type", 75);
        else
            draftValues.put("tm_msg_type", 2);
        draftValues.put("tm_msg_type_of_sent_msg", msgType); //MSG TYPE
        if (conv != null) {
            String[] mRecipientNum = conv.getRecipients().getNumbers();
            if (mRecipientNum.length > 0) {
                if (conv.getGroupId() > 0)
                    draftValues.put("ct_t", "");
                else
                    draftValues.put("ct_t", mRecipientNum[0]);
            }
        }

        if (mSubject != null)
            draftValues.put("sub", mSubject);
        sndMsgUri = SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(uri), draftValues);

        // ContentUris.parseId reads the id from the inserted row's URI, so the insert must have
        // returned a URI.
        Uri partUri = Uri.parse("content://mms/" + ContentUris.parseId(sndMsgUri) + "/part");
        // Add the text part
        if (!StringUtils.isEmpty(mBody)) {
            ContentValues textValues = new ContentValues();
            textValues.put("cl", "text_0.txt");
            textValues.put("cid", "<text_0>");
            textValues.put("ct", "text/plain");
            textValues.put("text", mBody);
            SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(partUri), textValues);
        }

        // Types 14 and 0 get no attachment part. createNewDraftFromMsgItem uses these for a
        // text-only slide (14) and a slide with no media (0), so such drafts hold only the text
        // part.
        if (_multimediaData.type() != 14 && _multimediaData.type() != 0) {
            //update mms parts
            // Add a part to the mms
            ContentValues partValues = new ContentValues();
            partValues.put("cl", "original file");
            if (_multimediaData.contentType().equals("text/plain"))
                _multimediaData.setContentType("text/html");
            partValues.put("ct", _multimediaData.contentType());
            if (!TextUtils.isEmpty(_multimediaData.getFileName()))
                partValues.put("name", _multimediaData.getFileName());
            else {
                // With no file name, one is made as media_<current millis>.<extension>, e.g.
                // image/jpeg gives media_<millis>.jpg. An unknown MIME type gives a null
                // extension, which string concatenation writes as "null". The generated name is
                // also stored back on _multimediaData.
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(_multimediaData.contentType());
                String name = "media" + "_" + System.currentTimeMillis() + "." + extension;
                partValues.put("name", name);
                _multimediaData.setFileName(name);
            }
            // The cid here is a fixed literal, not the file-name-based cid that
            // updateDraftMultiMediaMessage writes.
            partValues.put("cid", "<" + "filename without text" + ">");
            partValues.put("ctt_s", _multimediaData.getSize());
            Uri part = SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(partUri), partValues);

            InputStream mInput = null;
            OutputStream mOutput = null;
            Uri multimedia = null;
            try {
                // Native provider URIs, which createNewDraftFromMsgItem flags for slideshow items,
                // are opened as they are; other source URIs go through getMultimediaUri.
                if (_multimediaData.sourceUri() != null && !_multimediaData.isNativeProvider())//not native uri
                    multimedia = getMultimediaUri(_multimediaData.sourceUri());
                else
                    multimedia = _multimediaData.sourceUri();


                // The content resolver is used unless there is no URI or the source matches the
                // saved_uri preference. A null multimedia short-circuits the condition, so
                // sourceUri().toString() is not reached in that case. The fallback reads from
                // getmPath or, if it is null, from the attachment part URI.
                if (multimedia != null && !PrefManager.getStringPref(mContext, R.string.saved_uri).equalsIgnoreCase(_multimediaData.sourceUri().toString())) {
                    mInput = mContext.getContentResolver().openInputStream(multimedia);
                } else {
                    if (_multimediaData.getmPath() == null) {
                        mInput = mContext.getContentResolver().openInputStream(UriChooser.getUri(CommonUtils.appendIPParameter(_multimediaData.getAttachmentPart())));
                    } else
                        mInput = new FileInputStream(_multimediaData.getmPath());
                }
                mOutput = mContext.getContentResolver().openOutputStream(getMultimediaUri(part));

                // Uses the same rotate-or-copy choice as updateDraftMultiMediaMessage.
                // rotateAndStorePart closes the output itself, and the null-checked close below
                // runs again afterwards.
                if (_multimediaData.type() == 1 && _multimediaData.orientationValue() != 0) {
                    Log.d("rot", "createDraft");
                    rotateAndStorePart(mInput, mOutput);
                } else {  //normal add part
                    try {
                        byte[] buffer = new byte[1024 * 100];
                        int datalen = 0;
                        while ((datalen = mInput.read(buffer)) != -1) {
                            mOutput.write(buffer, 0, datalen);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (mOutput != null)
                    mOutput.close();
                if (mInput != null)
                    mInput.close();

            } catch (FileNotFoundException e) {
            } catch (SecurityException s) {
                s.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The draft URI is returned even if copying the attachment failed.
        CommonUtils.sendObserverEvent(mContext);
        return sndMsgUri;
    }


    /**
     * Overwrites the data behind uri with the given bytes in chunks of up to 102,400 bytes. A
     * FileNotFoundException from opening the URI is swallowed.
     */
    public void updateUriData(byte[] data, Uri uri) {
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(data);
            OutputStream mOutput = mContext.getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[1024 * 100];
                int datalen = 0;
                while ((datalen = bs.read(buffer)) != -1) {
                    mOutput.write(buffer, 0, datalen);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mOutput != null)
                mOutput.close();
            bs.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Decodes at inSampleSize 2, which halves each side, e.g. 4000 by 3000 becomes 2000 by 1500.
     * It then rotates by orientationValue and writes a JPEG at quality 85. The output is flushed
     * and closed here, but the input is left for the caller. The method is synchronized on this
     * instance.
     */
    private synchronized void rotateAndStorePart(InputStream mInput, OutputStream mOutput) {

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            options.inJustDecodeBounds = false;
            Bitmap image = BitmapFactory.decodeStream(mInput, null, options);
            image = CommonUtils.rotateBitmap(image, _multimediaData.orientationValue());
            image.compress(Bitmap.CompressFormat.JPEG, 85, mOutput);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }


        try {
            mOutput.flush();
            mOutput.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }


    }

    /**
     * Resets the attachment, points it at the message uri, and reads the subject, date and m_size
     * from the message row. It then walks the parts: previews are skipped, <text_0> becomes the
     * body, and the first other part is loaded as the attachment. Once _multimediaData reports
     * initialised, later parts are only logged. Both cursors are dereferenced without null checks.
     */
    private void loadFromUri(Uri uri) {
        Log.e(TAG, "loadFromUri");
        _multimediaData = new MultimediaData(this.mContext);
        _multimediaData.setUri(uri);
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(uri),
                new String[]{"_id", "sub", "date", "m_size"}, null, null, null);
        if (c.moveToNext()) {
            //get subject, if exists
            String subject = c.getString(c.getColumnIndex("sub"));
            // An empty stored subject keeps whatever mSubject already held.
            if (!StringUtils.isEmpty(subject))
                mSubject = subject;
            //get mms _id
            long id = c.getLong(c.getColumnIndex("_id"));
            // The date is taken as stored, in the seconds used by the draft writers.
            mDate = c.getLong(c.getColumnIndex("date"));
            _multimediaData.setSize(c.getInt(c.getColumnIndex("m_size")));
            //get parts
            Uri partUri = Uri.parse("content://mms/" + id + "/part");
            Cursor cPart = SqliteWrapper.query(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(partUri),
                    new String[]{"_data", "ct", "_id", "text", "cid"}, null, null, null);
            while (cPart.moveToNext()) {
                String cid = cPart.getString(cPart.getColumnIndex("cid"));
                if ((cid.equals("<video_preview>")) || (cid.equals("<image_preview>")))
                    continue;//skip preview parts
                if (cid.equals("<text_0>"))
                    mBody = cPart.getString(cPart.getColumnIndex("text"));
                else if (_multimediaData.isInit())
                    Log.e(TAG, "another part " + cPart.getString(cPart.getColumnIndex("_data")));
                else {
                    String str = cPart.getString(cPart.getColumnIndex("_data"));
                    Log.e(TAG, "another part " + str);
                    id = cPart.getLong(cPart.getColumnIndex("_id"));
                    partUri = Uri.parse("content://mms/part/" + id);
                    String contentType = cPart.getString(cPart.getColumnIndex("ct"));
                    _multimediaData.setContentType(contentType);
                    // The attachment type is derived from the part's content type by
                    // WorkingMessage.getAttachmentType.
                    handleUpdateMedia(WorkingMessage.getAttachmentType(contentType), partUri);
                }
            }
            cPart.close();
        }
        c.close();
    }

    /**
     * When a message URI is known, this returns the attachment part mapped through
     * getMultimediaUri. Because the loop keeps overwriting, the last matching row wins, and if
     * _multimediaData is not initialised the result is null even when parts exist. With no message
     * URI it returns the source URI.
     */
    public Uri getAttachmentUri() {
        Uri mediaUri = null;
        if (_multimediaData.uri() != null) {
            Uri uriPart = Uri.parse("content://mms/" + ContentUris.parseId(_multimediaData.uri()) + "/part");
            Cursor cPart = SqliteWrapper.query(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(uriPart),
                    new String[]{"_id"}, "cid!='<text_0>' AND cid!='<video_preview>' AND cid!='<image_preview>'", null, null);
            while (cPart.moveToNext()) {
                if (_multimediaData.isInit()) {
                    mediaUri = Uri.parse("content://mms/part/" + cPart.getLong(cPart.getColumnIndex("_id")));
                    mediaUri = getMultimediaUri(mediaUri);
                }
            }
            cPart.close();
        } else
            mediaUri = _multimediaData.sourceUri();
        return mediaUri;
    }

    public Uri move(Uri from, Uri to, ContentValues values) throws MmsException {
        return move(mContext, from, to, values);
    }

    public static Uri move(Context context, Uri from, Uri to, ContentValues values) throws MmsException {

        long msgId = ContentUris.parseId(from);

        // An id of -1 means from carries no numeric id, so the move is refused before anything is
        // written.
        if (msgId == -1L) {
            throw new MmsException("Error! ID of the message: -1.");
        }

        Integer msgBox = PduPersister.getMessageBox(to);

        // A destination that PduPersister cannot map to a box is rejected before any update is
        // made.
        if (msgBox == null) {
            throw new MmsException("Bad destination, must be one of "
                    + "content://mms/inbox, content://mms/sent, "
                    + "content://mms/drafts, content://mms/outbox, "
                    + "content://mms/temp.");
        }


        values.put("msg_box", msgBox);

        SqliteWrapper.update(context, context.getContentResolver(), CommonUtils.appendIPParameter(from), values, null,
                null);

        return ContentUris.withAppendedId(to, msgId);
    }

    /**
     * Reads the same rows as loadFromUri but does not set the message URI or call
     * handleUpdateMedia. Instead it copies the content type, name and size from a non-text part
     * and returns that part's URI, or null when there is none. The loop does not break, so the
     * returned part depends on whether _multimediaData becomes initialised through these setters.
     */
    public Uri loadUri(Uri uri) {
        Uri retUri = null;
        _multimediaData = new MultimediaData(this.mContext);
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(uri),
                new String[]{"_id", "sub"}, null, null, null);
        if (c.moveToNext()) {
            //get subject, if exists
            String subject = c.getString(c.getColumnIndex("sub"));
            if (!StringUtils.isEmpty(subject))
                mSubject = subject;
            //get mms _id
            long id = c.getLong(c.getColumnIndex("_id"));
            //get parts
            Uri partUri = Uri.parse("content://mms/" + id + "/part");
            Cursor cPart = SqliteWrapper.query(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(partUri),
                    new String[]{"_data", "ct", "_id", "text", "cid",
                            "name", "ctt_s"}, null, null, null);
            while (cPart.moveToNext()) {
                String cid = cPart.getString(cPart.getColumnIndex("cid"));
                if ((cid.equals("<video_preview>")) || (cid.equals("<image_preview>")))
                    continue;//skip preview parts
                if (cid.equals("<text_0>"))
                    mBody = cPart.getString(cPart.getColumnIndex("text"));
                else if (_multimediaData.isInit())
                    Log.e(TAG, "another part " + cPart.getString(cPart.getColumnIndex("_data")));
                else {
                    String str = cPart.getString(cPart.getColumnIndex("_data"));
                    Log.e(TAG, "another part " + str);

                    id = cPart.getLong(cPart.getColumnIndex("_id"));

                    String contentType = cPart.getString(cPart.getColumnIndex("ct"));
                    _multimediaData.setContentType(contentType);
                    String partName = cPart.getString(cPart.getColumnIndex("name"));
                    _multimediaData.setFileName(partName);
                    int size = cPart.getInt(cPart.getColumnIndex("ctt_s"));
                    _multimediaData.setSize(size);
                    retUri = Uri.parse("content://mms/part/" + id);
                }
            }
            cPart.close();
        }
        c.close();
        return retUri;
    }

    /**
     * Returns the _id of the first row at uri, or 0 when the query finds no row.
     */
    public long getMsgId(Uri uri) {
        long id = 0;
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(uri),
                new String[]{"_id", "sub"}, null, null, null);
        if (c.moveToNext()) {
            id = c.getLong(c.getColumnIndex("_id"));
        }
        c.close();
        return id;
    }

    /**
     * Locates the attachment part of the message at uri, deletes the file at its _data path, then
     * repoints _data to name and sets ctt_s and the message's m_size to size. The m_size update
     * runs even when the message row is not found.
     */
    public void updateMultimediaUri(Uri uri, String name, int size) {
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(uri),
                new String[]{"_id", "sub"}, null, null, null);
        if (c.moveToNext()) {
            //get mms _id
            long id = c.getLong(c.getColumnIndex("_id"));
            //get parts

            Uri partUri = Uri.parse("content://mms/" + id + "/part");
            Cursor cPart = SqliteWrapper.query(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(partUri),
                    new String[]{"_data", "ct", "_id", "text", "cid",
                            "name", "ctt_s"}, null, null, null);
            long partId = 0;
            while (cPart.moveToNext()) {
                String cid = cPart.getString(cPart.getColumnIndex("cid"));
                if ((cid.equals("<video_preview>")) || (cid.equals("<image_preview>")))
                    continue;//skip preview parts
                if (cid.equals("<text_0>"))
                    continue;
                // If _multimediaData is already initialised every part is skipped, partId stays 0,
                // and the part update below targets _id 0.
                if (_multimediaData.isInit())
                    continue;
                else {
                    String str = cPart.getString(cPart.getColumnIndex("_data"));
                    File fName = new File(str);
                    if (fName.exists()) {
                        boolean isDeleted = fName.delete();
                        Log.d(TAG, fName.getAbsolutePath() + " was remove = " + isDeleted);
                    }


                    Log.e(TAG, "another part " + str);

                    partId = cPart.getLong(cPart.getColumnIndex("_id"));
                    // Stops at the first attachment part, so only that part's file is deleted and
                    // updated.
                    break;
                }
            }
            cPart.close();
            ContentValues partValues = new ContentValues();
            partValues.put("_data", name);
            partValues.put("ctt_s", size);
            // The where clause is built by concatenation, e.g. partId 17 gives "_id= 17".
            int rows = SqliteWrapper.update(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(partUri), partValues, "_id" + "= " + partId, null);
            Log.d(TAG, "update partid:" + partId + " rows:" + rows);
        }
        c.close();
        ContentValues values = new ContentValues();
        values.put("m_size", size); // add the message size field
        int numeric = SqliteWrapper.update(mContext, mContext.getContentResolver(), CommonUtils.appendIPParameter(uri), values, null, null);
        Log.d(TAG, "update size to " + numeric + " (" + size + ")");
    }

    /**
     * MMS URIs, as judged by ImageModel.isMmsUri, are resolved by UriChooser and get the IP
     * parameter appended; any other URI is returned unchanged.
     */
    public static Uri getMultimediaUri(Uri srcUri) {
        if (ImageModel.isMmsUri(srcUri))
            return CommonUtils.appendIPParameter(UriChooser.getUri(srcUri));
        else
            return srcUri;
    }

    /**
     * True only for types 7 and 9 through 13; type 8 is not included.
     */
    private boolean isDocumentFile(int multimediaType) {
        return ((multimediaType == 7) || (multimediaType == 9) || (multimediaType == 10) || (multimediaType == 11) ||
                (multimediaType == 12) || (multimediaType == 13));
    }

    /**
     * Fills item from the part rows of a message. Preview parts set previewUri, <text_0> sets
     * body, and each other part overwrites all the attachment fields, so the last such row is the
     * one kept.
     */
    public static void loadMsgItem(Context context, Uri data, IPMsgItem item, long Id) {
        long mmsId = 0;
        Uri uri = null;
        if (Id > 0)
            mmsId = Id;
        else
            mmsId = ContentUris.parseId(data);
        uri = Uri.parse("content://mms/" + mmsId + "/part");

        Cursor cPart = SqliteWrapper.query(context, context.getContentResolver(), CommonUtils.appendIPParameter(uri),
                new String[]{"ct", "_id", "text", "cid",
                        "cl", "ctt_s", "name"}, null, null, null);
        while (cPart.moveToNext()) {
            String cid = cPart.getString(cPart.getColumnIndex("cid"));
            if ((cid.equals("<video_preview>")) || (cid.equals("<image_preview>"))) {
                item.previewUri = Uri.parse("content://mms/part/" + cPart.getLong(cPart.getColumnIndex("_id")));
                continue;//preview part
            }
            if (cid.equals("<text_0>"))
                item.body = cPart.getString(cPart.getColumnIndex("text"));
            else {
                long partId = cPart.getLong(cPart.getColumnIndex("_id"));
                item.contentType = cPart.getString(cPart.getColumnIndex("ct"));
                item.attachmentUri = Uri.parse("content://mms/part/" + partId);
                item.attachmentType = WorkingMessage.getAttachmentType(item.contentType);
                // The size is kept as the string form of ctt_s.
                item.size = cPart.getString(cPart.getColumnIndex("ctt_s"));
                item.fileName = cPart.getString(cPart.getColumnIndex("name"));
                // For types 3 and 5, cl carries the src and the contact name that
                // updateDraftMultiMediaMessage writes there.
                switch (item.attachmentType) {
                    case 3:
                        item.src = cPart.getString(cPart.getColumnIndex("cl"));
                        break;
                    case 5:
                        item.contactName = cPart.getString(cPart.getColumnIndex("cl"));
                        break;
                    default:
                        break;
                }
            }
        }
        cPart.close();
    }

    /**
     * Builds and stores a new draft from an existing message. For IP messages it wraps the old
     * body in a forward marker and reuses the stored attachment. For other messages it takes the
     * body and the first slide's media. Either way the draft is stored through
     * createDraftMultimedia with message type 0.
     */
    public static Uri createNewDraftFromMsgItem(Context context, MessageItem item, String mgsId, String customFrom) {
        IPMultimedia multimedia = new IPMultimedia(context);
        Conversation conv = null;
        if (item.isIPMessage()) {
            //read data
            IPMsgItem msgItem = CommonUtils.getInstance(context).getIPMsgItem(item.mMsgId);
            String subject;
            if (TextUtils.isEmpty(msgItem.body))
                subject = "";
            else
                subject = msgItem.body;
            // An empty body still produces the marker, e.g. "hi" gives "FW:{ORIGINAL- hi} " and an
            // empty body gives "FW:{ORIGINAL- } ".
            String newSubject = "FW:{ORIGINAL- " + subject + "} ";
            multimedia.setBody(newSubject);
            //set date
            multimedia.setDate(System.currentTimeMillis() / 1000);
            //update attach
            multimedia.updateMedia(msgItem.attachmentType, msgItem.attachmentUri);
            multimedia.setFileName(msgItem.fileName);
            multimedia.setFw(true);
        } else {
            SlideshowModel mSlideshow = item.getmSlideshow();
            multimedia.setBody(item.getmBody());
            //set date
            multimedia.setDate(System.currentTimeMillis() / 1000);
            //update attach
            SlideModel slide = mSlideshow.get(0);
            MediaModel mememdia;
            int type = 0;
            if (slide.hasImage()) {
                mememdia = slide.getImage();
                type = 1;
            } else if (slide.hasVideo()) {
                mememdia = slide.getVideo();
                type = 2;
            } else if (slide.hasAudio()) {
                mememdia = slide.getAudio();
                type = 3;
            } else if (slide.hasVcard()) {
                mememdia = slide.getVcard();
                type = 5;
            } else if (slide.hasText()) {
                mememdia = slide.getText();
                type = 14;
            } else
                mememdia = null;
            // The flag is set even when no media was found. It makes createDraftMultimedia open
            // the source URI directly instead of mapping it through getMultimediaUri.
            multimedia._multimediaData.setIsNativeProvider(true);
            if (mememdia != null)
                multimedia.updateMedia(type, mememdia.getUri());
        }
        long thread = item.getThreadId();
        // With no positive thread id, conv stays null and createDraftMultimedia writes no
        // thread_id or recipient.
        if (thread > 0)
            conv = Conversation.get(context, thread, true);

        return multimedia.createDraftMultimedia(conv, 0);
    }


    /**
     * Builds a new instance and fills it from the message at uri through loadFromUri.
     */
    public static IPMultimedia createFromMessageUri(Context context, Uri uri) {
        Log.e(TAG, "createFromMessageUri");
        IPMultimedia multimedia = new IPMultimedia(context);
        multimedia.loadFromUri(uri);
        return multimedia;
    }

    /**
     * Returns the same value as getFileName.
     */
    public String getMultimediaFileName() {
        return _multimediaData.getFileName();
    }


    public boolean isFw() {
        return mIsFw;
    }

    public void setFw(boolean isFw) {
        mIsFw = isFw;
    }
}
