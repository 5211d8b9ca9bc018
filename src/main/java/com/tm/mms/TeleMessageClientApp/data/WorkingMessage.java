/*
 * Holds the message a user is composing (text, display text, subject, attachment type, recipients
 * and conversation) and decides whether it goes out as an email-address SMS, as MMS, as native
 * SMS, or as an IP message through the network manager. A bitfield of MMS reasons drives that
 * choice; it is changed only through updateState, which tells the MessageStatusListener when the
 * protocol flips. Drafts are written to and read back from the telephony content providers, mostly
 * on background threads, with SMS drafts stored as type 3 rows. Many hooks (slideshow, multimedia,
 * thread id, MMS sending) are empty or constant here, so their behaviour comes from whatever
 * concrete subclass the factory returns. After a send or discard the instance is marked discarded,
 * so later draft saves do nothing.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.LogTag;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsConfig;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.pdu.EncodedStringValue;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pdu.SendReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequestRetrier;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SendHandler;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.MessageSender;
import com.tm.mms.TeleMessageClientApp.transaction.SmsMessageSender;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.ui.NetworkService;
import com.tm.mms.TeleMessageClientApp.ui.Presenter;
import com.tm.mms.TeleMessageClientApp.ui.SlideViewInterface;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.Recycler;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class WorkingMessage implements ITMRequest
{
    /**
     * Result codes for setAttachment; the base implementation only ever returns OK.
     */
    public static final int OK = 0;

    public static final int UNKNOWN_ERROR = -1;

    public static final int MESSAGE_SIZE_EXCEEDED = -2;

    public static final int UNSUPPORTED_TYPE = -3;

    public static final int IMAGE_TOO_LARGE = -4;

    public static final int GENERAL_FILE_STORAGE_CASE = 100;

    // Attachment types
    public static final int TEXT = 0;

    /**
     * Attachment type codes. TEXT must stay the lowest value, because hasAttachment treats every
     * value greater than TEXT as an attachment, including TEXT_EMAIL and LOCATION; any new type
     * needs a positive value.
     */
    public static final int IMAGE = 1;

    public static final int VIDEO = 2;

    public static final int AUDIO = 3;

    public static final int SLIDESHOW = 4;

    public static final int VCARD = 5;

    public static final int VCAL = 6;

    public static final int APPLICATION = 7;
    
    public static final int PREVIEW = 8;
    
    public static final int TEXT_FILE = 9;
    
    public static final int EXCEL_FILE = 10;
    
    public static final int PDF_FILE = 11;
    
    public static final int DOC_FILE = 12;
    
    public static final int PPT_FILE = 13;
    
    public static final int TEXT_EMAIL = 14;
    
    public static final int LOCATION = 15;
    
    private static final boolean DEBUG = false;

    /**
     * Selection used to find and delete SMS drafts. 3 is the draft message type in the Android SMS
     * provider, and updateDraftSmsMessage writes that same type so readDraftSmsMessage can find
     * the row.
     */
    public static final String SMS_DRAFT_WHERE = "type=3";

    protected static final String TAG = "WorkingMessage";

    // Database access stuff.
    protected final Context mContext;

    protected final ContentResolver mContentResolver;

    // Working state of this message.
    protected CharSequence mText;
    
    /**
     * Shared by every instance: sendFromPopUp sets it and every constructor clears it, so creating
     * another WorkingMessage resets the flag for all of them.
     */
    public static boolean _sentFromPopUp = false;

    /**
     * This class only sets it to TEXT, in the constructor; the hooks that would change it are
     * empty here.
     */
    protected int mAttachmentType;

    /**
     * Bitwise OR of the flag constants below. Any non-zero value means the message must go as MMS
     * (see requiresMms). Change it only through updateState so the listener hears about protocol
     * switches.
     */
    private int mMmsState; // see the state flag constants below for bitfield definitions

    // Listener notified about message events.
    protected final MessageStatusListener mStatusListener;

    // The uri of the message we're composing.
    protected Uri mMessageUri;
    
    /**
     * Server id passed to the IP and global group send paths. setServerId is empty here, so it
     * stays 0 unless a subclass assigns it.
     */
    protected long _serverId;

    protected Conversation mConversation;

    protected CharSequence mSubject;

    /**
     * Numbers typed in the recipients editor that have not yet been applied. syncWorkingRecipients
     * copies them into the conversation and then sets this to null.
     */
    private List<String> mWorkingRecipients;

    /**
     * Composer text that still carries its ForegroundColorSpan mention markers. send reads it for
     * active group conversations to turn mentions into number codes.
     */
    private Editable editableTextWithSpans;
    
    /**
     * Set by discard and by every send path. Once set, saveDraft returns silently, while saveAsMms
     * and a second discard throw.
     */
    private boolean mDiscarded = false;
    
    // Text shown to the user; mText is used when this is null.
    private CharSequence mDisplayText;
    
    /**
     * Priority passed to SmsMessageSender and to the IP message builders; -1 when never set.
     */
    protected int _priority = -1;
    
    /**
     * Reasons for MMS, kept as bits in mMmsState. Example: an attachment plus a forced MMS save
     * gives 0x04 | 0x10 = 0x14.
     */
    private static final int HAS_SUBJECT = 0x02;

    public static final int HAS_ATTACHMENT = 0x04;

    private static final int LENGTH_REQUIRES_MMS = 0x08;

    private static final int FORCE_MMS = 0x10;
    
    private static final int RECIPIENTS_REQUIRE_MMS = 0x01;
    
    private static final int MULTIPLE_RECIPIENTS = 0x20;

    // Column indexes in MMS_DRAFT_PROJECTION
    private static final int MMS_ID_INDEX = 0;

    /**
     * Positions within MMS_DRAFT_PROJECTION, which is declared further down as _id then sub. Keep
     * both in step if the projection changes.
     */
    private static final int MMS_SUBJECT_INDEX = 1;

    protected static final String[] MMS_OUTBOX_PROJECTION = { "_id", "m_size" };

    /**
     * Index of m_size within MMS_OUTBOX_PROJECTION.
     */
    protected static final int MMS_MESSAGE_SIZE_INDEX = 1;
    
    protected String status ="";

    protected GoogleAnalyticsTracker tracker;

    /**
     * Starts as an empty text message with no MMS reasons. The conversation must be set through
     * setConversation before saving or sending.
     */
    public WorkingMessage(Context context, MessageStatusListener listener) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mStatusListener = listener;

        mAttachmentType = TEXT;
        // Text starts as an empty string rather than null, so hasText and the send checks work
        // before any input.
        mText = "";
        _sentFromPopUp = false;
        tracker = GoogleAnalyticsTracker.getInstance();

    }

	/**
     * Clear the state and release all resources.  Do not use this instance after calling close().
     */
    public void close() {
        // Afterwards mConversation is null, so saveDraft throws IllegalStateException; the
        // instance must not be reused.
        mText = null;
        mDisplayText = null;
        mMessageUri = null;
        mSubject = null;
        mConversation = null;
    }

    public void setEditableTextWithSpans(Editable str) {
        editableTextWithSpans = str;
    }

    /**
     * The concrete type comes from the factory, so callers get whichever subclass it builds.
     */
    public static WorkingMessage createEmpty(Context context, MessageStatusListener listener) {
        // Make a new empty working message.
        return CommonUtils.getFactroy().createWorkingMessage(context, listener);
    }

    /**
     * Moves a message that is not already an MMS draft into the system MMS draft box, then loads
     * it into a new factory-built message. Returns null when the move throws MmsException.
     */
    public static WorkingMessage load(Context context, MessageStatusListener listener, Uri uri) {
            
        // If the message isn't already in a drafts folder, move it to there.
        if (!uri.toString().startsWith(Telephony.Mms.Draft.CONTENT_URI.toString())) {
            try {
                if (CommonUtils.getInstance(context).getSupportIpMessaging()) {
                    // In IP mode a URI already under the app's own MMS draft box is also left in
                    // place; anything else is moved through IPMultimedia.
                    if (!uri.toString().startsWith(UriDeclarationsMsg.TMMms.Draft.CONTENT_URI.toString())) {
						Log.e(
								TAG,
								"load: moving to draft");
						// The move returns the new location, which replaces uri for the load
						// below.
						uri = IPMultimedia.move(context, uri,
								Telephony.Mms.Draft.CONTENT_URI, new ContentValues());
					}
				} else {

					PduPersister p = PduPersister.getPduPersister(context);

					if (Log.isLoggable("Mms:app", 2)) {
						LogTag.debug("load: moving %s to drafts", uri);
					}
					// Without IP messaging, the PDU persister performs the move and returns the
					// new URI.
					uri = p.move(uri, Telephony.Mms.Draft.CONTENT_URI);
				}
            } catch (MmsException e) {
                LogTag.error("Can't move %s to drafts", uri);
                return null;
            }
        }

        WorkingMessage msg = CommonUtils.getFactroy().createWorkingMessage(context, listener);
        // The base loadFromUri always returns true, so null comes back here only if an override
        // reports failure.
        if (msg.loadFromUri(uri)) {
            return msg;
        }

        return null;
    }

    /**
     * Recomputes the HAS_ATTACHMENT bit from mAttachmentType without notifying the listener.
     */
    protected void correctAttachmentState() {
        updateState(HAS_ATTACHMENT, hasAttachment(), false);
    }
    
    /**
     * Records the URI, lets the slideshow hook pull the text, then refreshes the attachment bit.
     * This base version never fails.
     */
    public boolean loadFromUri(Uri uri) {
        mMessageUri = uri;
        syncTextFromSlideshow();
        correctAttachmentState();
        return true;
    }

    /**
     * This method will try to load WorkingMessage from a cached Drafts record.
     */
    public static WorkingMessage loadDraft(Context context, MessageStatusListener listener,
            Conversation conv) {
        // Falls back to a fresh empty message when the conversation has no draft.
        WorkingMessage msg = CommonUtils.getFactroy().createWorkingMessage(context, listener);
        if (msg.loadFromConversation(conv)) {
            return msg;
        }
        return createEmpty(context, listener);
    }

    /**
     * Loads the SMS draft of the conversation, or if there is none, its MMS draft.
     */
    private boolean loadFromConversation(Conversation conv) {
        if (Log.isLoggable("Mms:app", 2)) {
            LogTag.debug("loadFromConversation %s", conv);
        }

        // The base getThreadId returns 0. Unless the concrete class overrides it, this method
        // returns false and loadDraft hands back an empty message.
        long threadId = getThreadId(conv);
        if (threadId <= 0) {
            return false;
        }

        // Look for an sms draft first.
        mText = readDraftSmsMessage(mContext, threadId, conv);
        // Reading the SMS draft also schedules its deletion, so from here the text lives only in
        // this object until saveDraft writes it back.
        if (!TextUtils.isEmpty(mText)) {
            return true;
        }

        // Look for an mms draft next.
        StringBuilder sb = new StringBuilder();
        // The MMS reader appends the draft's subject to sb when the row has one, and returns null
        // when the thread has no MMS draft.
        Uri u = readDraftMmsMessage(mContext, threadId, sb);
        if (u != null && loadFromUri(u)) {
            if (sb.length() > 0) {
                // setSubject ignores notify in this class.
                setSubject(sb.toString(), false);
            }
            return true;
        }

        return false;
    }

    public void setText(CharSequence text) {
        mText = text;
    }
    
    public void setDisplayText(CharSequence text) {
        mDisplayText = text;
    }

    public CharSequence getText() {
        return mText;
    }

    public boolean hasText()
    {
        // Whitespace-only text counts as no text, and null text also gives false.
        String textString = mText != null ? mText.toString().trim() : null;
        return !TextUtils.isEmpty(textString);
    }

    protected void appendMedia(int type, Uri uri)
            throws MmsException {

    }

    /**
     * The base version only logs and calls the ensureSlideshow hook, which is empty here. It
     * ignores type, dataUri and append and always returns OK.
     */
    public int setAttachment(int type, Uri dataUri, boolean append) {
        Log.d(TAG, "set Attachment!!!!!!");
        if (Log.isLoggable("Mms:app", 2)) {
            LogTag.debug("setAttachment type=%d uri %s", type, dataUri);
        }
        ensureSlideshow();
        return OK;
    }

    void updateAttachmentType(int type) {
    }
    
    protected void changeMedia(int type, Uri uri)
    throws MmsException {
    }
    
    protected void ensureSlideshow() {
    }
    
    public boolean hasAttachment() {
        // Any type code above TEXT counts, including SLIDESHOW, TEXT_EMAIL and LOCATION.
        return  mAttachmentType > TEXT;
    }

    public boolean isWorthSaving() {
        // FORCE_MMS alone is enough, so a message saved through saveAsMms is kept even when it is
        // otherwise empty.
        return hasText() || hasSubject() || hasAttachment() || hasSlideshow() || (mMmsState & FORCE_MMS)>0;
    }

    /**
     * The {@link MessageStatusListener} associated with message events on this.
     */
    public interface MessageStatusListener {


		/**
         * Called when the protocol for sending the message changes from SMS
         * to MMS, and vice versa.
         *
         * @param mms If true, it changed to MMS.  If false, to SMS.
         */
        public void onProtocolChanged(boolean mms);

        /**
         * Called when an item is removed from or added to (or first added to)
         * a slide OR the attachment is changed or dropped.
         */
        public void onAttachmentChanged();

        /**
         * Called before every message send.
         */
        public void onPreMessageSent();

        /**
         * Called after every message send.
         */
        public void onMessageSent();

        /**
         * Called when the maximum number of pending messages is reached.
         */
        public void onMaxPendingMessagesReached();

    }


    /**
     * Returns the raw code, whereas the no-argument getAttachmentType returns -1 in this class.
     */
    public int getIntAttachmentType() {
        return mAttachmentType;
    }
    
    public int getAttachmentType() {
        return -1;
    }

    /**
     * Maps a MIME content type to one of the attachment type constants.
     */
    public static int getAttachmentType(String contentType) {
        // A null or empty type gives TEXT. Otherwise contentType must contain a '/': the main type
        // is cut at the last slash, and substring throws StringIndexOutOfBoundsException when
        // there is none.
        int attachmentType = APPLICATION;
        if (!StringUtils.isEmpty(contentType)) {
            // Example: image/png gives main type image and returns IMAGE. A main type not listed
            // below, such as model/x, falls through to TEXT.
            String mainType = contentType.substring(0, contentType.lastIndexOf('/'));
            if (mainType.equalsIgnoreCase("image")) {
                return IMAGE;
            }
            if (mainType.equalsIgnoreCase("video")) {
                // video/mpeg is the one video subtype reported as APPLICATION rather than VIDEO.
                if (contentType.equalsIgnoreCase("video/mpeg")) {
                    return attachmentType;
                }
                return VIDEO;
            }
            if (mainType.equalsIgnoreCase("audio")) {
                return AUDIO;
            }
            if (mainType.equalsIgnoreCase("text")) {
                String subType = contentType.substring(contentType.lastIndexOf('/') + 1);
                // Any text subtype containing vcard (text/x-vcard, text/vcard) gives VCARD.
                // Exactly vcal gives VCAL, and everything else, such as text/plain, gives
                // TEXT_FILE.
                return subType.toLowerCase().contains("vcard") ? VCARD
                        : subType.equalsIgnoreCase("vcal") ? VCAL : TEXT_FILE;
            }
            if (mainType.equalsIgnoreCase("application")) {
                if (contentType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                        || contentType.equalsIgnoreCase("application/msword")) {
                    return DOC_FILE;
                }
                if (contentType.equalsIgnoreCase("application/excel")
                        || contentType.equalsIgnoreCase("application/vnd.ms-excel")
                        || contentType.equalsIgnoreCase("application/x-excel")
                        || contentType.equalsIgnoreCase("application/x-msexcel")
                        || contentType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                    return EXCEL_FILE;
                }
                if (contentType.equalsIgnoreCase("application/mspowerpoint")
                        || contentType.equalsIgnoreCase("application/powerpoint")
                        || contentType.equalsIgnoreCase("application/vnd.ms-powerpoint")
                        || contentType.equalsIgnoreCase("application/x-mspowerpoint")
                        || contentType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                    return PPT_FILE;
                }
                if (contentType.equalsIgnoreCase("application/pdf")) {
                    attachmentType = PDF_FILE;
                }
                // Unlisted application types such as application/zip stay APPLICATION; only
                // application/pdf becomes PDF_FILE.
                return attachmentType;
            }
        }
        return TEXT;
    }
    
    public boolean hasSlideshow() {
        return mAttachmentType == SLIDESHOW;
    }

    /**
     * Always false here, which makes saveDraft take its SMS text branch whenever no MMS reason is
     * set.
     */
    protected boolean isSubjectEmpty() {
        return false;
    }
    
    public void setSubject(CharSequence s, boolean notify) 
    {
        // notify is not used in this class.
        mSubject = s;
    }

    public CharSequence getSubject() {
        return (mSubject);
    }

    public boolean hasSubject() {
        return !TextUtils.isEmpty(mSubject);
    }
    
    /**
     * Remove the subject if it's empty.
     */
    private void removeSubjectIfEmpty(boolean notify) {
        // Replaces an empty-string subject with null.
        if (!hasSubject()) {
            setSubject(null, notify);
        }
    }
    
    /**
     * Applies pending recipients first. Only when some MMS reason is set does it build the
     * slideshow, push the text into it and drop an empty subject; pure SMS messages skip the
     * slideshow hooks.
     */
    private void prepareForSave(boolean notify) {
        syncWorkingRecipients();
        if (hasMmsContentToSave()) {
            ensureSlideshow();
            syncTextToSlideshow();
            removeSubjectIfEmpty(notify);
        }
    }
    
    protected void syncTextFromSlideshow() {
    }

    protected void syncTextToSlideshow() {
    }
    
    private boolean hasMmsContentToSave() {
        // Any set bit counts, the same test requiresMms uses.
        return (mMmsState != 0);
    }
    
    /**
     * Update the list of recipients from the changes in the RecipientsEditor widget.
     */
    public void syncWorkingRecipients() {
        // Runs only when edits are pending and the conversation is neither a group nor a
        // broadcast, so mConversation must be set whenever working recipients exist. Setting the
        // list to null afterwards makes repeated calls do nothing.
        if (mWorkingRecipients != null && !mConversation.isGroup() && mConversation.getBroadcastId() <= 0) {
            ContactList recipients = ContactList.getByNumbers(mWorkingRecipients, false);
            mConversation.setRecipients(recipients);
            mWorkingRecipients = null;
        }
    }
    
    /**
     * Force the message to be saved as MMS and return the Uri of the message.
     */
    public Uri saveAsMms(boolean notify) {
        // Unlike saveDraft, which returns quietly, this throws for a discarded message.
        if (mDiscarded) {
            throw new IllegalStateException("save() called after discard()");
        }
        // Setting FORCE_MMS first makes hasMmsContentToSave true, so prepareForSave always runs
        // the slideshow hooks here.
        updateState(FORCE_MMS, true, notify);
        prepareForSave(true /* notify */);
        mConversation.ensureThreadId();
        mConversation.setDraftState(true);
        // Returns whatever URI the message currently has. Nothing in this class assigns one on
        // this path, so it is null unless a load or a subclass set it.
        return mMessageUri;
    }

    /**
     * Save this message as a draft in the conversation previously
     * specified to {@link setConversation}.
     */
    public void saveDraft(boolean isStopping) {
        if (Log.isLoggable("Mms:app", 2)) {
            LogTag.debug("saveDraft");
        }
        // Messages that were discarded or already sent are silently not saved.
        if (mDiscarded) {
            return;
        }

        if (mConversation == null) {
            throw new IllegalStateException("saveDraft() called with no conversation");
        }

        prepareForSave(false /* notify */);
        
        // When the activity is stopping, the MMS draft is written on the caller's thread, so it is
        // finished before this returns; writeStateToBundle relies on that. Both base versions only
        // delete the SMS draft.
        if (requiresMms()) {
            if (isStopping) {
                // Sync updates synchronously if the activity is stopping.
                updateDraftMmsMessage(mConversation);
            } else {
                asyncUpdateDraftMmsMessage(mConversation);
            }
        } else if (!isSubjectEmpty()) {
            // Reached whenever no MMS reason is set, because isSubjectEmpty is false in this
            // class. An empty body writes nothing, yet the draft flag below is still set.
            String content = mText.toString();
            if (!TextUtils.isEmpty(content)) {
                asyncUpdateDraftSmsMessage(mConversation, content);
            }
        }
        // Set the conversation as having an unsent draft.
        mConversation.setDraftState(true);

    }
    
    /**
     * Discard all the states in the current WorkingMessage.
     */
    public void discard() {
        if (Log.isLoggable("Mms:app", 2)) {
            LogTag.debug("discard");
        }
        // A second discard without unDiscard throws. send also sets the discarded flag, so
        // discarding a sent message throws too.
        if (mDiscarded) {
            throw new IllegalStateException("discard() called twice");
        }
        mDiscarded = true;

        if (mMessageUri != null) {
            // The saved message row is deleted on a background thread, with the IP parameter
            // appended to its URI.
            asyncDelete(CommonUtils.appendIPParameter(mMessageUri), null, null);
        }
        asyncDeleteDraftSmsMessage(mConversation);
        // Set the conversation as not having a draft at the end of this call to discard()
        mConversation.setDraftState(false);
    }
    
    public void unDiscard() {
    	// Clears the flag only; draft rows already deleted are not restored.
    	mDiscarded = false;
    }

    /**
     * Returns true if discard() has been called on this message.
     */
    public boolean isDiscarded() {
        return mDiscarded;
    }

    /**
     * Stores the subject under subject, then exactly one of msg_uri or sms_body, in that order of
     * preference, for readStateFromBundle to restore.
     */
    public void writeStateToBundle(Bundle bundle)
    {
        if (hasSubject()) 
        {
            bundle.putString("subject", mSubject.toString());
        }
        if (mMessageUri != null) 
        {
        	bundle.putParcelable("msg_uri", mMessageUri);
        }
        else if (requiresMms())
        {
        	// If we don't have mms state, but the UI requires mms, then save it to mms drafts. This
            // message is inherently different from a simple sms message so lets put it in mms drafts.
            saveDraft(true);  // need to pass true for sync to avoid race condition with draft check
            // saveDraft(true) writes synchronously, so any URI it assigns is already in place when
            // read here. The base MMS update assigns none, so nothing may be stored.
            Uri messageUri = mMessageUri;
            if (messageUri != null) 
            {
            	bundle.putParcelable("msg_uri", messageUri);
            }
        }
        else if (hasText())
        {
        	// We have plain text for sms.
            bundle.putString("sms_body", mText.toString());
        }
    }
    
    /**
     * Reverses writeStateToBundle: a stored URI wins and reloads the message. Otherwise the text
     * comes from sms_body, which is null if that key was absent.
     */
    public void readStateFromBundle(Bundle bundle) {
        if (bundle == null) {
            
            return;
        }
        // Called even when the key is missing, which leaves the subject null.
        setSubject(bundle.getString("subject"), false);
        Uri uri = (Uri) bundle.getParcelable("msg_uri");
        if (uri != null) {
            loadFromUri(uri);
            return;
        }
        mText = bundle.getString("sms_body");
    }
    
    /**
     * Returns the slideshow associated with this message.
     */
    public SlideshowModel getSlideshow()
    {
    	return null;
    }
    
    public void setWorkingRecipients(List<String> numbers) {
        mWorkingRecipients = numbers;
    }
    
    public List<String> getWorkingRecipients() {
        return mWorkingRecipients;
    }
    
    /**
     * conv must be non-null with its recipients available. Both MMS reasons derived from
     * recipients are updated without notifying the listener.
     */
    public void setConversation(Conversation conv) {
        mConversation = conv;
        setHasEmail(mConversation.getRecipients().containsEmail(), false);
        setHasMultipleRecipients(mConversation, false);
    }
    
    public Conversation getConversation() {
        return mConversation;
    }

    public void setHasEmail(boolean hasEmail, boolean notify) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Only non-CDMA phones without IP messaging change the flag; on all others it keeps its
        // current value.
        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && !CommonUtils.getInstance(mContext).getSupportIpMessaging()) {
            // With an email gateway configured, email recipients no longer force MMS, so the flag
            // is cleared whatever hasEmail says.
            if (MmsConfig.getEmailGateway() != null) {
                updateState(RECIPIENTS_REQUIRE_MMS, false, notify);
            } else {
            	updateState(RECIPIENTS_REQUIRE_MMS, hasEmail, notify);
            }
        }
    }

    public void setHasMultipleRecipients(Conversation conv, boolean notify) {
        // Only ever sets MULTIPLE_RECIPIENTS; no call in this class clears that bit, so once set
        // the message stays MMS.
        if (conv.isMMSGroupConv()) {
            updateState(MULTIPLE_RECIPIENTS, true, notify);
        }
    }
    
    public boolean requiresMms() {
        // Same as mMmsState != 0, because every flag is a small positive bit.
        return (mMmsState > 0);
    }

    public void setLengthRequiresMms(boolean mmsRequired) {
        // In IP messaging mode, long text never switches the message to MMS.
        if (!CommonUtils.getInstance(mContext).getSupportIpMessaging()) {
            updateState(LENGTH_REQUIRES_MMS, mmsRequired, true);
        }
    }
    
    public String getContectType() {
        return null;
    }
    
    /**
     * Example: 0x14 gives HAS_ATTACHMENT | FORCE_MMS.
     */
    private static String stateString(int state) {

        if (state == 0) {
            return "<none>";
        }

        StringBuilder sb = new StringBuilder();

        if ((state & RECIPIENTS_REQUIRE_MMS) > 0) {
            sb.append("RECIPIENTS_REQUIRE_MMS | ");
        }
        if ((state & HAS_SUBJECT) > 0) {
            sb.append("HAS_SUBJECT | ");
        }
        if ((state & HAS_ATTACHMENT) > 0) {
            sb.append("HAS_ATTACHMENT | ");
        }
        if ((state & LENGTH_REQUIRES_MMS) > 0) {
            sb.append("LENGTH_REQUIRES_MMS | ");
        }
        if ((state & FORCE_MMS) > 0) {
            sb.append("FORCE_MMS | ");
        }
        if ((state & MULTIPLE_RECIPIENTS) > 0) {
            sb.append("MULTIPLE_RECIPIENTS | ");
        }
        // Removes the three-character separator left after the last name.
        sb.delete(sb.length()-3, sb.length());

        return sb.toString();
    }

    /**
     * Sets or clears the given bits, then tells the listener only when the state crosses between
     * zero and non-zero. Flipping one reason while another stays set sends nothing.
     */
    protected void updateState(int state, boolean on, boolean notify) {
        int oldState = mMmsState;
        if (on) {
            mMmsState |= state;
        } else {
            mMmsState &= ~state;
        }
        // A forced MMS does not outlive the real reasons. Example: old state 0x14 (HAS_ATTACHMENT
        // | FORCE_MMS) with HAS_ATTACHMENT cleared leaves 0x10; because the old state had another
        // bit, the whole state drops to 0 and the message goes back to SMS. FORCE_MMS set alone
        // from 0 survives.
        if (mMmsState == FORCE_MMS && (oldState & ~FORCE_MMS)>0) {
            mMmsState = 0;
        }
        if (notify) {
            if (oldState == 0 && mMmsState != 0) {
                mStatusListener.onProtocolChanged(true);
            } else if (oldState != 0 && mMmsState == 0) {
                mStatusListener.onProtocolChanged(false);
            }
        }
        if ((oldState != mMmsState) && Log.isLoggable("Mms:app", 2)) {

            LogTag.debug("updateState: %s%s = %s", on ? "+" : "-", stateString(state),
                    stateString(mMmsState));
        }
    }

    public void setServerId(long id)
    {
    }
    
    /**
     * Marks the shared popup flag, then sends with message type 0.
     */
    public void sendFromPopUp()
    {
        _sentFromPopUp = true;
        send(0);
    }
    
    /**
     * Chooses one of three routes from the recipients and the MMS state: email-address SMS, MMS
     * through handleSendingMms, or text as native SMS or IP message. Workers run on new threads,
     * and the message is marked discarded at the end so it cannot be saved as a draft afterwards.
     */
    public void send(final int typeOfSentMsg)
    {
    	if (tracker == null)
    		tracker = GoogleAnalyticsTracker.getInstance();
  
        if (Log.isLoggable("Mms:transaction", 2)) {
            LogTag.debug("send");
        }

        final Conversation conv = mConversation;

        // Must come first: it applies pending recipients, which the recipient checks below read.
        prepareForSave(true /* notify */);

        // Null or empty text is checked as an empty string.
        String mText_str = TextUtils.isEmpty(mText)?"":mText.toString();
        
        // Order matters: addressContainsEmailToMms is evaluated first and, with an email gateway
        // and text too long for one SMS, sets RECIPIENTS_REQUIRE_MMS. requiresMms then becomes
        // true and the message falls to the MMS branch. This route also needs the
        // app_sms_to_email_feature resource to read exactly true.
        if ((addressContainsEmailToMms(conv, mText_str) && !requiresMms()) 
        		&& mContext.getResources().getString(R.string.app_sms_to_email_feature).equals
                ("true")) {
            //Send a mail
            conv.ensureThreadId();
            // The sent body is the trimmed text, and the display copy prefers mDisplayText when
            // set.
            final String mail_str = mText.toString().trim();
            final String sendBodyText = (mDisplayText != null ? mDisplayText:mText).toString().trim();
            // Analytics errors are printed and do not stop the send; sndMode 1 is passed here
            // where the plain route passes 0.
            new Thread(new Runnable() {
                public void run() {
                    try
                    {
                    	tracker.trackEvent("WorkingMessage","Send","SMS",-1);
                    }
                    catch (Exception e)
                    {
                    	e.printStackTrace();
                    }
                    sendSmsWorker(conv, mail_str, sendBodyText, 1);
                    
                }
            }).start();
            // Runs on the caller's thread right after starting the worker, using the thread id
            // ensured above.
            RecipientIdCache.updateNumbers(conv.getThreadId(), conv.getRecipients());
        }
        else if (requiresMms() || addressContainsEmailToMms(conv, mText_str)) {
            // Text beside an audio attachment is dropped unless MessageItem.isFWformat accepts it;
            // both mText and the multimedia body are cleared.
            if (hasAttachment() && mAttachmentType == AUDIO && !TextUtils.isEmpty(mText))
        	{
                if (!MessageItem.isFWformat(mText.toString()))
                {
                    mText = null;
                    getMultimedia().setBody(null);
                }
        	}
            else if (mAttachmentType == TEXT && !TextUtils.isEmpty(mText))
            {
            	// A text-only message that must go as MMS gets a slideshow, is retyped as
            	// TEXT_EMAIL, and carries its text as the multimedia body.
            	ensureSlideshow();
            	// Since we added text, assume that's an MMS type
            	updateAttachmentType(TEXT_EMAIL);
            	getMultimedia().setBody(mText.toString());
            }
            // typeOfSentMsg is passed in the parameter handleSendingMms names priority.
            handleSendingMms(conv, typeOfSentMsg);
        } else {

            // Plain text route. Any subject is merged into both the sent text and the display text
            // using the resource format strings.
            String txtStr_tmp = mText.toString();
            String dispalyStr_tmp = (mDisplayText != null) ? mDisplayText.toString() : txtStr_tmp;

            String subject = "";
            if (!TextUtils.isEmpty(mSubject)) {
                txtStr_tmp = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject, txtStr_tmp);
                dispalyStr_tmp = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject, dispalyStr_tmp);
                subject = String.format(mContext.getString(R.string.message_subject_format), mSubject);
            }
            // subject is never null at this point, so this only trims it.
            subject = subject != null ? subject.trim() : subject;
            boolean hasInsertCodes = false;
            SpannableStringBuilder editableVer = null;
            // Mentions are rewritten only for group conversations that GroupOperationUtils reports
            // active, and editableTextWithSpans must have been set by then.
            if (conv.getGroupId()> 0 && GroupOperationUtils.isActivGroup(mContext, conv))
            {
                // Replace each mentioned contact name with its number code.
                editableVer = new SpannableStringBuilder(editableTextWithSpans);
                // Each ForegroundColorSpan marks a mention. The span's first character is skipped
                // and the rest is compared, ignoring case, with each recipient's name. A match
                // replaces the whole span with @[ followed by that recipient's number and ].
                ForegroundColorSpan[] spansToRemove = editableVer.getSpans(0,editableVer.length(), ForegroundColorSpan.class);
                for(ForegroundColorSpan spanToRemove : spansToRemove){
                    int start = editableVer.getSpanStart(spanToRemove);
                    int end = editableVer.getSpanEnd(spanToRemove);
                    Log.d("span", "start span = "+start+"end span = "+end+" spanObject = "+spanToRemove.toString());
                    char[] dest = new char[(end-start)-1]; //-1 removing the '@'
                    editableVer.getChars(start+1,end, dest, 0);
                    String manualString = new String(dest);
                    for (Contact currContact :mConversation.getRecipients()){
                        if(currContact.getName().equalsIgnoreCase(manualString)){
                            hasInsertCodes = true;
                            editableVer.replace(start, end, "@["+currContact.getNumber()+"]");
                        }
                    }
                }
            }
			
			// When any mention was rewritten, both the sent and the displayed text come from the
			// rewritten copy, so the subject prefix and mDisplayText are not used. Otherwise each
			// string is just trimmed.
			final String txtStr = hasInsertCodes && editableVer != null ? editableVer.toString().trim() : txtStr_tmp != null ? txtStr_tmp.trim()
					: txtStr_tmp;
			final String displayStr = hasInsertCodes && editableVer != null ? editableVer.toString().trim()
					: dispalyStr_tmp != null ? dispalyStr_tmp.trim() : dispalyStr_tmp;
			final String subjectStr = subject;
			// IP route, taken only when the IP transport is enabled and nothing requires MMS.
			if (CommonUtils.getInstance(mContext).getSupportIpMessaging()
					&& !requiresMms()) {

				// A group conversation that is not a broadcast and is inactive or has at most one
				// recipient gets a popup and is not sent. With groupId positive, the inner groupId
				// <= 0 test is false, so the other two conditions decide.
				if ((conv.getGroupId() > 0 && (conv.getGroupId() <= 0
						|| !GroupOperationUtils.isActivGroup(mContext, conv)
						|| conv.getRecipients().size() <= 1))
						&& !(conv.getBroadcastId() > 0)) {
					// The popup text tells which case applies: one_user_in_group for an active
					// group, this_not_activ_group otherwise.
					String groupNotActiv = GroupOperationUtils.isActivGroup(
							mContext, conv) ? mContext
							.getString(R.string.one_user_in_group) : mContext
							.getString(R.string.this_not_activ_group);
					CommonUtils.getInstance(mContext).showPopup(mContext,
							groupNotActiv);
				} else {
					// The display string is passed both as the display text and as the IP message
					// text.
					new Thread(new Runnable() {
						public void run() {
							sendIPSmsWorker(conv, txtStr, displayStr,
									subjectStr, displayStr, _serverId, typeOfSentMsg);
						}
					}).start();
				}

				// Recipient ids are refreshed even when the popup blocked the send.
				RecipientIdCache.updateNumbers(conv.getThreadId(),
						conv.getRecipients());
        	}
			else
			{
            // Native SMS route: the thread id is created on the caller's thread before the worker
            // starts.
            conv.ensureThreadId();
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						tracker.trackEvent("WorkingMessage","Send","SMS",-1);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					sendSmsWorker(conv, txtStr, displayStr, 0);
				}
			}).start();
            RecipientIdCache.updateNumbers(conv.getThreadId(), conv.getRecipients());
        	}
        }

        // Marks the message finished on every route, including when the popup refused to send, so
        // later saveDraft calls do nothing.
        mDiscarded = true;
        Log.d(TAG,"need to make popup 0");
    }

    /**
     * Builds the global group payload, with the subject merged into the texts as in send, and
     * obtains a request for it. onFailure uses request ID 3 to pick its retry handling. sndMsgUri
     * may be null, as handleBroadcast passes.
     */
    public void sendMessageToGlobalGroups(Uri sndMsgUri) {

        String txtStr_tmp = mText.toString();
        // Keeps the display text from before any subject merge; it goes to the payload separately.
        String originalDisplayStr = (mDisplayText != null) ? mDisplayText.toString() : txtStr_tmp;
        String dispalyStr_tmp = originalDisplayStr;

        String subject = "";
        if (!TextUtils.isEmpty(mSubject)) {
            txtStr_tmp = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject, txtStr_tmp);
            dispalyStr_tmp = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject, dispalyStr_tmp);
            subject = String.format(mContext.getString(R.string.message_subject_format), mSubject);
        }
        Uri uris[] = {sndMsgUri};

        Object data = TMSendIPMessageManager.prepareSendingGlobalGroupMessage(txtStr_tmp,
                dispalyStr_tmp,_priority,mConversation,subject,
                originalDisplayStr,mContext, _serverId,uris);

        TMRequest request =TMNetworkManager.getInstance().
                TMGetSendGlobalGroupMessageRequest(mContext, this, data);
        request.setID(3);
    }
    
    /**
     * mConversation must be a ConversationBroadcast, or the cast below throws ClassCastException.
     * The local thread id is ensured before anything else uses it.
     */
    public void handleBroadcast() {
        mConversation.ensureLocalThreadId();
        ConversationBroadcast convBroadcast = (ConversationBroadcast)mConversation;

        prepareForSave(true /* notify */);

        // Conversations with global groups are recorded in the Outbox, all others in Sent.
        boolean isGlobalGroup = convBroadcast.convHasGlobalGroups();

        //send mail
        if ((addressContainsEmailToMms(convBroadcast, mText.toString()) && !requiresMms()) 
        		&& mContext.getResources().getString(R.string.app_sms_to_email_feature).equals
                ("true")) {
            //Send a mail
            convBroadcast.ensureThreadId();

            String sendBodyText = (mDisplayText != null ? mDisplayText:mText).toString();
            Uri.Builder uri_builder;
            if (isGlobalGroup)
            	uri_builder= Telephony.Sms.Outbox.CONTENT_URI.buildUpon();
            else
            	uri_builder= Telephony.Sms.Sent.CONTENT_URI.buildUpon();
            CommonUtils.appendIPParameter(uri_builder);
            long threadId = CommonUtils.revertOffsetID(mConversation.getLocalThreadId());
            // The email-address route records the message in the chosen box through
            // addIPMessageToUri, with the IP parameter and the local thread id converted back by
            // revertOffsetID; no send call follows in this branch.
            Telephony.Sms.addIPMessageToUri(mContext,
                    mContentResolver,
                    uri_builder.build(), mConversation.getDisplayNames(), sendBodyText, null,
                    System.currentTimeMillis(), true, false, threadId, 2, 0, _serverId);
            RecipientIdCache.updateNumbers(convBroadcast.getThreadId(), convBroadcast.getRecipients());
        } else if (requiresMms()) {
            // MMS goes out with priority 0, whatever _priority holds.
            handleSendingMms(convBroadcast, 0);
        } else 
        {
            String txtStr_tmp = mText.toString();
            String dispalyStr_tmp = (mDisplayText != null) ? mDisplayText.toString() : txtStr_tmp;

            String subject = "";
            if (!TextUtils.isEmpty(mSubject)) {
                txtStr_tmp = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject, txtStr_tmp);
                dispalyStr_tmp = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject, dispalyStr_tmp);
                subject = String.format(mContext.getString(R.string.message_subject_format), mSubject);
            }

            long threadId = CommonUtils.revertOffsetID(mConversation.getLocalThreadId());
            Uri.Builder uri_builder;
            if (isGlobalGroup)
            	uri_builder= Telephony.Sms.Outbox.CONTENT_URI.buildUpon();
            else
            	uri_builder= Telephony.Sms.Sent.CONTENT_URI.buildUpon();
            CommonUtils.appendIPParameter(uri_builder);
            // The actual send is delegated to send, with the conversation type as typeOfSentMsg.
            // send runs prepareForSave again and may itself pick the MMS or email route.
            send(getConversation().getConversationType());
            RecipientIdCache.updateNumbers(convBroadcast.getThreadId(), convBroadcast.getRecipients());
            
            long TTLInMs = ServerSettings.getInstance(mContext).getTTLMs();
            // With a positive TTL and IP as the only transport, the thread's last message is
            // registered with TTLServiceIP together with the TTL in milliseconds.
            if (TTLInMs > 0 && CommonUtils.getInstance(mContext).onlyIpMessaing()) {
                long mId = convBroadcast.getLastMessageId(requiresMms());
                // requiresMms is read again after send, which may have set an MMS reason. MMS ids
                // are converted with changeToOffsetID and negated; SMS ids are only converted.
                if (requiresMms()) {
                	mId = CommonUtils.changeToOffsetID(mId) * -1;
                } else {
                	mId = CommonUtils.changeToOffsetID(mId);
                }
                TTLServiceIP.insertNewMessage(mContext, mId
                        , convBroadcast.getThreadId(), TTLInMs);
            }
            
            // Global groups get an extra request after the regular send, with no message URI.
            if (isGlobalGroup) {
                sendMessageToGlobalGroups(null);
            }
        }
        // Notifies observers once on every route, then marks the message finished as send does.
        CommonUtils.sendObserverEvent(mContext);
        mDiscarded = true;
        Log.d(TAG,"need to make popup 0");
    }

    /**
     * Broadcast variant that uses the system thread id and the Sent box without IP parameters. Its
     * text routes write the message row directly with addMessageToUri rather than starting a
     * sender.
     */
    public void handleSMSBroadcast() {
        mConversation.ensureLocalThreadId();
       prepareForSave(true /* notify */);
        String txtStr = mText.toString();
        if ((addressContainsEmailToMms(mConversation, txtStr) && !requiresMms()) 
        		&& mContext.getResources().getString(R.string.app_sms_to_email_feature).equals
                ("true")) {
            //Send a mail
            mConversation.ensureThreadId();
            String sendBodyText = (mDisplayText != null ? mDisplayText:mText).toString();
            Uri.Builder uri_builder; 
            uri_builder= Telephony.Sms.Sent.CONTENT_URI.buildUpon();
            long threadId = mConversation.getThreadId();
            // The email route stores the display text with no subject.
            Telephony.Sms.addMessageToUri(mContext,
                    mContentResolver,
                    uri_builder.build(), mConversation.getDisplayNames(), sendBodyText, null,
                    System.currentTimeMillis(), true, false, threadId);
            RecipientIdCache.updateNumbers(mConversation.getThreadId(), mConversation.getRecipients());
        } 
        else if (requiresMms()) 
        {
            handleSendingMms(mConversation, 0);
        } 
        else 
        {
            String txtStr_tmp = mText.toString();
            String dispalyStr_tmp = (mDisplayText != null) ? mDisplayText.toString() : txtStr_tmp;

            String subject = "";
            if (!TextUtils.isEmpty(mSubject)) {
                txtStr_tmp = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject, txtStr_tmp);
                dispalyStr_tmp = String.format(mContext.getString(R.string.message_body_with_subject_format), mSubject, dispalyStr_tmp);
                subject = String.format(mContext.getString(R.string.message_subject_format), mSubject);
            }
            // Uses the system thread id as is, unlike handleBroadcast, which converts the local
            // id.
            long threadId = mConversation.getThreadId();
            Uri.Builder uri_builder;
            uri_builder= Telephony.Sms.Sent.CONTENT_URI.buildUpon();
            // Stores the display text with the subject merged in, plus the formatted subject as
            // the subject argument.
            Telephony.Sms.addMessageToUri(mContext,
                    mContentResolver,
                    uri_builder.build(), mConversation.getDisplayNames(), dispalyStr_tmp, subject,
                    System.currentTimeMillis(), true, false, threadId);

            RecipientIdCache.updateNumbers(mConversation.getThreadId(), mConversation.getRecipients());
        }
        mDiscarded = true;
        Log.d(TAG,"need to make popup 0");
    }
    
    public void handleSendingMms(Conversation conv, int priority)
    {
    }
    
    /**
     * Returns true when any recipient is an email address or alias. With an email gateway
     * configured, it first checks whether that recipient plus a space plus the text needs more
     * than one SMS segment. If so it switches the message to MMS, notifying the listener, and
     * syncs the text to the slideshow before returning; send and the broadcast methods depend on
     * this side effect.
     */
    private boolean addressContainsEmailToMms(Conversation conv, String text) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int type = tm.getPhoneType();
        if (MmsConfig.getEmailGateway() != null) {
            for (String num : conv.getRecipients().getNumbers()) {
                if (Telephony.Mms.isEmailAddress(num) || MessageUtils.isAlias(num)) {
                    // SmsMessage.calculateLength returns the segment count at index 0. Example: a
                    // 20-character address, a space and 150 characters of 7-bit text make 171
                    // characters, over the 160 of one segment, giving 2.
                    if (SmsMessage.calculateLength(num + " " + text, false)[0] > 1) {
                        updateState(RECIPIENTS_REQUIRE_MMS, true, true);
                        ensureSlideshow();
                        syncTextToSlideshow();
                        return true;
                    }
                }
            }
        }
        // Without a gateway, or when every email recipient fits in one segment, any email or alias
        // recipient still returns true without changing the state.
        for (String num : conv.getRecipients().getNumbers()) {
            if (Telephony.Mms.isEmailAddress(num) || MessageUtils.isAlias(num)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Base MMS draft updates only remove the thread's SMS draft, so an MMS draft never sits next
     * to a stale SMS draft.
     */
    protected void asyncUpdateDraftMmsMessage(final Conversation conv) {
        asyncDeleteDraftSmsMessage(conv);
    }

    protected void updateDraftMmsMessage(Conversation conv) {
        asyncDeleteDraftSmsMessage(conv);
    }
    
    protected void sendMmsWorker(Conversation conv, Uri mmsUri, PduPersister persister,
            SlideshowModel slideshow, SendReq sendReq, int priority, int typeOfSentMsg) {

    }
    
    /**
     * The delete runs on a new thread, and its result and any exception are not reported to the
     * caller.
     */
    protected void asyncDelete(final Uri uri, final String selection, final String[] selectionArgs) {
        if (Log.isLoggable("Mms:app", 2)) {
            LogTag.debug("asyncDelete %s where %s", uri, selection);
        }
        new Thread(new Runnable() {
            public void run() {
                SqliteWrapper.delete(mContext, mContentResolver, uri, selection, selectionArgs);
            }
        }).start();
    }
    
    protected void asyncDeleteDraftSmsMessage(Conversation conv) {
    	long threadId =0;
    	// IP mode keys drafts by the local thread id, native mode by the system one. A
    	// non-positive id means no thread yet, so nothing is deleted.
    	if (CommonUtils.getInstance(mContext).getSupportIpMessaging())
    		threadId = conv.getLocalThreadId();
    	else
    		threadId = conv.getThreadId();
        if (threadId > 0) {
            asyncDelete(ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId),
                    SMS_DRAFT_WHERE, null);
        }
    }

    protected void asyncDeleteDraftMmsMessage(long threadId) {
    }

    /**
     * Synchronous counterpart of asyncDeleteDraftSmsMessage for a known thread id.
     */
    protected void deleteDraftSmsMessage(long threadId) {
        SqliteWrapper.delete(mContext, mContentResolver, ContentUris.withAppendedId(
                Telephony.Sms.Conversations.CONTENT_URI, threadId), SMS_DRAFT_WHERE, null);
    }
    
    public void setPriority(int priority) {
        _priority = priority;
    }
    
    public int getPriority() {
        return _priority;
    }
    
    public void removeOldMmsDraft() {} 
    
    /**
     * Returns 0 here, which loadFromConversation treats as no thread.
     */
    protected long getThreadId(Conversation conv) {
        return 0;
    }
    
    /**
     * Returns the URI of the thread's first MMS draft, or null, and appends that draft's subject
     * to sb when present.
     */
    private static Uri readDraftMmsMessage(Context context, long threadId, StringBuilder sb) {
        if (Log.isLoggable("Mms:app", 2)) {
            LogTag.debug("readDraftMmsMessage tid=%d", threadId);
        }

        Cursor c = null;
        Uri uriToSelectOn = null;
        Uri out = null;
        
        ContentResolver cr = context.getContentResolver();
        // In IP mode the query goes to the system draft URI with the IP parameter, using the
        // offset thread id converted back. The returned URI is built on the app's own draft box,
        // which load leaves in place without moving.
        if (CommonUtils.getInstance(context).getSupportIpMessaging())
        {
        	uriToSelectOn = UriDeclarationsMsg.TMMms.Draft.CONTENT_URI;
            String SELECTION = "thread_id = " + CommonUtils.revertOffsetID(threadId);
            Uri qu_uri = CommonUtils.appendIPParameter(Telephony.Mms.Draft.CONTENT_URI);
            c = SqliteWrapper.query(context, cr, qu_uri, MMS_DRAFT_PROJECTION, SELECTION, null, null);
        }
        else
        {
        	uriToSelectOn = Telephony.Mms.Draft.CONTENT_URI;
            String SELECTION = "thread_id = " + threadId;
            c = SqliteWrapper.query(context, cr, Telephony.Mms.Draft.CONTENT_URI, MMS_DRAFT_PROJECTION, SELECTION, null, null);
        }

        try 
        {
            // Only the first row is used if the thread has several drafts.
            if (c.moveToFirst()) 
            {
                // Get the draft mms message.
                out = ContentUris.withAppendedId(uriToSelectOn, c.getLong(MMS_ID_INDEX));

                // Fill in the subject.
                String subject = c.getString(MMS_SUBJECT_INDEX);
                if (subject != null) {
                    sb.append(subject);
                }
            }
        } 
        finally 
        {
            c.close();
        }
        return out;
    }
    
    /**
     * The order must match MMS_ID_INDEX and MMS_SUBJECT_INDEX.
     */
    private static final String[] MMS_DRAFT_PROJECTION = {
        "_id", 
        "sub",
    };

    /**
     * Builds an MMS send request addressed to the conversation's numbers, with a subject only when
     * it is non-empty.
     */
    public static SendReq makeSendReq(Conversation conv, CharSequence subject) {
        String[] dests = conv.getRecipients().getNumbers(true);
        TelephonyManager tm = 
            (TelephonyManager) conv.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // On CDMA phones the leading plus is removed from each number.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            dests = MessageUtils.removePlusPrefix(dests);
        } 
        
        SendReq req = new SendReq();
        EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(dests);
        // When encodeStrings gives null, the request has no To field.
        if (encodedNumbers != null) {
            req.setTo(encodedNumbers);
        }

        if (!TextUtils.isEmpty(subject)) {
            req.setSubject(new EncodedStringValue(subject.toString()));
        }
        
        // The date is in whole seconds since the epoch, not milliseconds.
        req.setDate(System.currentTimeMillis() / 1000);
        return req;
    }
    
    /**
     * Runs on a worker thread. It tells the listener before and after, sends through
     * SmsMessageSender with this message's priority, and trims old messages in the thread. A
     * failed send is only logged, and onMessageSent is still called.
     */
    private void sendSmsWorker(Conversation conv, String text, String transDisplayText, int sndMode) {
        mStatusListener.onPreMessageSent();
        // ensureThreadId creates the thread if needed, and that thread's MMS draft is then
        // dropped.
        long threadId = conv.ensureThreadId();
        String[] dests = conv.getRecipients().getNumbers();
        asyncDeleteDraftMmsMessage(threadId);

        MessageSender sender = new SmsMessageSender(mContext, dests, text, transDisplayText,
                threadId, _priority);
        try {
            sender.sendMessage(threadId);
            
            // Make sure this thread isn't over the limits in message count
            Recycler.getSmsRecycler().deleteOldMessagesByThreadId(mContext, threadId);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to send SMS message, threadId=" + threadId, e);
        }

        mStatusListener.onMessageSent();
    }

    public void setVideosParams(final int startTime, final int endTime){
    }

    /**
     * Builds the IP payload with a fresh unique id and hands it to the matching transport: group
     * conversations first, then broadcasts, then single conversations. The request ids 2 and 4 set
     * here are what onFailure switches on.
     */
    private void sendIPSmsWorker(Conversation conv, String text, String transDisplayText,
            String subject, String ipMessageText, long serId, int sndType) {

        Log.d("WorkingMessage", "sendIPSmsWorker- ip msg text ");
        mStatusListener.onPreMessageSent();
        String[] dests = conv.getRecipients().getNumbers();
        // ensureLocalThreadId is called inside this log argument, which is always evaluated. This
        // line therefore also makes sure the local thread exists before the payload is built; keep
        // the call if the log is removed.
        Log.d("WorkingMessage", "sendIPSmsWorker- threadId after ensure  = " + conv.ensureLocalThreadId());
        Object data = TMSendIPMessageManager.prepareSendingMessage(dests, text, transDisplayText,
                _priority, conv, subject, ipMessageText, mContext, serId, sndType,
                CommonUtils.generateUniqueID(), false);
        if (conv.getGroupId() > 0){
            Log.d("WorkingMessage", "sendIPSmsWorker- GET_SEND_GROUP_MESSAGE_REQUEST");
            // Groups are checked before broadcasts, so a conversation with both ids goes out as a
            // group message.
            TMRequest request = TMNetworkManager.getInstance().TMGetSendGroupMessageRequest(mContext,this, data);
            request.setID(2);
        }
        else if (conv.broadcastId > 0){
            Log.d("WorkingMessage", "sendIPSmsWorker- GET_SEND_BROADCAST_MESSAGE_REQUEST");
            TMRequest request = TMNetworkManager.getInstance().TMGetSendBroadcastMessageRequest(mContext,this, data);
            request.setID(4);
        }
        else {
            Log.d("WorkingMessage", "sendIPSmsWorker- IS_ALIVE_REQUEST_ID");
            // Single conversations skip the TMRequest path and use SendHandler with the map
            // payload.
            new SendHandler(mContext, (HashMap) data, this).prepareToSendMessage();
        }

        // Make sure this thread isn't over the limits in message count
        try {
            // Trimming errors are ignored, so the listener is still told the message was sent.
            Recycler.getSmsRecycler().deleteOldMessagesByThreadId(mContext, conv.getThreadId());
        } catch (Exception e) {
        }

        mStatusListener.onMessageSent();
    }

    private void sendEmail(final String add_str, final String mail_string)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]
                { add_str });
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sms received");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mail_string);
                Intent chooser = Intent.createChooser(emailIntent, "Send mail...");
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(chooser);
            }
        }).start();
    }
    
    /**
     * Returns the body of the thread's SMS draft, or an empty string when the thread id is not
     * positive or no draft exists. It then deletes the draft rows on a background thread, so
     * reading consumes the draft.
     */
    private static String readDraftSmsMessage(final Context context, long threadId,
    		final Conversation conv) {
        if (Log.isLoggable("Mms:app", 2)) {
            LogTag.debug("readDraftSmsMessage tid=%d", threadId);
        }

        final ContentResolver cr = context.getContentResolver();
        String body = "";

        if (threadId <= 0) {
            return body;
        }
        Uri thread_uri = ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId);
        Cursor c = SqliteWrapper.query(context, cr, thread_uri, SMS_BODY_PROJECTION, SMS_DRAFT_WHERE, null, null);

        try {
            // Only the first draft row is read.
            if (c.moveToFirst()) {
                // Get the draft sms message.
                body = c.getString(SMS_BODY_INDEX);
            }
        }
        finally {
            c.close();
        }
        // Now that we have the sms draft message, delete the draft asynchronously.
        final Uri threadUri = thread_uri;
        new Thread(new Runnable() {
            public void run() {
                // Locks the Context object, the same lock asyncUpdateDraftSmsMessage takes on its
                // own context. When both share one Context, this delete and a new draft insert do
                // not interleave.
                synchronized(context){
                    SqliteWrapper.delete(context, cr, threadUri, SMS_DRAFT_WHERE, null);
                    // If the thread was deleted during this threads processing, then reset
                    // the thread id since nothing is associated with it.
                    if (conv.getMessageCount() == 0) {
                        // A thread left with no messages loses its id, and other screens hear
                        // about it through the background event broadcast.
                        conv.clearThreadId();
                        sendBroadcastIntent(context);
                    }
                }
            }
        }).start();
        return body;
    }
    
    /**
     * Sends a broadcast to other activities to notify that
     * the message was sent or discarded
     */
    private static void sendBroadcastIntent(Context context) {
        Intent intent = new Intent("com.tm.mms.BACKGROUND_EVENT");
        intent.putExtra("EXTRA", 18);
        context.sendBroadcast(intent);
    }

    private static final String[] SMS_BODY_PROJECTION = { "body", };

    private static final int SMS_BODY_INDEX = 0;

    /**
     * Runs on a new thread under the mContext lock. The thread id is created if needed (local in
     * IP mode, system in native mode) before the draft flag is set and the row is inserted.
     */
    private void asyncUpdateDraftSmsMessage(final Conversation conv, final String contents) {
        new Thread(new Runnable() {
            public void run() {
            	synchronized(mContext)
            	{
            		long threadId;
                    if (CommonUtils.getInstance(mContext).getSupportIpMessaging())
                    	threadId = conv.ensureLocalThreadId();
                    else
                    	threadId = conv.ensureThreadId();
                    conv.setDraftState(true);
                    
                    updateDraftSmsMessage(threadId, contents);
            	}
            }
        }).start();
    }


    /**
     * Inserts a new type 3 draft row for the thread and never updates an existing one.
     * Non-positive ids write nothing.
     */
    private void updateDraftSmsMessage(long threadId, String contents) {
        if (Log.isLoggable("Mms:app", 2)) {
            LogTag.debug("updateDraftSmsMessage tid=%d, contents=\"%s\"", threadId, contents);
        }
        boolean isIP = CommonUtils.getInstance(mContext).getSupportIpMessaging();
        if (threadId <= 0) {
            return;
        }

        ContentValues values = new ContentValues(3);
        // The stored thread_id is converted back from the offset form with revertOffsetID.
        values.put("thread_id", CommonUtils.revertOffsetID(threadId));
        values.put("body", contents);
        values.put("type", 3);
        Uri.Builder b = Telephony.Sms.CONTENT_URI.buildUpon();
        if (isIP)
        	CommonUtils.appendIPParameter(b);
        SqliteWrapper.insert(mContext, mContentResolver, b.build(), values);
        // Native mode also drops the thread's MMS draft, a no-op in this class; IP mode keeps it.
        if (!isIP)
        	asyncDeleteDraftMmsMessage(threadId);
    }
    
    public IPMultimedia getMultimedia()
    {
    	return null;
    }
    
    public Presenter present(Presenter presenter, SlideViewInterface view) 
    {
    	return null;
    }
    
    public boolean confirmAttachmentFilesExistence(Context context) 
    {
    	return false;
    }

    /**
     * Any successful request refreshes observers and resets the network service's waiting time.
     */
    @Override
    public void onSuccess(TMRequest request, Object data)/*Request callbacks*/ {

        CommonUtils.sendObserverEvent(mContext);
        NetworkService.resetWaitingTime();
    }

    @Override
    public void onFailure(TMRequest request, Object data)/*Request callbacks*/ {
        // Handles failures for the request ids this class sets (2, 3, 4) and for id 1. data must
        // be the HashMap payload, and every path ends by notifying observers.
        HashMap dataMap = (HashMap) CommonUtils.uncheckedCast(data);
        // For id 1 in IP-only mode, without a Wi-Fi or 3G link the message is marked with id 1 and
        // a retry job is scheduled. With a link, an Integer 66 under key 99 gets the exception
        // retry job and anything else is reported as failed. When connected, the map must hold an
        // Integer under key 99, because it is unboxed.
        if (request.getID() == 1) {
            if (CommonUtils.getInstance(mContext).onlyIpMessaing()) {
                if (!CommonUtils.isWifiOr3GConnection(mContext)) {
                    TMRequestRetrier.signTheMsg(dataMap, mContext, 1);
                    NetworkService.scheduleJob(mContext);
                } else {
                    if ((Integer) dataMap.get(99) == 66) {
                        TMRequestRetrier.signTheMsg(dataMap, mContext, 1);
                        NetworkService.scheduleJobForException(mContext);
                    } else {
                        TMSendIPMessageManager.handleFailedToSend(mContext, dataMap);
                    }
                }
            } else {
                // When IP is not the only transport, the message moves to the native store
                // instead: as multimedia when key 15 is present, as SMS otherwise.
                if (dataMap.get(15) != null) {
                    TMSendIPMessageManager.moveIpMultiMediaToNative(mContext, dataMap, false);
                } else {
                    TMSendIPMessageManager.moveIpSmsToNative(mContext, dataMap);
                }
            }
        } else {

            if (request.getID() == 2 ||
                    request.getID() == 3 ||
                    request.getID() == 4) {

                // reqId ends up equal to the request id for 2, 3 and 4.
                int reqId = 0;
                switch (request.getID()) {
                    case 3: {
                        reqId = 3;
                    }
                    break;
                    case 2: {
                        reqId = 2;
                    }
                    break;
                    case 4: {
                        reqId = 4;
                    }
                    break;
                }

                // Marked before the connectivity check, so the 66 case marks it a second time.
                TMRequestRetrier.signTheMsg(dataMap, mContext,reqId);
                if (!CommonUtils.isWifiOr3GConnection(mContext)) {
                    NetworkService.scheduleJob(mContext);
                } else {
                    if ((Integer) dataMap.get(99) == 66) {
                        TMRequestRetrier.signTheMsg(dataMap, mContext, reqId);
                        NetworkService.scheduleJobForException(mContext);
                    } else {
                        TMSendIPMessageManager.handleFailedToSend(mContext, dataMap);
                    }
                }
            }
        }

        CommonUtils.sendObserverEvent(mContext);
    }

}
