/*
 * Builds the in-memory form of one chat message, either from a thread cursor row or from a bare
 * id, and answers the questions list and detail code ask about it. The cursor constructor picks
 * SMS or MMS columns by type. IP messages take their body and attachment type from an IPMsgItem,
 * while native MMS load a slideshow that readSlideshow flattens into a body and attachment type.
 * The conversation and display name are looked up lazily and cached, and forward texts and thread
 * labels are parsed from the body with fixed markers.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ColumnsMap;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.model.SlideModel;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One message of a thread as the lists show it, read from a row of
 * UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION. mType is "sms" or "mms"; SMS dates are
 * milliseconds and MMS dates seconds (getCorrectedTimestamp is always milliseconds). IP messages
 * (tm_msg_type set) keep their attachment in an IPMsgItem; native MMS in mSlideshow.
 */
public class MessageItem {

    private static final String TAG = "MessageItem";

    /** tm_msg_type of IP messages, of group/broadcast IP drafts and of the thread's info labels. */
    public static final int TM_MSG_TYPE_IP = 2;
    /**
     * Label rows also count as IP messages, since isIPMessage only checks for a nonzero type.
     */
    public static final int TM_MSG_TYPE_LABEL = 73;

    /** A forwarded message: "FW:{ORIGINAL- original} added text". */
    private static final String FW_START = "FW:{";
    private static final String FW_ORIGINAL = "ORIGINAL- ";
    /**
     * Captures everything between the angle brackets, which may be empty; e.g. "@@<123>@@"
     * captures "123".
     */
    private static final Pattern CONTACT_MARKER = Pattern.compile("@@<([^>]*)>@@");

    /** IP MMS st values: waiting for download, downloading, download failed. */
    private static final int ST_NOT_DOWNLOADED = 10;
    private static final int ST_DOWNLOADING = 11;
    private static final int ST_DOWNLOAD_FAILED = 14;

    /**
     * Used for string resources, date formatting and the conversation lookup.
     */
    private final Context mContext;

    /**
     * "sms" or "mms"; isSms also treats "split" as SMS.
     */
    public String mType;
    /**
     * Ids from the cursor and from the constructors are cast from long to int.
     */
    public int mMsgId;
    /**
     * Compared against the Telephony.Sms MESSAGE_TYPE values; for SMS it holds the type column,
     * for MMS the message box column.
     */
    public int mBoxId;
    /**
     * Raw date: milliseconds for SMS, seconds for MMS. Use getCorrectedTimestamp wherever
     * milliseconds are needed.
     */
    public long mDate;
    public String mAddress;
    public String mBody;
    public String mSubject;
    public boolean mRead;
    public boolean mLocked;
    /** SMS status, or for MMS the st column (download state of IP MMS). */
    public int mMessageStatus;
    public int mErrorType;
    public int mServerMsgId;
    public int mAttachmentType;
    public Uri mMessageUri;
    /**
     * Stays null for SMS and for IP messages.
     */
    public SlideshowModel mSlideshow;

    /**
     * 0 when unknown, which keeps getConversation returning null.
     */
    private long mThreadId;
    private int mTmMsgType;
    private int mTmMsgTypeOfSentMsg;
    private int mTmReadStatus;
    private int mReplyMsgId;
    private String mHighlight;
    /**
     * Display name cache for getmContact; the id-only constructor may set it up front.
     */
    private String mContact;
    private boolean mWebRtcLabel;
    private boolean mIsTTLed;
    private boolean mReplyClicked;
    private int mReminderCount;
    /**
     * Cached by getConversation and cleared by setThreadId.
     */
    private Conversation mConversation;

