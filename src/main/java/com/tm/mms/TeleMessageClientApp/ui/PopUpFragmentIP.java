/*
 * Shows one incoming SMS or MMS in a pop-up, where the user can read it, hear it through
 * text-to-speech, reply, call back, open the full conversation or delete it. The base class builds
 * the pop-up and hands off to the overrides here. setupViews binds the widgets and click handlers.
 * setupMessages fills in the message body, creates the WorkingMessage and shows group details.
 * Each edit to the reply field goes through the text watcher into mWorkingMessage, the send button
 * state and the length counter. Sending, deleting, calling and opening the conversation all end by
 * asking mListener to remove this fragment.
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
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsConfig;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SmileyParser;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.List;
import java.util.Locale;

public class PopUpFragmentIP extends PopUpFragmentBase
		implements TextView.OnEditorActionListener, WorkingMessage.MessageStatusListener, TextToSpeech.OnInitListener {

	private ImageButton _sendButton;
	private ImageView _imageCallBack;
	private ImageView _imageConversation;
	private ImageView _imageDelete;
	private View _viewMmsBtn;
	private TextView _textIncomingMsg;
	private TextView _textOutgoing;
	private TextView _textCounter;
	private ImageView _ipOrSms;
	private ImageView _listenBtn;
	private TextView _groupNameTV;

	private WorkingMessage mWorkingMessage;

	private TextToSpeech _textToSpeech;

	private CheckBox dontShow;

	/**
	 * Factory that stores the argument bundle and the listener used later to remove the fragment;
	 * every removal path does nothing when that listener is null.
	 */
	public static PopUpFragmentIP onNewInstance(Bundle data, IManageFragments listener) {
		PopUpFragmentIP frag = new PopUpFragmentIP();
		frag.setArgs(data);
		frag.setListener(listener);
		return frag;
	}

	/**
	 * After the base view is built, an SMS shows its body in a scrollable text view, while an MMS
	 * hides the text and shows a button that opens the compose screen; a null view is returned
	 * untouched.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v != null) {
			if(_isSmsMessage) {
				_textIncomingMsg.setVisibility(View.VISIBLE);
				_viewMmsBtn.setVisibility(View.GONE);
			} else {
				_textIncomingMsg.setVisibility(View.GONE);
				_viewMmsBtn.setVisibility(View.VISIBLE);
				_viewMmsBtn.setOnClickListener(new ClickListener());
			}

			_textIncomingMsg.setMovementMethod(new ScrollingMovementMethod());

			if(_isSmsMessage) {
				_textIncomingMsg.setVisibility(View.VISIBLE);
				_viewMmsBtn.setVisibility(View.GONE);
			} else {
				_textIncomingMsg.setVisibility(View.GONE);
				_viewMmsBtn.setVisibility(View.VISIBLE);
				_viewMmsBtn.setOnClickListener(new ClickListener());
			}

			_textIncomingMsg.setMovementMethod(new ScrollingMovementMethod());
		}
		return v;
	}

	@Override
	protected LinearLayout getMainLayout(LayoutInflater inflater, ViewGroup root) {
		// Inflated without attaching to root (false), so the base class decides where the layout
		// goes.
		return (LinearLayout) inflater.inflate(R.layout.receive_msg_popup_ip, root, false);
	}

	@Override
	protected void setupViews(LinearLayout mainLayout) {
		// Base setup runs first, before this class looks up its own widgets in the same layout.
		super.setupViews(mainLayout);


		_sendButton = (ImageButton) mainLayout.findViewById(R.id.SendBtn);
		_imageCallBack = (ImageView) mainLayout.findViewById(R.id.callBack);
		_imageConversation = (ImageView) mainLayout.findViewById(R.id.openConversation);
		_imageDelete = (ImageView) mainLayout.findViewById(R.id.deleteMsg);
		_listenBtn = (ImageView) mainLayout.findViewById(R.id.ListenIV);
		_textIncomingMsg = (TextView) mainLayout.findViewById(R.id.MsgContentTV);

		_viewMmsBtn = mainLayout.findViewById(R.id.ViewMMsButton);
		_textOutgoing = (TextView) mainLayout.findViewById(R.id.ReplyEditText);

		_textCounter = (TextView) mainLayout.findViewById(R.id.TextCounterTV);

		_ipOrSms = (ImageView) mainLayout.findViewById(R.id.ip_or_sms);

		_groupNameTV = (TextView) mainLayout.findViewById(R.id.group_name);

		// The typing watcher is always attached. Enter-to-send is attached only when the counter
		// preference is on. Otherwise the counter is hidden.
		_textOutgoing.addTextChangedListener(mTextEditorWatcher);
		if (PrefManager.getBooleanPref(getActivity(), R.string.pref_enable_text_counter_key)) {
			_textOutgoing.setOnEditorActionListener(this);
		} else {
			_textCounter.setVisibility(View.GONE);
		}


		// Send starts disabled; updateSendButtonState enables it once the working message has
		// text.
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
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);
	}

	@Override
	protected void markAsRead() {
		// The server read status is updated before the base class marks the message read.
		updateReadStatusOnServer();
		super.markAsRead();
	}

	/**
	 * Hides the keyboard, then asks the listener to drop this pop-up.
	 */
	private void removeThisFragment() {

		if (mListener != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);
			mListener.removefragment(this);
		}

	}

	/**
	 * Marks the message read only when the mark-read preference is on and update is true; the host
	 * activity is finished in every case.
	 */
	private void closePopup(boolean update) {
		if (PrefManager.getBooleanPref(getActivity(), R.string.pref_popup_mark_read_key) && update) {
			markAsRead();
		}

		getActivity().finish();
	}

	/**
	 * Null or empty content is ignored and the pop-up stays open. Otherwise the thread's
	 * conversation is looked up again, attached to the working message with the text, sent, and
	 * the pop-up is removed.
	 */
	private void sendMsg(String dstNumber, String content) {
		if (content != null && !content.equals("")) {

			Conversation conv = Conversation.get(getActivity(), _threadId, true);
			mWorkingMessage.setConversation(conv);
			mWorkingMessage.setText(content);
			mWorkingMessage.sendFromPopUp();
			removeThisFragment();
		}

	}

	/**
	 * Returns true when at least one installed activity can handle ACTION_RECOGNIZE_SPEECH.
	 */
	private boolean checkSpeachAbility() {
		PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Marks the message read, then deletes its row from the SMS or MMS provider by _msgId. For an IP
	 * message with an offset ID, the cached item and its preview bitmap are also dropped.
	 */
	private void delete() {
		// The provider is chosen by message type; for example, SMS id 42 becomes the SMS content
		// URI with /42 appended. The message is marked read before its row is deleted.
		Uri conUri = ContentUris.withAppendedId(_isSmsMessage ? Telephony.Sms.CONTENT_URI : Telephony.Mms.CONTENT_URI, _msgId);
		markAsRead();
		SqliteWrapper.delete(getActivity(), getActivity().getContentResolver(), conUri, null, null);
		if (!_isSmsMessage) {
			// Only IP messages, recognised by an offset id, have a cached item and a preview
			// bitmap to drop.
			if (CommonUtils.isOffsetID(_msgId)) {
				CommonUtils.getInstance(getActivity()).removeIPMsgItem(_msgId);
				CommonUtils.getInstance(getActivity()).removePreviewBitmap(_msgId);
			}
		}
		if (mListener != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);
			mListener.removefragment(this);
		}
	}

	/**
	 * "No" only dismisses the dialog. "Yes" with the skip box ticked stores the ask-delete
	 * preference, so later delete taps go straight to delete() without this dialog.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.confirm_dialog_title));
		builder.setMessage(getString(R.string.confirm_delete_message));
		builder.setNegativeButton(getString(R.string.no), null);

		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.confirm_delete_popup, null);
		dontShow = (CheckBox) layout.findViewById(R.id.skip);

		builder.setView(layout);

		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dontShow.isChecked()) {
					PrefManager.setBooleanPref(getActivity().getApplicationContext(),
							R.string.pref_popup_ask_delete_key, true);
				}
				delete();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * SmsMessage.calculateLength returns the message count, the code units used and the code units
	 * left in the current segment. Used plus remaining is the total capacity. For example, 170 GSM
	 * characters need 2 segments with 136 units left, so the counter shows "170 / 306 (2)".
	 */
	private void updateCounter(CharSequence text, int start, int before, int count) {
		int[] params = SmsMessage.calculateLength(text, false);

		int msgCount = params[0];
		int remaining = params[2];
		int charsUsed = params[1];

		// Once the segment count reaches the configured SMS-to-MMS threshold, the working message
		// is flagged as needing MMS because of its length.
		mWorkingMessage.setLengthRequiresMms(msgCount >= MmsConfig.getSmsToMmsTextThreshold());

		_textCounter.setText(charsUsed + " / " + (remaining + charsUsed) + " (" + msgCount + ")");
	}

	/**
	 * On each change to the reply text, the activity is told of user activity, the text is copied
	 * into the working message, and the send button and counter are refreshed in that order.
	 */
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				getActivity().onUserInteraction();
				mWorkingMessage.setText(s);
				updateSendButtonState();
				updateCounter(s, start, before, count);
			} catch (Exception e) {

			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_textOutgoing.getWindowToken(), 0);
		if (event != null) {
			// if shift key is down, then we want to insert the '\n' char in
			// the
			// TextView;
			// otherwise, the default action is to send the message.
			if (event.getAction() == KeyEvent.ACTION_DOWN && (!event.isShiftPressed())
					&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				sendMsg(_phoneNumber, _textOutgoing.getText().toString());
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.ERROR) {
			showSpeechUnavailabelDialog();
			return;
		}

		int result = _textToSpeech.speak(_textIncomingMsg.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);

		if (result == TextToSpeech.ERROR) {
			showSpeechUnavailabelDialog();
		}
	}

	/**
	 * Informational dialog whose single button only dismisses it.
	 */
	private void showSpeechUnavailabelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.speech_unavailable_title);
		builder.setMessage(R.string.speak_unavailable_msg);
		builder.setPositiveButton(R.string.yes, null);
		builder.create().show();
	}

	@Override
	protected void setupMessages(Bundle arguments) {
		super.setupMessages(arguments);

		if (CommonUtils.isOffsetID(_msgId)) {
			_ipOrSms.setImageResource(R.drawable.ip_icon);
		}

		if (_phoneNumber == null) {
			_textOutgoing.setEnabled(false);
		}


		// The whole body in the builder is replaced by the same text with smiley spans added; a
		// missing body shows an empty view.
		String smsBody = arguments.getString("com.tm.mmssms.EXTRAS_MESSAGE_BODY");

		if (smsBody != null) {
			SpannableStringBuilder buf = new SpannableStringBuilder(smsBody);

			SmileyParser parser = SmileyParser.getInstance();

			_textIncomingMsg.setText(buf.replace(0,
					arguments.getString("com.tm.mmssms.EXTRAS_MESSAGE_BODY").length(),
					parser.addSmileySpans(arguments.getString("com.tm.mmssms.EXTRAS_MESSAGE_BODY"))));
		} else {
			_textIncomingMsg.setText("");
		}


		// The working message must exist before updateCounter runs, because the counter writes the
		// length-requires-MMS flag into it.
		mWorkingMessage = WorkingMessage.createEmpty(getActivity(), this);
		updateCounter("", 0, 0, 0);

		Conversation conv = Conversation.get(getActivity(), _threadId, true);
		// A nonzero group id switches to group display: the group name and image are shown, the
		// contact name is moved to the bottom, the IP/SMS icon is hidden and the avatar is no
		// longer clickable.
		if (conv.getGroupId() != 0L) {
			_groupNameTV.setVisibility(View.VISIBLE);
			ConversationGroup group = ConversationGroup.get(getActivity(), _threadId, conv.getGroupId());
			_groupNameTV.setText(group.getName());
			_avatarView.setImageBitmap(group.getImage());

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _textContactName.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			_textContactName.setLayoutParams(params);

			_ipOrSms.setVisibility(View.GONE);
			_avatarView.setClickable(false);

		} else {
			_avatarView.setClickable(true);
		}
	}

	/**
	 * Public hook that swaps the type icon to the IP icon after setup.
	 */
	public void changeSMS2IPIcon() {
		_ipOrSms.setImageResource(R.drawable.ip_icon);
	}

	private void updateSendButtonState() {
		// Send is enabled only when the contact name view reports a positive text size and the
		// working message holds text.
		if (_textContactName.getTextSize() > 0 && mWorkingMessage.hasText()) {
			_sendButton.setEnabled(true);
		} else {
			_sendButton.setEnabled(false);
		}
	}

	/**
	 * Returns the displayed body, including any smiley spans added in setupMessages.
	 */
	public CharSequence getIncomingText() {
		return _textIncomingMsg.getText();
	}

	//==== implement MessageStatusListener ====
	@Override
	public void onProtocolChanged(boolean mms) {
		//do nothing
	}

	/**
	 * The rest of the MessageStatusListener callbacks are also empty, so the pop-up ignores status
	 * changes from the working message.
	 */
	@Override
	public void onAttachmentChanged() {
		// do nothing
	}

	@Override
	public void onPreMessageSent() {
		//do nothing
	}

	@Override
	public void onMessageSent() {
		// do nothing
	}

	@Override
	public void onMaxPendingMessagesReached() {
		//do nothing
	}

	/**
	 * A single handler class that chooses its action by the clicked view's id.
	 */
	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			if (view.getId() == R.id.deleteMsg) {
				// With the ask-delete preference set, deletion happens at once without
				// confirmation.
				if (PrefManager.getBooleanPref(getActivity().getApplicationContext(),
						R.string.pref_popup_ask_delete_key)) {
					delete();
				} else {
					showDeleteDialog();
				}

			} else if (view.getId() == R.id.openConversation) {

				// Opens the full conversation for this thread and then removes the pop-up.
				Intent intent = ComposeMessageActivity.createIntent(getActivity(),
						_threadId);
				startActivity(intent);

				removeThisFragment();


			} else if (view.getId() == R.id.callBack) {
				// Starts a direct call to the sender's number and removes the pop-up.
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + _phoneNumber));
				getActivity().startActivity(intent);
				removeThisFragment();
			} else if (view.getId() == R.id.SendBtn) {
				// Replying marks the message read before the send is attempted.
				markAsRead();
				sendMsg(_phoneNumber, _textOutgoing.getText().toString());
			} else if(view.getId() == R.id.ListenIV) {
				// Speech happens later in onInit. If creating the engine throws, the unavailable
				// dialog is shown and the system is asked to install TTS data.
				try {
					_textToSpeech = new TextToSpeech(getActivity(), (PopUpFragment) frag);
					_textToSpeech.setLanguage(Locale.US);
				} catch(Exception ex) {
					showSpeechUnavailabelDialog();
					Intent speech = new Intent();
					speech.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(speech);
				}

			} else if (view.getId() == R.id.ViewMMsButton) {
				// Opens the compose screen for this thread so the MMS content can be viewed; the
				// pop-up stays.
				Conversation conv = Conversation.get(getActivity(), _threadId, true);
				Intent intent = ComposeMessageActivity.createIntent(getActivity(), conv, 205, null);
				startActivity(intent);
			}
		}

	}
}
