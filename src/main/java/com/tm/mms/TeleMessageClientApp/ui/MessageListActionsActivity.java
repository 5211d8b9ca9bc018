/*
 * Provides the message-list actions that concrete activities share: forwarding, copying, locking,
 * and acting on links found in a message body. getUris finds link text with Linkify, and cutPrefix
 * and parseUri remove repeats and classify it into URI_TYPES pairs. A tapped link goes through
 * handleLinkClick to showSecondDialog, and handleClickItem runs the ACTIONS entry the user picks.
 * Forwarding starts at forwardMessageMethod, which either forwards at once or asks the subclass's
 * showFirstDialog for a target, and ends in forwardMessage launching the forward screen.
 * Subclasses supply showFirstDialog and may override afterMessageLocked and exitEditMode, which
 * run after a lock update and when the link dialog closes.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ExceedMessageSizeException;
import com.UnsupportContentTypeException;
import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMessageItem;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.pdu.EncodedStringValue;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pdu.SendReq;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class reflects a message lists actions activity
 * 
 * 
 */
public abstract class MessageListActionsActivity extends ActivityBase {

    private static final String TAG = "MessageListActionsActivity";

    /**
     * Set to true on the background thread when a lock or unlock update starts; nothing in this
     * class sets it back to false.
     */
    protected boolean _afterLock;

    /**
     * Cleared by forward before the forward screen is launched; this class never sets it to true.
     */
    protected boolean _needToSaveDraft;

    /**
     * Link kinds produced by parseUri: URL for http, URLS for https, EMAIL for mailto and PHONE
     * for tel. OTHER is never produced here and would fall into the phone branch of
     * showSecondDialog.
     */
    protected enum URI_TYPES {
        EMAIL, PHONE, URL, URLS, OTHER
    }

    /**
     * Opens the forward dialog from dialog list
     * 
     * @param msgItem
     *            - the related message
     */
    protected void forwardMessageMethod(final MessageItem msgItem) {
        // Multimedia messages skip the target picker and forward with no preset address. So do
        // text messages that have no callback number and no usable link.
        if (msgItem.isMms() || !isForwardMenuEnable(msgItem)) {
            forward(null, msgItem);
            return;
        }
        // Otherwise the subclass shows the picker of forward targets, and its choice is expected
        // to come back through forward.
        showFirstDialog(true);
    }

    /**
     * Entry point for a picked forward target. An empty value and the new-recipient label both
     * mean no preset address, so forwardMessage gets null and adds no sms_address.
     */
    protected void forward(String numberOrEmail, MessageItem msgItem) {
        _needToSaveDraft = false;
        if (TextUtils.isEmpty(numberOrEmail) || numberOrEmail.equalsIgnoreCase(getString(R.string.new_recepient))) {
            numberOrEmail = null;
        }
        forwardMessage(msgItem, numberOrEmail, this);
    }

    /**
     * Decides whether a text message has any forward target. Under IP-only messaging, only a
     * callback number or a tel link that CommonUtils.isTmNumber accepts counts. Otherwise any
     * callback number or any link counts, web and mail links included.
     */
    private boolean isForwardMenuEnable(MessageItem msgItem) {
        boolean function = CommonUtils.getInstance(this).onlyIpMessaing();

        String callbackNumber = getCallbackNumber(msgItem);
        ArrayList<String> uris = getUris(msgItem);

        if (TextUtils.isEmpty(callbackNumber) && uris.size() == 0) {
            return false;
        }
        if (function) {
            if (!TextUtils.isEmpty(callbackNumber)) {
                if (CommonUtils.isTmNumber(this, callbackNumber)) {
                    return true;
                }
            }

            // cutPrefix empties uris as it works; the list is not read again after this point.
            ArrayList<Pair<URI_TYPES, String>> loc = cutPrefix(uris);
            for (Pair<URI_TYPES, String> p : loc) {
                if (p.first == URI_TYPES.PHONE && CommonUtils.isTmNumber(this, p.second)) {
                    return true;
                }
            }

            return false;
        } else if (uris.size() > 0 || !TextUtils.isEmpty(callbackNumber)) {
            return true;
        }

        return false;
    }