    public MessageItem(Context context, String type, Cursor cursor, ColumnsMap columns, String highlight)
            throws MmsException {
        mContext = context;
        mType = type;
        mHighlight = highlight;
        // Missing columns (negative index) and NULL cells read as 0 through getLong.
        mMsgId = (int) getLong(cursor, columns.mColumnMsgId);
        mThreadId = getLong(cursor, columns.mColumnThreadId);
        mDate = getLong(cursor, columns.mColumnSmsDate);
        mRead = getLong(cursor, columns.mColumnSmsRead) != 0;
        mLocked = getLong(cursor, columns.mColumnSmsLocked) != 0;
        mServerMsgId = (int) getLong(cursor, columns.mColumnServerMsgId);
        // Must be read before the type branch below, because isIPMessage depends on it.
        mTmMsgType = (int) getLong(cursor, columns.mColumnTmMsgType);
        mTmMsgTypeOfSentMsg = (int) getLong(cursor, columns.mColumnTmMsgTypeOfSentMsg);
        mTmReadStatus = (int) getLong(cursor, columns.mColumnTmIpMsgStatus);
        mReplyMsgId = (int) getLong(cursor, columns.mColumnReplyToServerMsgId);
        mWebRtcLabel = CommonUtils.isMsgTypeWebRtcCall(cursor);

        if ("mms".equals(type)) {
            mBoxId = (int) getLong(cursor, columns.mColumnMmsMessageBox);
            mMessageStatus = (int) getLong(cursor, columns.mColumnMmsStatus);
            mErrorType = (int) getLong(cursor, columns.mColumnMmsErrorType);
            mSubject = getString(cursor, columns.mColumnMmsSubject);
            mAddress = getString(cursor, columns.mColumnMmsFrom);
            mMessageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mMsgId);
            if (isIPMessage()) {
                IPMsgItem ipMsgItem = CommonUtils.getInstance(context).getIPMsgItem(mMsgId);
                // Without a stored IPMsgItem the body stays null and the attachment type stays 0.
                if (ipMsgItem != null) {
                    mBody = ipMsgItem.body;
                    mAttachmentType = ipMsgItem.attachmentType;
                }
            } else {
                // A native MMS loads its slideshow from the message URI; readSlideshow then
                // derives the body and attachment type.
                mSlideshow = SlideshowModel.createFromMessageUri(context, mMessageUri);
                readSlideshow();
            }
        } else {
            mBoxId = (int) getLong(cursor, columns.mColumnSmsType);
            mMessageStatus = (int) getLong(cursor, columns.mColumnSmsStatus);
            mErrorType = (int) getLong(cursor, columns.mColumnSmsErrorCode);
            mAddress = getString(cursor, columns.mColumnSmsAddress);
            mBody = getString(cursor, columns.mColumnSmsBody);
            mSubject = getString(cursor, columns.mColumnMmsSubject);
            mMessageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, mMsgId);
        }
        // Own messages without an address get the user's number; received ones keep their empty or
        // null address.
        if (TextUtils.isEmpty(mAddress) && isSentFromMe()) {
            mAddress = CommonUtils.getMyNum();
        }
    }

    /**
     * A message known only by id, e.g. an MMS about to be forwarded automatically.
     */
    public MessageItem(Context context, String type, long msgId, int boxId, String contact, String body,
                       int attachmentType) {
        // Date, thread id and tm message type stay 0, so getConversation returns null and the
        // group and broadcast checks are false.
        mContext = context;
        // A null type means MMS.
        mType = type != null ? type : "mms";
        mMsgId = (int) msgId;
        mBoxId = boxId;
        mContact = contact;
        mBody = body;
        mAttachmentType = attachmentType;
        // Only "sms" gets an SMS URI; any other type, "split" included, gets an MMS URI.
        mMessageUri = ContentUris.withAppendedId("sms".equals(mType) ? Telephony.Sms.CONTENT_URI
                : Telephony.Mms.CONTENT_URI, msgId);
    }

    /**
     * Field-by-field copy; the slideshow, URI and cached conversation objects are shared with the
     * source, not duplicated.
     */
    public MessageItem(MessageItem other) {
        mContext = other.mContext;
        mType = other.mType;
        mMsgId = other.mMsgId;
        mBoxId = other.mBoxId;
        mDate = other.mDate;
        mAddress = other.mAddress;
        mBody = other.mBody;
        mSubject = other.mSubject;
        mRead = other.mRead;
        mLocked = other.mLocked;
        mMessageStatus = other.mMessageStatus;
        mErrorType = other.mErrorType;
        mServerMsgId = other.mServerMsgId;
        mAttachmentType = other.mAttachmentType;
        mMessageUri = other.mMessageUri;
        mSlideshow = other.mSlideshow;
        mThreadId = other.mThreadId;
        mTmMsgType = other.mTmMsgType;
        mTmMsgTypeOfSentMsg = other.mTmMsgTypeOfSentMsg;
        mTmReadStatus = other.mTmReadStatus;
        mReplyMsgId = other.mReplyMsgId;
        mHighlight = other.mHighlight;
        mContact = other.mContact;
        mWebRtcLabel = other.mWebRtcLabel;
        mIsTTLed = other.mIsTTLed;
        mReplyClicked = other.mReplyClicked;
        mReminderCount = other.mReminderCount;
        mConversation = other.mConversation;
    }

    private static long getLong(Cursor cursor, int column) {
        return column < 0 || cursor.isNull(column) ? 0 : cursor.getLong(column);
    }

    private static String getString(Cursor cursor, int column) {
        return column < 0 ? null : cursor.getString(column);
    }

    /**
     * Body and attachment type (1 image, 2 video, 3 audio, 5 contact card, 0 text only) of a
     * native MMS, from its first slide that has them.
     */
    private void readSlideshow() {
        if (mSlideshow == null) {
            return;
        }
        // The text of every slide that has some is joined with newlines; e.g. slides "Hi", none
        // and "there" give "Hi", a newline, then "there".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < mSlideshow.size(); i++) {
            SlideModel slide = mSlideshow.get(i);
            if (slide.hasText() && slide.getText().getText() != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(slide.getText().getText());
            }
            // Only set while still 0, so the first slide with media decides; within one slide,
            // image beats video, audio and vCard. Example: slide 1 has audio and slide 2 an image,
            // giving 3.
            if (mAttachmentType == 0) {
                if (slide.hasImage()) {
                    mAttachmentType = 1;
                } else if (slide.hasVideo()) {
                    mAttachmentType = 2;
                } else if (slide.hasAudio()) {
                    mAttachmentType = 3;
                } else if (slide.hasVcard()) {
                    mAttachmentType = 5;
                }
            }
        }
        // Replaces any body with an empty string when no slide has text.
        mBody = text.toString();
    }

    private Conversation getConversation() {
        // Threads with id 0 or below are never looked up. A null result from Conversation.get is
        // not cached and is retried on the next call.
        if (mConversation == null && mThreadId > 0) {
            mConversation = Conversation.get(mContext, mThreadId, true);
        }
        return mConversation;
    }

    public boolean isMms() {
        return "mms".equals(mType);
    }

    public boolean isSms() {
        return "sms".equals(mType) || "split".equals(mType);
    }

    public boolean isIPMessage() {
        return mTmMsgType != 0;
    }

    public boolean isBroadcastLabel() {
        return mTmMsgType == TM_MSG_TYPE_LABEL;
    }

    public boolean isWebRtcLabel() {
        return mWebRtcLabel;
    }

    /**
     * Inbox messages are received; sent, outbox, failed and queued ones are the user's own.
     */
    public boolean isSentFromMe() {
        // Anything not in the inbox counts as the user's own, including a box of 0 from a missing
        // column.
        return mBoxId != Telephony.Sms.MESSAGE_TYPE_INBOX;
    }

    /** Still on its way: outbox, failed or queued. */
    public boolean isOutgoingMessage() {
        return mBoxId == Telephony.Sms.MESSAGE_TYPE_OUTBOX || mBoxId == Telephony.Sms.MESSAGE_TYPE_FAILED
                || mBoxId == Telephony.Sms.MESSAGE_TYPE_QUEUED;
    }

    public boolean isMessageSent() {
        return mBoxId == Telephony.Sms.MESSAGE_TYPE_SENT;
    }

    /**
     * False while an incoming IP attachment still has to be (or is being) downloaded.
     */
    public boolean isDownloaded() {
        // SMS and native MMS are always treated as downloaded; only IP MMS carry a download state
        // in mMessageStatus.
        if (!isMms() || !isIPMessage()) {
            return true;
        }
        return mMessageStatus != ST_NOT_DOWNLOADED && mMessageStatus != ST_DOWNLOADING
                && mMessageStatus != ST_DOWNLOAD_FAILED;
    }

    public boolean isGroupMessage() {
        Conversation conv = getConversation();
        // Needs a thread id; without one the message is never a group message.
        return conv != null && conv.getGroupId() > 0;
    }

    public boolean isBroadcastMessage() {
        Conversation conv = getConversation();
        // Broadcast threads are split by message kind: SMS here, MMS in isBroadcastMultimedia.
        return isSms() && conv != null && conv.isBroadcast();
    }

    public boolean isBroadcastMultimedia() {
        Conversation conv = getConversation();
        return isMms() && conv != null && conv.isBroadcast();
    }

    public boolean isForward() {
        return isFWformat(mBody);
    }

    public static boolean isFWformat(String text) {
        // The prefix holds no '}', so the index test only requires a '}' somewhere after "FW:{";
        // e.g. "FW:{x} hi" passes and "FW:{x" fails.
        return text != null && text.startsWith(FW_START) && text.indexOf('}') > FW_START.length() - 1;
    }

    /**
     * The forwarded (original) text of a forward.
     */
    public String getFWtext() {
        if (!isFWformat(mBody)) {
            return mBody;
        }
        // Cuts at the last '}', so braces inside the forwarded text survive; e.g. "FW:{ORIGINAL-
        // a{b} c} note" gives "a{b} c".
        String inner = mBody.substring(FW_START.length(), mBody.lastIndexOf('}'));
        return inner.startsWith(FW_ORIGINAL) ? inner.substring(FW_ORIGINAL.length()) : inner;
    }

    /**
     * The text the forwarder added after the forwarded part.
     */
    public String getFWbodyText() {
        if (!isFWformat(mBody)) {
            return mBody;
        }
        // The same example gives "note": everything after the last '}', trimmed.
        return mBody.substring(mBody.lastIndexOf('}') + 1).trim();
    }

    /**
     * Replaces the "@@<number>@@" markers of a thread label with the contacts' names.
     */
    public static String replaceContactName(String label) {
        if (label == null) {
            return null;
        }
        Matcher matcher = CONTACT_MARKER.matcher(label);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String number = matcher.group(1);
            // An empty marker becomes an empty string; any other marker is replaced by the name
            // Contact.get gives for the number.
            String name = TextUtils.isEmpty(number) ? "" : Contact.get(number, true).getName();
            // quoteReplacement keeps dollar signs and backslashes in a name from being read as
            // group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(name));
        }
        matcher.appendTail(sb);
        // Example: "@@<123>@@ joined" becomes that contact's name followed by " joined"; text
        // outside the markers is kept as is.
        return sb.toString();
    }

    public boolean isMsgSearch(String search) {
        if (TextUtils.isEmpty(mBody) || TextUtils.isEmpty(search)) {
            return false;
        }
        // Case-insensitive substring match using the default locale; an empty body or empty search
        // never matches.
        return mBody.toLowerCase().contains(search.toLowerCase());
    }

    public boolean isReplyClicked() {
        return mReplyClicked;
    }

    /** Marks the message a reply header was tapped for, so its bubble is highlighted. */
    public void setReplyClicked(boolean clicked) {
        mReplyClicked = clicked;
    }

    public void setIsTTLed(boolean isTTLed) {
        mIsTTLed = isTTLed;
    }

    public boolean isTTLed() {
        return mIsTTLed;
    }

    public long getMessageId() {
        return mMsgId;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public void setThreadId(int threadId) {
        // Clearing the cache makes the next conversation lookup use the new thread.
        mThreadId = threadId;
        mConversation = null;
    }

    public void setTmMsgType(int tmMsgType) {
        mTmMsgType = tmMsgType;
    }

    public int getBoxId() {
        return mBoxId;
    }

    public long getTimeStamp() {
        return mDate;
    }

    public long getCorrectedTimestamp() {
        return AndroidFlavorUtils.getStandardTimeStamp(mDate, isSms());
    }

    public int getTmReadStatus() {
        return mTmReadStatus;
    }

    public int getReplyMsgId() {
        return mReplyMsgId;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getmAddress() {
        return mAddress;
    }

    public String getmBody() {
        return mBody;
    }

    public String getMsgBody() {
        return mBody;
    }

    public void setMsgBody(String body) {
        mBody = body;
    }

    public String getmSubject() {
        return mSubject;
    }

    public int getmAttachmentType() {
        return mAttachmentType;
    }

    public Uri getmMessageUri() {
        return mMessageUri;
    }

    public SlideshowModel getmSlideshow() {
        return mSlideshow;
    }

    public Context getmContext() {
        return mContext;
    }

    /**
     * Display name of the sender: "you" for the user's own messages, else the contact's name.
     */
    public String getmContact() {
        // Computed once and cached; a later change of mAddress or of the box does not refresh it.
        if (mContact == null) {
            if (isSentFromMe()) {
                mContact = mContext.getString(R.string.you);
            } else if (!TextUtils.isEmpty(mAddress)) {
                mContact = Contact.get(mAddress, true).getName();
            } else {
                mContact = mContext.getString(R.string.unknown_sender);
            }
        }
        return mContact;
    }

    /**
     * Text for the message details dialog: sender, date and size of the text.
     */
    public String getMessageDetails() {
        StringBuilder sb = new StringBuilder();
        String label = mContext.getString(isSentFromMe() ? R.string.to : R.string.ui_main_details_from);
        // For own messages the recipients are the conversation's display names. Without a
        // conversation it falls back to getmContact, which for own messages gives the R.string.you
        // text unless a contact name was preset.
        String who = isSentFromMe() && getConversation() != null ? getConversation().getDisplayNames() : getmContact();
        sb.append(label).append(": ").append(who).append('\n');
        // Uses the millisecond timestamp, so MMS dates format the same way as SMS dates.
        sb.append(DateUtils.formatDateTime(mContext, getCorrectedTimestamp(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
        if (!TextUtils.isEmpty(mSubject)) {
            sb.append('\n').append(mContext.getString(R.string.subject_)).append(' ').append(mSubject);
        }
        return sb.toString();
    }

    public void incrementReminderCount() {
        // The count travels with toBundle to the reminder alarm.
        mReminderCount++;
    }

    /**
     * The message as intent extras for the unread-reminder alarm.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("msg_type", mType);
        bundle.putLong("msg_id", mMsgId);
        bundle.putLong("thread_id", mThreadId);
        bundle.putString("address", mAddress);
        bundle.putString("body", mBody);
        // Stored in milliseconds, unlike the raw mDate of an MMS.
        bundle.putLong("date", getCorrectedTimestamp());
        bundle.putInt("reminder_count", mReminderCount);
        return bundle;
    }

    @Override
    public String toString() {
        return "MessageItem{" + mType + " id=" + mMsgId + " thread=" + mThreadId + " box=" + mBoxId
                + " server=" + mServerMsgId + "}";
    }
}
