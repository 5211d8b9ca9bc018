/*
 * Runs the popup page for one received SMS or MMS. It shows the body and offers reply, call back,
 * open conversation, delete, view MMS and read-aloud actions. Reply text flows from the edit field
 * through mTextEditorWatcher into mWorkingMessage, which drives the length counter, the send
 * button and the needs-MMS flag. sendMsg then hands the message to WorkingMessage. Message fields
 * such as _phoneNumber, _threadId, _msgId and _isSmsMessage come from PopUpFragmentBase.
 * setupMessages uses views found in setupViews and creates the mWorkingMessage that the watcher
 * writes to, so setupViews must run first, and no reply text may change before setupMessages. Most
 * actions end by asking the IManageFragments listener to remove this page.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsConfig;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SmileyParser;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PopUpFragment extends PopUpFragmentBase implements TextView.OnEditorActionListener, WorkingMessage.MessageStatusListener, TextToSpeech.OnInitListener {
    private Button _sendButton;
    private TextView _textIncomingMsg;
    private TextView _textOutgoing;
    private View _viewMmsBtn;
    private ImageView _imageCallBack;
    private ImageView _imageConversation;
    private ImageView _imageDelete;
    private ImageView _listenBtn;
    private TextView _textCounter;
    private WorkingMessage mWorkingMessage;
    private TextToSpeech _textToSpeech;
    /**
     * Reassigned each time the delete dialog is built; the dialog's Yes handler reads it when
     * pressed.
     */
    private CheckBox dontShow;

    /**
     * The extras go to the base class through setArgs; the listener later receives removefragment
     * calls when this popup is done.
     */
    public static PopUpFragment onNewInstance(Bundle extras, IManageFragments listener) {
        PopUpFragment f = new PopUpFragment();
        f.setArgs(extras);
        f.setListener(listener);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null view from the base class skips the setup below and is returned as is.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            // The MMS button is wired only for MMS messages; for SMS it is taken out of the layout
            // with GONE.
            if (_isSmsMessage) {
                _viewMmsBtn.setVisibility(View.GONE);
            } else {
                _viewMmsBtn.setVisibility(View.VISIBLE);
                _viewMmsBtn.setOnClickListener(new ClickListener());
            }
            //allow scrolling
            _textIncomingMsg.setMovementMethod(new ScrollingMovementMethod());
        }
        return v;
    }

    @Override
    protected LinearLayout getMainLayout(LayoutInflater inflater, ViewGroup container) {
        return (LinearLayout) inflater.inflate(R.layout.receive_msg_popup, container, false);
    }

    @Override
    protected void setupViews(LinearLayout v) {
        super.setupViews(v);
        _sendButton = (Button) v.findViewById(R.id.SendBtn);
        _sendButton = (Button) v.findViewById(R.id.SendBtn);
        _imageCallBack = (ImageView) v.findViewById(R.id.callBack);
        _imageConversation = (ImageView) v.findViewById(R.id.openConversation);
        _imageDelete = (ImageView) v.findViewById(R.id.deleteMsg);
        _listenBtn = (ImageView) v.findViewById(R.id.ListenIV);
        _textIncomingMsg = (TextView) v.findViewById(R.id.MsgContentTV);
        _viewMmsBtn = v.findViewById(R.id.ViewMMsButton);
        _textOutgoing = (TextView) v.findViewById(R.id.ReplyEditText);
        _textCounter = (TextView) v.findViewById(R.id.TextCounterTV);

        // The counter is shown and the Enter-to-send handler wired only when this pref is on.
        // updateSendButtonState is called only from mTextEditorWatcher, which is always attached
        // so that it can re-enable the send button disabled below.
        _textOutgoing.addTextChangedListener(mTextEditorWatcher);
        if (PrefManager.getBooleanPref(getActivity(), R.string.pref_enable_text_counter_key)) {
            _textOutgoing.setOnEditorActionListener(this);
        } else {
            _textCounter.setVisibility(View.GONE);
        }
        //enable after text change
        _sendButton.setEnabled(false);
        _imageCallBack.setOnClickListener(new ClickListener());
        _imageConversation.setOnClickListener(new ClickListener());
        _imageDelete.setOnClickListener(new ClickListener());
        _sendButton.setOnClickListener(new ClickListener());
        _listenBtn.setOnClickListener(new ClickListener());
        checkSpeachAbility();
    }

    @Override
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);
    }

    /**
     * Hides the soft keyboard, then asks the listener to drop this page. With no listener, both
     * steps are skipped and the page stays.
     */
    private void removeThisFragment() {
        if (mListener != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);
            mListener.removefragment(this);
        }
    }

    /**
     * One handler class dispatches on the clicked view id; each button gets its own instance.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.deleteMsg) {
                // When this pref is true, the message is deleted at once. Otherwise the confirm
                // dialog appears, and its skip box can set this pref to true so later deletes go
                // through without asking.
                if (PrefManager.getBooleanPref(getActivity().getApplicationContext(), R.string.pref_popup_ask_delete_key)) {
                    delete();
                } else {
                    showDeleteDialog();
                }
            } else if (view.getId() == R.id.openConversation) {
                // Opens the full thread for this number and thread id, then drops the popup page.
                Intent i = ComposeMessageActivity.createIntent(getActivity(), _phoneNumber, _threadId);
                startActivity(i);
                removeThisFragment();


            } else if (view.getId() == R.id.callBack) {
                // ACTION_CALL places the call directly rather than opening the dialer, and needs
                // the CALL_PHONE permission.
                Intent dialIntent = new Intent(Intent.ACTION_CALL);
                dialIntent.setData(Uri.parse("tel:" + _phoneNumber));
                getActivity().startActivity(dialIntent);
                removeThisFragment();

            } else if (view.getId() == R.id.SendBtn) {
                // The incoming message is marked read even if the reply is empty, since sendMsg
                // only checks the text afterwards.
                markAsRead();
                sendMsg(_phoneNumber, _textOutgoing.getText().toString());
            } else if (view.getId() == R.id.ListenIV) {
                try {
                    // Any earlier engine is shut down before a new one is made, so repeated taps
                    // do not leave several engines running. Speech starts later, in the onInit
                    // callback, once the engine reports that it is ready.
                    if (_textToSpeech != null) {
                        _textToSpeech.shutdown();
                    }
                    _textToSpeech = new TextToSpeech(getActivity(), (PopUpFragment) frag);
                    _textToSpeech.setLanguage(Locale.US);
                } catch (Exception e) {
                    showSpeechUnavailabelDialog();
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);

                }

            } else if (view.getId() == R.id.ViewMMsButton) {
                // Loads this thread's conversation and opens it in compose; unlike the other
                // actions, this one leaves the popup page in place.
                Conversation conv = Conversation.get(getActivity(), _threadId, true);

                Intent intent = ComposeMessageActivity.createIntent(getActivity(), conv, 205, null);

                startActivity(intent);
            }


        }// onClick

    }

    /**
     * Marks the message read only when both the pref is on and the caller asks for it, then
     * finishes the whole host activity rather than just this page.
     */
    private void closePopup(boolean forceMarkAsRead) {
        if (PrefManager.getBooleanPref(getActivity(), R.string.pref_popup_mark_read_key) && forceMarkAsRead) {
            markAsRead();
        }
        // Close the window
        getActivity().finish();

    }

    private void sendMsg(String number, String text) {
        // Null or empty text returns before anything is built or sent.
        if (text == null || text.equals("")) {
            return;
        }
        // The conversation is looked up by recipient number; _threadId only feeds the
        // CommonUtils.isOffsetID flag.
        Conversation conversation = Conversation.get(getActivity(), ContactList.getByNumbers(number, false, true), false, CommonUtils.isOffsetID(_threadId));
        mWorkingMessage.setConversation(conversation);
        List<String> numberList = new ArrayList<String>();
        numberList.add(number);
        mWorkingMessage.setWorkingRecipients(numberList);
        mWorkingMessage.setText(text);
        mWorkingMessage.sendFromPopUp();

        // The page is removed right after hand-off, and the send-status callbacks below are empty,
        // so the popup never waits for the send result.
        removeThisFragment();
    }


    /**
     * Returns true when at least one installed activity handles ACTION_RECOGNIZE_SPEECH.
     */
    private boolean checkSpeachAbility() {
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            return false;
        } else return true;
    }


    private void delete() {

        // Appends _msgId to the SMS or MMS provider URI chosen by _isSmsMessage; for example, SMS
        // id 42 gives the Sms CONTENT_URI followed by /42.
        Uri uri = ContentUris.withAppendedId(_isSmsMessage ? Telephony.Sms.CONTENT_URI : Telephony.Mms.CONTENT_URI, _msgId);
        markAsRead();
        SqliteWrapper.delete(getActivity(), getActivity().getContentResolver(), uri, null, null);
        // Same keyboard-hide and removal steps as removeThisFragment, run after the row is
        // deleted.
        if (mListener != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);
            mListener.removefragment(this);
        }

    }

    private void showDeleteDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(getString(R.string.confirm_dialog_title));
        dialogBuilder.setMessage(getString(R.string.confirm_delete_message));
        // No only dismisses the dialog; only Yes deletes.
        dialogBuilder.setNegativeButton(getString(R.string.no), null);
        LayoutInflater popUpLayoutInflater = LayoutInflater.from(getActivity());
        View v = popUpLayoutInflater.inflate(R.layout.confirm_delete_popup, null);
        dontShow = (CheckBox) v.findViewById(R.id.skip);

        dialogBuilder.setView(v);
        dialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dontShow.isChecked()) {
                    PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.pref_popup_ask_delete_key, true);
                }
                delete();
            }
        });
        dialogBuilder.create().show();
    }

    private void updateCounter(CharSequence text, int start,
                               int before, int count) {
        // With use7bitOnly false, calculateLength returns the part count, the characters used and
        // the characters left in the current part at indexes 0, 1 and 2. The counter shows used
        // characters over the capacity of all parts, so {2, 170, 136} reads "170 / 306 (2)". The
        // MMS flag turns on once the part count reaches MmsConfig's SMS-to-MMS threshold.
        final int[] params = SmsMessage.calculateLength(text, false);

        int msgCount = params[0];
        int remainingInCurrentMessage = params[2];
        int currentLength = params[1];
        mWorkingMessage.setLengthRequiresMms(msgCount >= MmsConfig.getSmsToMmsTextThreshold());

        _textCounter.setText(currentLength + " / " + (currentLength + remainingInCurrentMessage) + " (" + msgCount + ")");
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Close the soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);

        // The keyboard is hidden in every case first. A null event is consumed without sending.
        // Only an Enter key-down without Shift sends; any other key event returns false so the
        // field handles it normally.
        if (event != null) {

            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (!event.isShiftPressed()) &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                // User pressed enter, send the message

                sendMsg(_phoneNumber, _textOutgoing.getText().toString());
                return true;
            }


        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onInit(int status) {
        // Runs once the engine has started. An ERROR status or a failed speak call shows the
        // unavailable dialog. QUEUE_FLUSH drops anything already queued, so only this message is
        // read.
        if (status == TextToSpeech.ERROR) {
            showSpeechUnavailabelDialog();
        } else {

            if (_textToSpeech.speak(_textIncomingMsg.getText().toString(), TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.ERROR) {
                showSpeechUnavailabelDialog();
            }
        }

    }

    private void showSpeechUnavailabelDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.speech_unavailable_title);
        dialogBuilder.setMessage(R.string.speak_unavailable_msg);
        dialogBuilder.setPositiveButton(R.string.yes, null);
        dialogBuilder.create().show();
    }

    @Override
    public void onDestroy() {
        // Releases the speech engine when the fragment is destroyed, so it does not outlive the
        // page.
        if (_textToSpeech != null) {
            _textToSpeech.shutdown();
            _textToSpeech = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAttachmentChanged() {
        // NA
    }

    @Override
    public void onProtocolChanged(boolean mms) {
        // NA
    }


    @Override
    protected void setupMessages(Bundle extras) {
        super.setupMessages(extras);
        // With no sender number, the reply field is disabled, so the user cannot type a reply.
        if (_phoneNumber == null) {
            // disable
            _textOutgoing.setEnabled(false);
        }
        String message = extras.getString("com.tm.mmssms.EXTRAS_MESSAGE_BODY");
        // Stripping happens only when IP messaging support is off and the body is non-empty. For
        // example, "See you CB#: 123" matches at index 7, the tail " CB#: 123" is removed, and
        // "See you" remains.
        if (!CommonUtils.getInstance(getActivity().getApplicationContext()).getSupportIpMessaging() && !TextUtils.isEmpty(message)) {
            // Cut the body from the " CB#: " marker on
            Pattern pattern = Pattern.compile(" CB#: ");
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                int index = matcher.start();
                String subStr = message.substring(index);
                message = message.replace(subStr, "");
            }
        }
        if (message != null) {
            SpannableStringBuilder sb = new SpannableStringBuilder(message);
            SmileyParser parser = SmileyParser.getInstance();
            // The smiley-parsed text replaces the whole plain body. The view is made VISIBLE only
            // when the result is non-empty; an empty body keeps whatever visibility the layout
            // gave it.
            sb.replace(0, message.length(), parser.addSmileySpans(message));
            _textIncomingMsg.setText(sb);

            if (sb.length() > 0) {
                _textIncomingMsg.setVisibility(View.VISIBLE);
            }
        } else {
            _textIncomingMsg.setText("");
            _textIncomingMsg.setVisibility(View.GONE);
        }

        //initialize the counter with an empty string
        mWorkingMessage = WorkingMessage.createEmpty(getActivity(), this);
        updateCounter("", 0, 0, 0);
    }

    private void updateSendButtonState() {
        boolean enable = false;
        // Enabled only when the contact name view's text size is above zero and the working
        // message has text; runs after each edit.
        if (_textContactName.getTextSize() > 0 &&
                mWorkingMessage.hasText()) {
            enable = true;
        }
        _sendButton.setEnabled(enable);
    }


    /**
     * On each edit, it reports user interaction to the activity and copies the full text into
     * mWorkingMessage. Only then does it recheck the send button, so hasText sees the new text.
     * Last, it updates the counter, which may mark the message as needing MMS.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            getActivity().onUserInteraction();
            mWorkingMessage.setText(s);
            updateSendButtonState();
            updateCounter(s, start, before, count);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The send-status callbacks stay empty because the page has already been removed once sendMsg
     * returns.
     */
    @Override
    public void onMessageSent() {


    }


    @Override
    public void onMaxPendingMessagesReached() {

    }


    @Override
    public void onPreMessageSent() {

    }
}