    /**
     * For a split message, the parts are tried in order and the first part with a non-null
     * callback number wins; the split branch stays null when no part yields one. Other messages
     * are looked up by message id and timestamp.
     */
    private String getCallbackNumber(MessageItem msgItem) {
        String callbackNumber = null;
        if (msgItem instanceof SplitMessageItem) {
            ArrayList<Long> ids = new ArrayList<Long>(((SplitMessageItem) msgItem).getMessagesId());
            int i = 0;
            while (callbackNumber == null && i < ids.size()) {
                callbackNumber = CallbackStorage.getCallbackNumberByMsgId(ids.get(i++), this).first;
            }
        } else {
            callbackNumber = CallbackStorage.getCallbackNumberByMsgIdAndTS(msgItem.getMessageId(),
                    msgItem.getTimeStamp(), this);
        }
        return callbackNumber;
    }

    /**
     * Builds the forward intent and opens the forward screen. Text and split messages carry the
     * prefixed body, plus any auto signature, in sms_body. Multimedia messages also get a draft
     * copy whose uri travels as msg_uri. callbackNumber becomes sms_address unless it is null or
     * the forward-to-new-address label.
     */
    protected static void forwardMessage(MessageItem msgItem, String callbackNumber, Context activity) {
        // Thread id 0 gives an intent aimed at ComposeMessageActivity; setClassName below replaces
        // that target with the forward screen.
        Intent intent = createIntent(activity, 0);
        intent.putExtra("exit_on_sent", true);
        intent.putExtra("forwarded_message", true);
        if (msgItem.mType.equals("sms") || msgItem.mType.equals("split")) {
            // Example: body "hi" yields "\n" + forward prefix + " hi". With auto signature on,
            // "\n" plus the signature is put in front of that.
            String body = "\n" + activity.getString(R.string.forward_prefix) + " " + msgItem.mBody;
            intent.putExtra("sms_body", addAutoSignatureOnMenuCommand(new StringBuffer(body), activity));
            if (callbackNumber != null
                    && !callbackNumber.equals(activity.getString(R.string.menu_forward_to_new_address))) {
                intent.putExtra("sms_address", callbackNumber);
            }
        } else {
            // Forward message.
            String subject = activity.getString(R.string.forward_prefix);
            if (msgItem.mSubject != null) {
                subject += msgItem.mSubject;
            }

            // The multimedia body is also sent as text after "FWD:\n", using an empty string when
            // the message has none.
            intent.putExtra("sms_body", "FWD:\n" + (TextUtils.isEmpty(msgItem.mBody) ? "" : msgItem.mBody));
            if (callbackNumber != null
                    && !callbackNumber.equals(activity.getString(R.string.menu_forward_to_new_address))) {
                intent.putExtra("sms_address", callbackNumber);
            }

            // With IP messaging, IPMultimedia builds the draft. Otherwise the slideshow is copied
            // into a SendReq that PduPersister writes to the MMS draft box.
            Uri uri = null;
            if (CommonUtils.getInstance(activity).getSupportIpMessaging()) {
                try {

                    uri = IPMultimedia.createNewDraftFromMsgItem(activity, msgItem, callbackNumber, subject);

                } catch (UnsupportContentTypeException e) {
                    Log.e(TAG, "Failed to copy message: " + msgItem.mMessageUri, e);
                    CommonUtils.makeToast(activity, null, R.string.cannot_save_message);
                    return;
                } catch (ExceedMessageSizeException e) {
                    Log.e(TAG, "Failed to copy message: " + msgItem.mMessageUri, e);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to copy message: " + msgItem.mMessageUri, e);
                    CommonUtils.makeToast(activity, null, R.string.cannot_save_message);
                    return;
                }

            } else {
                try {
                    SendReq sendReq = new SendReq();
                    sendReq.setSubject(new EncodedStringValue(subject));
                    sendReq.setBody(msgItem.mSlideshow.makeCopy(activity));
                    PduPersister persister = PduPersister.getPduPersister(activity);
                    uri = persister.persist(sendReq, Telephony.Mms.Draft.CONTENT_URI);
                } catch (MmsException e) {
                    Log.e(TAG, "Failed to copy message: " + msgItem.mMessageUri, e);
                    CommonUtils.makeToast(activity, null, R.string.cannot_save_message);
                    return;
                }
            }

            intent.putExtra("msg_uri", uri);
        }
        intent.setClassName(activity, "com.tm.mms.TeleMessageClientApp.ui.ForwardMessageActivity");
        activity.startActivity(intent);
    }

    /**
     * Returns an ACTION_VIEW intent that opens the given conversation when threadId is positive,
     * or the compose screen when threadId is zero or negative.
     */
    protected static Intent createIntent(Context context, long threadId) {
        Log.d(TAG, "createIntent(Context context, long threadId)");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (threadId > 0) {
            intent.setData(Conversation.getUri(threadId));
        } else {
            intent.setComponent(new ComponentName(context, ComposeMessageActivity.class));
        }

        return intent;
    }

    /**
     * When the auto-signature preference is on, prepends "\n" plus the stored signature to the
     * buffer, changing the passed buffer itself. It then returns the buffer's text.
     */
    protected static String addAutoSignatureOnMenuCommand(StringBuffer draf, Context context) {
        boolean autoSignature = PrefManager.getBooleanPref(context, R.string.pref_auto_signature_key, false);
        if (autoSignature) {
            String signature = "\n" + SignatureUtils.getSignature(context);
            draf.insert(0, signature);
        }
        return draf.toString();
    }

    /**
     * Displays the copy dialog at the first time
     * 
     * @param msgItem
     */
    public void startCopyDialog(final MessageItem msgItem) {
        // The dialog cannot be cancelled with back. Pressing OK dismisses it, stores true for the
        // copy_dialog preference, and only then copies the body.
        new AlertDialog.Builder(this).setMessage(R.string.copy_dialog_text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PrefManager.setBooleanPref(MessageListActionsActivity.this, R.string.copy_dialog, true);
                        copyTextMessage(msgItem);
                    }
                }).setCancelable(false).show();
    }

    /**
     * A null item does nothing: there is no copy and no toast.
     */
    protected void copyTextMessage(MessageItem msgItem) {
        if (msgItem != null) {
            copyToClipboard(msgItem.getmBody());
            CommonUtils.makeToast(getBaseContext(), null, R.string.copied);
        }
    }

    /**
     * Attaches a text to Clipboard
     */
    protected void copyToClipboard(String txt) {
        // Replaces the primary clip with the plain text and then stores true for the
        // pastItemtoClipBoard preference.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("TeleMessageText", txt);
        clipboard.setPrimaryClip(clip);

        PrefManager.setBooleanPref(this, R.string.pastItemtoClipBoard, true);
    }

    /**
     * An event has been released to lock or unlock a message.
     * 
     * @param msgItem
     * @param lock
     */
    protected void lockMessage(MessageItem msgItem, boolean lock) {
        // The in-memory flag changes at once, before the database update finishes on the
        // background thread.
        msgItem.mLocked = lock;

        Uri uri;
        // Any type other than "sms" is written through the MMS uri, and IP multimedia messages
        // also get the IP parameter appended.
        if ("sms".equals(msgItem.mType)) {
            uri = Telephony.Sms.CONTENT_URI;
        } else {
            uri = Telephony.Mms.CONTENT_URI;
        }
        if (msgItem.isIPMessage() && msgItem.isMms()) {
            uri = CommonUtils.appendIPParameter(ContentUris.withAppendedId(uri, msgItem.mMsgId));
        } else {
            uri = ContentUris.withAppendedId(uri, msgItem.mMsgId);
        }
        final ContentValues values = new ContentValues(1);
        values.put("locked", lock ? 1 : 0);
        final Uri lockUri = uri;
        // The update runs off the calling thread. _afterLock is set first and then the row is
        // updated. After that, afterMessageLocked starts on a further thread and the observer
        // event is sent, so the hook and the event have no fixed order between them.
        new Thread(new Runnable() {

            @Override
            public void run() {
                _afterLock = true;
                SqliteWrapper.update(MessageListActionsActivity.this, getContentResolver(),
                        lockUri, values, null, null);

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        afterMessageLocked();
                    }
                }).start();

                CommonUtils.sendObserverEvent(MessageListActionsActivity.this);

            }
        }).start();
    }

    /**
     * Empty hook for subclasses; it runs on a background thread, not on the UI thread.
     */
    protected void afterMessageLocked() {

    }

    /**
     * Runs Linkify with all link kinds over the body and hands the resulting URLSpan array to
     * MessageUtils.extractUris. A null body becomes the text "null" through the concatenation, and
     * that text holds no links.
     */
    protected ArrayList<String> getUris(MessageItem msg) {
        String body = msg.mBody;

        StringBuilder builder = new StringBuilder("" + body);
        SpannableString spannable = new SpannableString(builder);

        Linkify.addLinks(spannable, Linkify.ALL);
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        return MessageUtils.extractUris(spans);
    }

    /**
     * Prepares the forward picker list in place. It puts a PHONE entry with the new-recipient
     * label first and drops plain http entries. It also drops mail entries under IP-only
     * messaging; https entries are kept.
     */
    protected void editListToForwad(ArrayList<Pair<URI_TYPES, String>> loc) {

        Pair<URI_TYPES, String> newRecepient = new Pair<URI_TYPES, String>(URI_TYPES.PHONE,
                getString(R.string.new_recepient));
        loc.add(0, newRecepient);

        Iterator<Pair<URI_TYPES, String>> it = loc.iterator();

        while (it.hasNext()) {
            Pair<URI_TYPES, String> pair = it.next();
            if (pair.first == URI_TYPES.URL) {
                it.remove();

            }
            if (pair.first == URI_TYPES.EMAIL) {
                if (CommonUtils.getInstance(this).onlyIpMessaing()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Turns raw link strings into typed pairs in first-seen order with repeats removed. Example:
     * ["tel:5","tel:5","mailto:a@b"] gives [(PHONE,"5"),(EMAIL,"a@b")]. The input list ends up
     * empty, and strings that parseUri rejects are dropped.
     */
    protected ArrayList<Pair<URI_TYPES, String>> cutPrefix(ArrayList<String> uris) {

        ArrayList<Pair<URI_TYPES, String>> loc = new ArrayList<Pair<URI_TYPES, String>>();

        while (uris.size() > 0) {
            Log.d(TAG, "adding" + uris.get(0));

            String uriToDecode = uris.remove(0);

            // Removes every later copy of the same string, so each link appears at most once in
            // the result.
            while (uris.contains(uriToDecode)) {
                uris.remove(uriToDecode);
            }

            Pair<URI_TYPES, String> pair = parseUri(uriToDecode);

            if (pair != null) {
                loc.add(pair);
            }
        }
        return loc;
    }

    protected Pair<URI_TYPES, String> parseUri(String uri) {

        String prefix = null;
        int sep = uri.indexOf(":");
        Pair<URI_TYPES, String> ret = null;
        if (sep >= 0) {
            prefix = uri.substring(0, sep);
            uri = uri.substring(sep + 1);
        }
        if ("mailto".equalsIgnoreCase(prefix)) {
            ret = new Pair<URI_TYPES, String>(URI_TYPES.EMAIL, uri);
        } else if ("tel".equalsIgnoreCase(prefix)) {
            ret = new Pair<URI_TYPES, String>(URI_TYPES.PHONE, uri);
        } else if ("http".equalsIgnoreCase(prefix)) {
            String str = uri.substring(2);
            ret = new Pair<URI_TYPES, String>(URI_TYPES.URL, str);
        } else if ("https".equalsIgnoreCase(prefix)) {
            String str = uri.substring(2);
            ret = new Pair<URI_TYPES, String>(URI_TYPES.URLS, str);
        }

        return ret;
    }

    /**
     * Links that parseUri rejects are ignored. Recognised ones open the action dialog with their
     * type and their text after the scheme.
     */
    public void handleLinkClick(String uri) {
        Pair<URI_TYPES, String> pair = parseUri(uri);
        if (pair != null) {
            showSecondDialog(pair.first, pair.second);
        }
    }

    /**
     * Shows the forward target picker; forwardMessageMethod passes true here.
     */
    public abstract void showFirstDialog(boolean editable);

    /**
     * This is a enum that represents all actions that can be executed when tap
     * on emeil/phone/etc.
     * 
     */
    public enum ACTIONS {

        /**
         * Each entry holds an id, an English label, an icon drawable and a string resource, and
         * the dialog shows the string resource, not the label. CANCEL has icon -1, which is never
         * loaded because its row hides the icon panel. OPENS and ADD_TO_CONTACT_S are the https
         * forms of OPEN and ADD_TO_CONTACT.
         */
        ADD_TO_CONTACT(0, "Add to contacts", R.drawable.contact, R.string.add_to_contacts), OPEN(1, "Open",
                R.drawable.site, R.string.open), SEND_EMAIL(2, "Send Email", R.drawable.to_mail,
                R.string.send_email), SEND_MESSAGE(3, "Send message", R.drawable.bubble, R.string.send_message), CALL(4,
                "Call", R.drawable.call, R.string.do_call), CANCEL(5, "Cancel", -1, R.string.cancel),
        OPENS(6, "Open", R.drawable.site, R.string.open), ADD_TO_CONTACT_S(7, "Add to contacts", R.drawable.contact,
                R.string.add_to_contacts), BLOCK_NUMBER(8, "Block number", R.drawable.block_calls_icon_37,
                R.string.block_number_no_number), UN_BLOCK_NUMBER(9, "unblock number",
                R.drawable.block_calls_icon_37, R.string.unblock_number_no_number), COPY(10,
                "copy", R.drawable.ic_copy, R.string.copy);

        private final String explain;
        private final int id;
        private final int res;
        /**
         * The text that showSecondDialog actually displays for the entry.
         */
        private final int explainResId;

        /**
         * Constructor
         * 
         * @param id
         * @param explain
         * @param res
         *            Id of the drawable resource icon
         */
        ACTIONS(int id, String explain, int res, int explainResId) {
            this.id = id;
            this.explain = explain;
            this.res = res;
            this.explainResId = explainResId;
        }

        public int getId() {
            return id;
        }

        public String getExplain() {
            return explain;
        }

        public int getRes() {
            return res;
        }

        public int getExplainResId() {
            return explainResId;
        }
    }

    /**
     * Runs the chosen action on the link text from showSecondDialog. CANCEL matches no branch and
     * does nothing.
     */
    protected void handleClickItem(ACTIONS action, String uriStr) {
        if (action == ACTIONS.OPEN) {
            openUrl(uriStr, false);
        } else if (action == ACTIONS.OPENS) {
            openUrl(uriStr, true);
        } else if (action == ACTIONS.CALL) {
            makeCall(uriStr);
        } else if (action == ACTIONS.SEND_MESSAGE) {
            // Under IP-only messaging, a number that isTmNumber accepts opens an in-app
            // conversation, and so does any number when hasEnterpriseNumber is true. Other numbers
            // go to an external SMS app chooser.
            if (CommonUtils.getInstance(this).onlyIpMessaing()) {
                if (CommonUtils.isTmNumber(this, uriStr) || CommonUtils.hasEnterpriseNumber(this)) {
                    sendToOtherContact(uriStr);
                } else {
                    sendByOtherApp(uriStr);
                }
            } else {
                sendToOtherContact(uriStr);
            }
        } else if (action == ACTIONS.SEND_EMAIL) {
            // Under IP-only messaging, email goes to an external mail app; otherwise it opens an
            // in-app conversation.
            if (CommonUtils.getInstance(this).onlyIpMessaing()) {
                sendMailByIntent(uriStr);
            } else {
                sendToOtherContact(uriStr);
            }
        } else if (action == ACTIONS.ADD_TO_CONTACT || action == ACTIONS.ADD_TO_CONTACT_S) {
            addToContact(uriStr, action == ACTIONS.ADD_TO_CONTACT_S);
        } else if (action == ACTIONS.BLOCK_NUMBER) {
            // Blocking asks for confirmation first, and answering no just closes the dialog. The
            // storage call passes thread id 0 and names the number by its text.
            AlertDialog.Builder builder = new AlertDialog.Builder(MessageListActionsActivity.this);
            builder.setMessage(getString(R.string.confirm_block_number, uriStr));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ThreadsStorage.getInstance(getApplicationContext()).updateBlockNumber(getApplicationContext(), 0L,
                            uriStr, true);
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.show();

        } else if (action == ACTIONS.UN_BLOCK_NUMBER) {
            // Unblocking runs at once, with no confirmation.
            ThreadsStorage.getInstance(getApplicationContext()).updateBlockNumber(getApplicationContext(), 0L, uriStr,
                    false);

        } else if (action == ACTIONS.COPY) {

            // Uses the same clipboard steps as copyToClipboard, applied to the link text.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

            ClipData clip = ClipData.newPlainText("TeleMessageText", uriStr);
            clipboard.setPrimaryClip(clip);

            PrefManager.setBooleanPref(this, R.string.pastItemtoClipBoard, true);

        }
    }

    protected void addToContact(String uri, boolean https) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType("vnd.android.cursor.item/contact");

        if (Telephony.Mms.isEmailAddress(uri)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, uri);
        } else if (Telephony.Mms.isPhoneNumber(uri)) {

            intent.putExtra(ContactsContract.Intents.Insert.PHONE, uri);
        } else {

            String value = uri;

            ArrayList<ContentValues> contactData = new ArrayList<ContentValues>();

            ContentValues websiteRow = new ContentValues();

            websiteRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);

            if (!(value.startsWith("https://") || value.startsWith("http://"))) {
                value = ((https) ? "https://" : "http://") + uri;
            }

            websiteRow.put(ContactsContract.CommonDataKinds.Website.URL, value);

            websiteRow.put(ContactsContract.CommonDataKinds.Website.TYPE,
                    ContactsContract.CommonDataKinds.Website.TYPE_HOME);

            contactData.add(websiteRow);

            intent.putExtra(ContactsContract.Intents.Insert.DATA, contactData);

        }

        startActivity(intent);

    }

    /**
     * Opens a chooser of SMS apps addressed to the number with an empty body; sendMailByIntent
     * uses the same request code 10.
     */
    protected void sendByOtherApp(String number) {
        Uri uri = Uri.parse("smsto:" + number);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", "");
        startActivityForResult(Intent.createChooser(it, null), 10);
    }

    /**
     * Passes the address both as a mailto: uri and as EXTRA_EMAIL, then launches a chooser with
     * request code 10.
     */
    protected void sendMailByIntent(String uri) {
        String fullEmail = "mailto:" + uri;
        Uri emailUri = Uri.parse(fullEmail);
        Intent it = new Intent(Intent.ACTION_SENDTO, emailUri);
        it.putExtra(Intent.EXTRA_EMAIL, new String[] { uri });
        startActivityForResult(Intent.createChooser(it, null), 10);
    }

    protected void openUrl(String uri, boolean https) {
        String fullPath = uri;
        if (!(fullPath.startsWith("https://") || fullPath.startsWith("http://"))) {
            String pref = (https) ? "https://" : "http://";
            fullPath = pref + uri;
        }
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullPath));
        startActivity(webIntent);
    }

    protected void makeCall(final String uri) {
        WebRtcHelper.startColling(this, uri);
    }

    /**
     * Opens the in-app conversation for the address, creating a thread when needed. If the
     * conversation has no messages, a sent IP message with the new_chat text and the server time
     * is added first. The cached conversation is then removed, loaded again through
     * Conversation.get, and an observer event is sent.
     */
    protected void sendToOtherContact(final String uri) {
        boolean createThreadID = true;
        Conversation conv = Conversation.getConversation(this, uri, createThreadID);
        long count = conv.getMessageCount();
        if (count == 0) {
            Uri.Builder addTounreadContacts = Uri.parse("content://sms/sent").buildUpon();
            CommonUtils.appendIPParameter(addTounreadContacts);
            Uri uri2 = addTounreadContacts.build();
            long localThreadId = CommonUtils.revertOffsetID(conv.getLocalThreadId());
            String messageContent = getString(R.string.new_chat);
            long serverCurrentTime = ServerTimeManager.get(this).getAsyncServerTime();
            Telephony.Sms.addIPMessageToUri(TeleMessageAppBase.getTeleMessageAppContext(),
                    TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), uri2, conv.getDisplayNames(),
                    messageContent, null, serverCurrentTime, true, false, localThreadId, 73,
                    0, 0L);

            conv.removeFromCache();

            Conversation.get(this, localThreadId, true);
            CommonUtils.sendObserverEvent(this);
        }

        // The intent targets the forward screen and uses the conversation's first recipient as
        // sms_address, so getRecipients must not be empty.
        Intent intent = createIntent(this, conv.getLocalThreadId());
        intent.putExtra("exit_on_sent", true);
        intent.putExtra("forwarded_message", true);
        intent.putExtra("sms_address", conv.getRecipients().get(0).getNumber());
        intent.setClassName(this, "com.tm.mms.TeleMessageClientApp.ui.ForwardMessageActivity");
        startActivity(intent);
    }

    /**
     * Builds the action list for a link and shows it in a dialog titled with the link text. Web
     * and mail links get two actions. Phones and other types get add, an optional send, call and
     * copy, plus block or unblock for anonymous contacts. CANCEL is always added last.
     */
    protected void showSecondDialog(URI_TYPES type, String uri) {
        final List<ACTIONS> items = new ArrayList<MessageListActionsActivity.ACTIONS>();

        final String uriStr = new String(uri);

        if (type == URI_TYPES.URL) {

            items.add(ACTIONS.ADD_TO_CONTACT);
            items.add(ACTIONS.OPEN);

        } else if (type == URI_TYPES.URLS) {
            items.add(ACTIONS.ADD_TO_CONTACT_S);
            items.add(ACTIONS.OPENS);

        } else if (type == URI_TYPES.EMAIL) {
            items.add(ACTIONS.ADD_TO_CONTACT);
            items.add(ACTIONS.SEND_EMAIL);

        } else {
            items.add(ACTIONS.ADD_TO_CONTACT);
            // Sending is offered only when the flavor allows both forwarding and sending.
            if(FlavorConfig.instance().isAllowForward() && FlavorConfig.instance().isAllowSending()){
                items.add(ACTIONS.SEND_MESSAGE);
            }
            items.add(ACTIONS.CALL);
            items.add(ACTIONS.COPY);
            Contact contact = Contact.get(uri, true);
            // Only anonymous contacts get a block entry. Unblock is offered when the thread's
            // block value is above zero, and a missing thread counts as not blocked.
            if (contact.isAnonymousContact()) {
                ThreadsStorage threadsStorage = ThreadsStorage.getInstance(this);
                ThreadObj threadObj = threadsStorage.getThreadObjByPhone(uri);
                boolean isBlocked = threadObj != null && threadObj.getBlock() > 0;
                if (isBlocked) {
                    items.add(ACTIONS.UN_BLOCK_NUMBER);
                } else {
                    items.add(ACTIONS.BLOCK_NUMBER);
                }
            }
        }
        items.add(ACTIONS.CANCEL);


        // Adapter that inflates its rows itself. CANCEL uses the phase1 panel with text in the
        // link color. Every other action uses the phase2 panel with its icon and black text.
        ArrayAdapter<ACTIONS> adapter = new ArrayAdapter<ACTIONS>(this, R.layout.select_uri_item, items) {
            // One field for the whole adapter, reassigned on every getView call, so it only holds
            // the row drawn last.
            ViewHolder holder;

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A recycled row reuses the holder stored in its view tag instead of looking its
                // views up again.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.select_uri_item, null);
                    holder = new ViewHolder();
                    holder.text = (TextView) convertView.findViewById(R.id.action);
                    holder.image = (ImageView) convertView
                            .findViewById(com.tm.mms.TeleMessageClientApp.clalit.R.id.iv_touch_image_view);
                    holder.expose = (RelativeLayout) convertView.findViewById(R.id.phase2);
                    holder.hide = (RelativeLayout) convertView.findViewById(R.id.phase1);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.action = items.get(position);

                holder.str = getString(holder.action.getExplainResId());
                holder.text.setText(getString(holder.action.getExplainResId()));

                if (holder.action == ACTIONS.CANCEL) {

                    holder.expose.setVisibility(View.GONE);
                    holder.hide.setVisibility(View.VISIBLE);

                    ((TextView) holder.hide.findViewById(R.id.texturi))
                            .setTextColor(MessageListActionsActivity.this.getResources().getColor(R.color.link_color));
                    ((TextView) holder.hide.findViewById(R.id.texturi)).setText(holder.str);

                } else {
                    holder.expose.setVisibility(View.VISIBLE);
                    holder.hide.setVisibility(View.GONE);
                    holder.image.setImageResource(items.get(position).getRes());
                    holder.text.setTextColor(MessageListActionsActivity.this.getResources().getColor(android.R.color.black));

                }

                return convertView;
            }

            class ViewHolder {

                RelativeLayout expose;
                RelativeLayout hide;

                TextView text;
                ImageView image;
                ACTIONS action;
                String str;
            }
        };

        // The title shows the link text as passed in, which for web links has no scheme.
        View customTitleView = getLayoutInflater().inflate(R.layout.custom_title_dialog, null, false);
        TextView tv = (TextView) customTitleView.findViewById(R.id.title);
        tv.setText(uriStr);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every tap, CANCEL included, ends edit mode and dismisses the dialog; only a
                // non-cancel action runs.
                if (items.get(which) != ACTIONS.CANCEL) {
                    handleClickItem(items.get(which), uriStr);
                }
                exitEditMode();
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        // Back or an outside tap also ends edit mode, so both ways of closing the dialog call the
        // hook.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                exitEditMode();

            }
        });
        builder.setCustomTitle(customTitleView);
        AlertDialog dlg = builder.create();
        dlg.show();

    }

    /**
     * Empty hook for subclasses, called when the link dialog closes through a tap or through
     * cancel.
     */
    public void exitEditMode() {

    }
}
