/*
 * Shows the conversation list in a RecyclerView, keeps it in step with the message store, and
 * drives selection, deletion, muting, group exit and search over it. onStart registers a
 * ContentObserver, or with no READ_SMS permission an EventBus subscription. Changes go through
 * mContentChangedListener, which allows at most one reload per second and calls startAsyncQuery.
 * That issues a CMAS read-state query and the all-threads query on ThreadListQueryHandler, whose
 * onQueryComplete hands the thread cursor to the adapter and replays any request that arrived
 * meanwhile. Menu actions read the adapter's selected-id list and end by clearing it with
 * uncheckItems. Deletions run on worker threads and report through onDeleteComplete, which counts
 * completions and posts to _uiHandler.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.billing.IBillingRequestsListener;
import com.tm.mms.TeleMessageClientApp.billing.json.BillingResponseObj;
import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.ColumnsMap;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.EMGConversation;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.RecepientShowData;
import com.tm.mms.TeleMessageClientApp.data.SMSReceiverListener;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASConversation;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASDataStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TableGroup;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMgObj;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CannotMakeMessageEvent;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.ttl.TTLService;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsDetailListActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.InfoListActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.settings.CustomStyleSettingsNewActivity;
import com.tm.mms.TeleMessageClientApp.ui.settings.NotificationSettingsActivity;
import com.tm.mms.TeleMessageClientApp.utils.AnalyticsUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DraftCache;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.ObserverEvent;
import com.tm.mms.TeleMessageClientApp.utils.Recycler;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConversationListActivityBase extends MainFragmentBase implements

		DraftCache.OnDraftChangedListener, SMSReceiverListener,
		IBillingRequestsListener, ConversationSelectedListener , ImainFragments {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult;
	 * COMPOSE_MESSAGE_RESULT_CODE and INFO_SCREEN share one branch that falls through into the
	 * ADD_CONTACTS_TAB_ACTIVITY handling.
	 */
	public static final int SETTINGS_RESULT_CODE = 500;
	public static final int COMPOSE_MESSAGE_RESULT_CODE = 501;
	public static final int INFO_SCREEN = 502;
	private static final boolean DEBUG = false;
	protected static final String TAG = "ConversationListActivity";
	private static final String CHECKED_MESSAGE_LIMITS = "checked_message_limits";
	/**
	 * What-codes for _uiHandler.handleMessage, which switches on msg.what, so these values and the
	 * ones declared further down (7, 8, 10 to 13) must stay distinct from each other;
	 * SHOW_MSG_DIALOG_RESTART is also reused as a request code in onActivityResult.
	 */
	private static final int SHOW_APPLICARION_SETTINGS = 1;
	private static final int SHOW_CUSTOM_SETTINGS = 2;
	private static final int SHOW_NOTIFICATION_SETTINGS = 3;
	private static final int SHOW_SEARCH_DIALOG =4;
	public static final String SELECTED_CONTACTS_COMPONENT = "selected_contacts";
	public static final String BROADCAST_THREAD = "contacts_extra";
	public static final int ADD_CONTACTS_TAB_ACTIVITY = 20;

	public static final int MENU_DELETE = 3;
	public static final int MENU_VIEW = 4;
	public static final int MENU_VIEW_CONTACT = 5;
	public static final int MENU_ADD_TO_CONTACTS = 6;
	public static final int MENU_CALL_CONTACT = 7;
	public static final int MENU_FORWARD = 8;
	public static final int MENU_GROUP_INFO = 9;
	public static final int MENU_DELETE_CHAT = 10;
	public static final int MENU_EXIT_GROUP = 11;
	public static final int MENU_BROADCAST_INFO = 12;
	public static final int MENU_DELETE_BROADCAST = 13;

	protected EmptyRecyclerView _listView;
	protected LinearLayoutManager mLinearLayoutManager;
	private Handler mHandler;
	public ImageView newMsgBtn;
	/**
	 * Default shared preferences, set in onViewCreated; markCheckedMessageLimit writes through it,
	 * so it must be assigned before runOneTimeStorageLimitCheckForLegacyMessages runs.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Built anew in each onStart and unregistered and nulled in onPause; onMessageEvent uses its
	 * null state to tell whether the list is currently started.
	 */
	private ContentObserver _observer;
	protected ProgressBar _progressBar;
	protected ProgressBar _progressBar2;

	/**
	 * Tokens for ThreadListQueryHandler; onQueryComplete and onDeleteComplete switch on them, and
	 * only the THREAD_LIST_QUERY_TOKEN cursor is kept open because the adapter takes it over.
	 */
	private static final int THREAD_LIST_QUERY_TOKEN = 1701;
	public static final int DELETE_CONVERSATION_TOKEN = 1801;
	public static final int HAVE_LOCKED_MESSAGES_TOKEN = 1802;
	public static final int DELETE_SELECTED_CONV_TOKEN = 1803;
	public static final int CMAS_MESSAGES_QUERY_TOKEN = 1804;
	public final static int SEARCH_WIDGET_QUERY_TOKEN=1805;
	/**
	 * Created in onViewCreated; besides running the queries it is the Handler the ContentObserver
	 * dispatches through and the one onDraftChanged posts to.
	 */
	private ThreadListQueryHandler mQueryHandler;
	private static final int SHOW_MSG_DIALOG_RESTART = 10;
	private static final int START_ASYNC_QUERY = 11;
	private static final int SHOW_INFO_SCREEN = 12;
	private static final int SHOW_CONNECTIVITY_DISCLAIMER = 13;
	private static final int SHOW_PROGRESS_DIALOG = 7;
	private static final int HIDE_PROGRESS_DIALOG = 8;
	private static final int DELETE_MESSAGE_TOKEN = 9700;
	private static final int MAKE_EDIT_DISABLE = 5;
	/**
	 * Progress dialog owned by _uiHandler: SHOW_PROGRESS_DIALOG creates it and
	 * HIDE_PROGRESS_DIALOG dismisses and nulls it.
	 */
	private ProgressDialog _pd;
	protected boolean _onEditMode = false;
	/**
	 * Set when compose or the info screen returns; startQueryIfNeeded then requeries only if
	 * _isDBContentChanged is also set, and clears both.
	 */
	private boolean _isReturnedFromCMA = false;
	protected boolean _isDBContentChanged = false;
	private boolean reload = false;

	private BillingManager _billingMngr = null;
	private boolean _menuInflated = false;
	private boolean _setConversation = true;
	private HashMap<String, Boolean> _checkedConversation = null;
	/**
	 * onResume calls onStart itself unless this is set; onPause and onStop clear it so the next
	 * onResume re-registers the observer.
	 */
	private boolean _onstartWasCalled = false;
	/**
	 * Gates the tail of onQueryComplete (replaying a waiting query and hiding the progress bar);
	 * onPause clears it and resetCursorQuery sets it again.
	 */
	private boolean _fetchMore = true;
	private int _cursorPosition = -1;
	/**
	 * Marks a request that came from a content change; if a query is already running,
	 * startAsyncQuery moves the mark into _waitingQueryFromChange.
	 */
	private boolean _startQueryFromChange = false;

	/**
	 * Static, so one pending 500 ms retry is shared by every instance of this fragment.
	 */
	private static boolean startHandler = false;

	/**
	 * Search debounce: handleSearch cancels the previous Timer and schedules a new MyTimerTask 350
	 * ms out on each keystroke.
	 */
	public Timer timer;
	public MyTimerTask myTask;
	protected ConversationListCursorAdapter mListAdapter;
	/**
	 * Selected thread ids kept by onConversationSelected, separate from the adapter's selection
	 * list; onDestroy saves them to preferences while in edit mode.
	 */
	protected ArrayList<Long> _selectedConversations = new ArrayList<Long>();
	private int _visibleListItemCount = 0;
	public LinearLayout buttons;
	public Button Delete;
	public Button Cancel;
	public boolean selectAll = false;
	private Vector<Long> cmasMsgSelected = null;
	protected HashSet<Long> _searchResults = new HashSet<Long>();
	private boolean toSaveSearch = true;
	/**
	 * Shown at most once per multi-chat delete; uncheckItems cancels and nulls it when the
	 * deletion ends.
	 */
	private ProgressDialog mPdDeleteAllThreads = null;
	/**
	 * Created by the no-argument Handler constructor, so it binds the Looper of the thread that
	 * constructs the fragment; messages sent from worker threads, delete callbacks and billing
	 * callbacks run handleMessage there.
	 */
	private Handler _uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AlertDialog.Builder b;
			String msgStr;
			switch(msg.what) {
			case SHOW_APPLICARION_SETTINGS:
				// Request code -1 starts the screen without expecting a result, and
				// startActivityIfNeeded launches it only if a new activity instance is needed for
				// the intent.
				Intent intent2 = CommonUtils.getFactroy().getPreferencesMainActivityIntent(getContext());
				(getActivity()).startActivityIfNeeded(intent2, -1);
				break;
			case SHOW_CUSTOM_SETTINGS:
				Intent intent = new Intent(getContext(), CustomStyleSettingsNewActivity.class);
				(getActivity()).startActivityIfNeeded(intent, -1);
				break;
			case SHOW_NOTIFICATION_SETTINGS:
				Intent intent1 = new Intent(getContext(), NotificationSettingsActivity.class);
				(getActivity()).startActivityIfNeeded(intent1, -1);
				break;
			case SHOW_SEARCH_DIALOG:
				 AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setItems(new CharSequence[]{getString(R.string.search_by_contact),getString(R.string.search_by_content)}, null);
				IdleTimeManager.getInstance().setDialogCallback(builder.show());
				 break;
				 
			case SHOW_CONNECTIVITY_DISCLAIMER:
				b = new AlertDialog.Builder(getContext());
				// The dialog text comes in msg.obj; onBillingCheckLoginFinished builds it from the
				// error code and string.
				msgStr = (String)msg.obj;
				b.setTitle(getContext().getResources().getString(R.string.sign_in_connectivity_disclaimer_title));
				b.setMessage(msgStr);
				b.setPositiveButton(getString(R.string.yes), null);
				b.setCancelable(false);
				IdleTimeManager.getInstance().setDialogCallback(b.show());
				break;
			case SHOW_PROGRESS_DIALOG:
				// The title in msg.obj comes from DeleteThreadListener or
				// DeleteSelectedThreadListener, which send this before starting their delete
				// threads.
				msgStr = (String)msg.obj;
				_pd = new ProgressDialog(getContext());
				_pd.setTitle(msgStr);
				_pd.setMessage(getString(R.string.progress_dialog_msg));
				_pd.setCancelable(true);
				_pd.show();
				break;
			case HIDE_PROGRESS_DIALOG:
				// Sent by onDeleteComplete once the counted deletions have all reported back.
				Log.e(TAG, "HIDE_PROGRESS_DIALOG");
				if (_pd != null) {
					_pd.dismiss();
					_pd = null;
				}
				break;
			case SHOW_INFO_SCREEN:
				break;
			case START_ASYNC_QUERY:
				Log.e(TAG, "START_ASYNC_QUERY");
				// Paging state is reset first so the reload starts from the top of the list.
				resetCursorQuery();
				startAsyncQuery();
				break;
			case SHOW_MSG_DIALOG_RESTART:
				// The positive button uses _restartApplicationClickListener, which
				// onBillingCheckLoginFinished assigns before it sends this message.
				b = new AlertDialog.Builder(getContext());
				msgStr = (String)msg.obj;
				b.setTitle(getString(R.string.sign_in_title));
				b.setMessage(msgStr);
				b.setPositiveButton(getString(R.string.yes), _restartApplicationClickListener);
				b.setCancelable(false);
				IdleTimeManager.getInstance().setDialogCallback(b.show());
				break;
			}
		}
	};

	/**
	 * Has no overrides; it only carries queryPrams from the Timer thread onto the thread that
	 * created the fragment, and removeCallbacks on it cancels a search that has not started yet.
	 */
	protected Handler queryStart = new Handler() {
	};
	/**
	 * Lowercased copy of the text last searched; DeleteThreadListener checks its length to decide
	 * whether the in-memory lists need updating.
	 */
	private String currentSearch = "";

	/**
	 * Runs the SMS body search: the lowercased search text becomes the query cookie, and
	 * onQueryComplete compares it with searchString, ignoring case, to drop results for text that
	 * has since changed. Typing "Hello" sends cookie "hello" and argument "%Hello%".
	 */
	protected Runnable queryPrams = new Runnable() {
		public void run() {

			currentSearch = searchString.toLowerCase();
			Uri uri = UriChooser.getUri(Telephony.Sms.CONTENT_URI);
			String where = " lower(body) LIKE ?";
			// Tells the adapter a search is starting before the query goes out.
			mListAdapter.startSearch();
			mQueryHandler.startQuery(SEARCH_WIDGET_QUERY_TOKEN, searchString.toLowerCase(), uri, null, where,
					new String[] { "%" + searchString + "%" }, null);
		}
	};

	/**
	 * Coalesces content notifications into at most one reload per second, and acts only while the
	 * app is in the foreground; a change that arrives in the background is dropped here. The
	 * last-update time is kept in preferences, not in a field.
	 */
	private final ConversationListAdapter.OnContentChangedListener mContentChangedListener = new ConversationListAdapter.OnContentChangedListener() {

		public void onContentChanged() {
			Log.e(TAG, "onContentChanged");
			if (getContext() == null) {
				return;
			} else
				if (ActivityHelper.isAppOnForeground) {
					long lastSeen = PrefManager.getLongPref(getContext(), R.string.last_observer_update, 0);
					long current = System.currentTimeMillis();
					// Example: a change at t=0 reloads and stores 0; a change at t=300 has a
					// difference of 300, so a retry is scheduled for t=800; at t=800 the
					// difference is still 800, so another retry goes to t=1300, and there 1300 >
					// 1000 and the reload runs.
					if (current - lastSeen > 1000) {
						Log.d(TAG, "onContentChanged diff > 1000");
						PrefManager.setLongPref(getContext(), R.string.last_observer_update, current);
						_startQueryFromChange = true;
						resetCursorQuery();
						startAsyncQuery();
					} else {
						// The static flag allows at most one pending retry across all instances.
						// The flag is cleared before the retry calls onContentChanged, so a retry
						// that still falls inside the 1000 ms window schedules the next one.
						if (!startHandler) {
							startHandler = true;
							Log.d(TAG, "onContentChanged startHandler");
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									Log.d(TAG, "onContentChanged from startHandler");
									startHandler = false;
									mContentChangedListener.onContentChanged();
								}
							}, 500);
						}
					}
				}
		}
	};
	/**
	 * Volatile flag, false from the moment startAsyncQuery issues its queries until the
	 * thread-list cursor reaches the adapter; while false, new requests only set _waitingQuery.
	 */
	protected volatile boolean _quryFinished = true;
	/**
	 * Replayed from the finally block of onQueryComplete, and only while _fetchMore is true.
	 */
	private boolean _waitingQuery = false;
	private boolean _waitingQueryFromChange = false;
	protected View.OnClickListener mItemListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Consumes DEL key-down events on the list so they go no further; other keys and key-up events
	 * pass through.
	 */
	private final View.OnKeyListener mThreadListKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL;
		}
	};
	/**
	 * Progress counters for deletes: the dialog listeners set the totals and zero the counts,
	 * onDeleteComplete increments them, and the final matching completion hides the progress
	 * dialog and reloads. With three threads selected, the third DELETE_CONVERSATION_TOKEN
	 * completion does this.
	 */
	private int _threadsToDelete = 0;
	private int _deletedThreads = 0;
	private int _deletedMessages = 0;
	private int _messagesToDelete = 0;
	/**
	 * Filled from the ShortCodesList string array when ThreadListQueryHandler is constructed.
	 */
	public Set<String> _shortCodesSet = new HashSet<String>();

	/**
	 * _conversations is the displayed list; _savedConversations is a snapshot taken when a search
	 * begins and restored by setTheSavedConversations, which also empties _searchConversations.
	 */
	ArrayList<Conversation> _conversations = new ArrayList<Conversation>();
	ArrayList<Conversation> _savedConversations = new ArrayList<Conversation>();
	ArrayList<Conversation> _searchConversations = new ArrayList<Conversation>();

	/**
	 * Maps CMAS message id to its read flag, rebuilt on each CMAS_MESSAGES_QUERY_TOKEN result.
	 */
	HashMap<Long, Boolean> _cmasReadInfo = new HashMap<Long, Boolean>();
	boolean work = false;
	boolean wasSearch = false;
	/**
	 * Column positions for building MessageItem rows in getNumOfMessages; onDestroy nulls it.
	 */
	private ColumnsMap mColumnsMap = new ColumnsMap();
	/**
	 * Set by onBillingCheckLoginFinished before it asks _uiHandler to show the restart dialog.
	 */
	private DialogInterface.OnClickListener _restartApplicationClickListener = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_observer != null){
			if(CommonUtils.checkPermission(getActivity(),Manifest.permission.READ_SMS)) {
				try {
					getContext().getContentResolver().unregisterContentObserver(_observer);
				} catch (Exception obj) {
					Log.e(TAG, "error registerContentObserver", obj);
				}
			}
			_observer = null;
		}
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		_uiHandler = null;
		mColumnsMap = null;
		PrefManager.setBooleanPref(getContext(), R.string.on_edit_mode, _onEditMode);
		if (_onEditMode) {
			StringBuffer selected = new StringBuffer();
			for (int i = 0; i < _selectedConversations.size(); i++) {
				if (i != 0) {
					selected.append(" ");
				}

				selected.append(_selectedConversations.get(i).longValue());
			}
			String selectedS = selected.toString();
			PrefManager.setStringPref(getContext(), R.string.edit_mode_selected, selectedS);

		} else {
			PrefManager.setStringPref(getContext(), R.string.edit_mode_selected, "");
		}

		tracker.dispatch();
		tracker.stopSession();
	}

	@Override
	public void onPause() {
		super.onPause();

		_onstartWasCalled = false;
		_waitingQuery = false;
		_setConversation = false;
		_fetchMore = false;

		if (_checkedConversation == null) {
			_checkedConversation = new HashMap<String, Boolean>();
		}

		if (_observer != null){
			try {
				(getContext()).getContentResolver().unregisterContentObserver(_observer);
			} catch (Exception obj) {
				Log.e(TAG, "error registerContentObserver", obj);
			}
			_observer = null;
		}
		_checkedConversation.clear();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.conversation_list_screen, null);

		return rootView;
	}
	/**
	 * Skips the badge update while the fragment is detached, since getActivity is cast to
	 * MainActivity.
	 */
	public void updateBadge(int count){
		if(isAdded()&&getActivity()!=null){
			((MainActivity)getActivity()).setBadged(MainActivityPagerAdapter.Companion.getMessageTabPosition(), count);
		}
	}
	GoogleAnalyticsTracker tracker;

	@Override
	public void updateToolbarBehaviour(){
		if(mListAdapter!=null&&mListAdapter.getSelectedConversationList()!=null&&mListAdapter.getSelectedConversationList().size()>0){
			((MainActivity)getActivity()).turnOffToolbarScrolling(MainActivity.CONVERSATION_FRAGMENT_IND);
		}
		else if(isAdded()) {
			if(mLinearLayoutManager != null) {
				int lastVisibleItem = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
				if (lastVisibleItem == mListAdapter.getItemCount() - 1) {
					((MainActivity) getActivity()).turnOffToolbarScrolling(MainActivity.CONVERSATION_FRAGMENT_IND);
					Log.d(TAG, "updateToolbarBehaviour turnOffToolbarScrolling");
				} else if (lastVisibleItem != RecyclerView.NO_POSITION) {
					Log.d(TAG, "updateToolbarBehaviour turnOnToolbarScrolling");
					((MainActivity) getActivity()).turnOnToolbarScrolling(MainActivity.CONVERSATION_FRAGMENT_IND);
				}
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			// Recomputed whenever this page becomes the visible one.
			updateToolbarBehaviour();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.e(TAG, "entered onCreate");
		super.onViewCreated(view, savedInstanceState);
		init();

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setAnonymizeIp(true);
		tracker.startNewSession("UA-00000000-0", getContext());
		tracker.trackPageView("/ConversationListActivity");
		// delete log
		if (PrefManager.getStringPref(getContext(), R.string.pref_key_is_false_log_erased, "false").equalsIgnoreCase("false")) {

			String tMLogPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			tMLogPath += "/TMLog.txt";
			File folder = new File(tMLogPath);
			if (folder.exists()) {
				folder.delete();
			}
			PrefManager.setStringPref(getContext(), R.string.pref_key_is_false_log_erased, "true");

		}

		_progressBar = (ProgressBar)getView().findViewById(R.id.ConvListPB);
		_progressBar2 = (ProgressBar)getView().findViewById(R.id.ConvListPBSearch);
		_progressBar2.setFocusable(false);
		_progressBar.setVisibility(View.VISIBLE);

		mQueryHandler = new ThreadListQueryHandler(getContext().getContentResolver());



		newMsgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		ImageView sendMail = (ImageView)getView().findViewById(R.id.SendMailIV);
		sendMail.setVisibility(View.GONE);
 		_listView.setOnKeyListener(mThreadListKeyListener);
		initListAdapter();
		mHandler = new Handler();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The literal key matches CHECKED_MESSAGE_LIMITS, which markCheckedMessageLimit writes, so
		// once the check is marked it is never started again.
		if (!mPrefs.getBoolean("checked_message_limits", false)) {
			runOneTimeStorageLimitCheckForLegacyMessages();
		}
		// Restores the search text saved under "search" before a recreation.
		if(savedInstanceState!=null) {
			if (savedInstanceState.containsKey("search")) {
				searchString = savedInstanceState.getString("search", "");
			}
		}
	}

	/**
	 * Looks up the views that the rest of setup depends on; in voice-only mode the empty-list text
	 * is replaced, and the Delete and Cancel buttons start hidden.
	 */
	public void init(){
		newMsgBtn = (ImageView)getView().findViewById(R.id.NewMsgIV);
		_listView = (EmptyRecyclerView)getView().findViewById(R.id.ConversationListView);
		mLinearLayoutManager = new LinearLayoutManager(getContext());
		_listView.setLayoutManager(mLinearLayoutManager);

		if (CommonUtils.getVoiceOnlyFlag(getContext())) {
			((TextView)getView().findViewById(R.id.emptyConversationList)).setText(R.string.no_voicemail_to_display);
		}
 
		_listView.setEmptyView(getView().findViewById(R.id.emptyConversationList));
		Delete = (Button)getView().findViewById(R.id.buttonDelete);
		Cancel = (Button)getView().findViewById(R.id.buttonCancel);

		Delete.setVisibility(View.GONE);
		Cancel.setVisibility(View.GONE);

	}

	public void setActionBarTitle() {
		((ActivityBase) getActivity()).getSupportActionBar().setTitle(R.string.chats);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case SETTINGS_RESULT_CODE:

			break;
		case COMPOSE_MESSAGE_RESULT_CODE:
		case INFO_SCREEN:
			_isReturnedFromCMA = true;
			boolean isChanged = (data != null) ? data.getBooleanExtra("isDBChanged", false) : true;
			if (isChanged) {
				_isDBContentChanged = true;
				searchString = "";
			}
			// continues into the selected contacts handling below
		case ADD_CONTACTS_TAB_ACTIVITY:
		{
			ArrayList<ContactData> contacts = null;

			try {
				// With no data, reading the extra throws inside the try, so contacts stays null
				// and nothing else happens.
				contacts = CommonUtils.uncheckedCast(data.getSerializableExtra(SELECTED_CONTACTS_COMPONENT));
			} catch (Exception e) {

			}
			// For picked contacts, resolves a conversation for exactly those numbers and opens
			// compose marked as a broadcast thread. Only if the conversation has no messages yet,
			// a first local sent message announcing the broadcast is inserted, using the plural
			// text for more than one contact and the singular text otherwise, each formatted with
			// the count.
			if (contacts != null && contacts.size() > 0) {
				List<String> numbers = new ArrayList<String>();
				List<String> names = new ArrayList<String>();
				java.util.Iterator<ContactData> i = contacts.iterator();
				while (i.hasNext()) {
					ContactData cd = (ContactData) i.next();
					numbers.add(cd.getNumber());
					names.add(cd.getName());
				}


				ContactList cl = ContactList.getByNumbers(numbers, false);
				Conversation conv = Conversation.get(getContext(), cl, false, true);
				// The local thread id has to exist before compose is opened and before the
				// announcement is inserted under revertOffsetID of that id.
				conv.ensureLocalThreadId();

				Intent newIntent = ComposeMessageActivity.createIntent(getContext(), conv, 206, null);
				newIntent.putExtra(BROADCAST_THREAD, true);

				if (conv.getMessageCount() == 0) {
					Uri.Builder sent = Uri.parse("content://sms/sent").buildUpon();
					CommonUtils.appendIPParameter(sent);
					long threadid = CommonUtils.revertOffsetID(conv.getLocalThreadId());
					String content =
							(contacts.size() > 1) ?
									String.format(getString(R.string.new_broadcast_message), contacts.size()) :
									String.format(getString(R.string.new_broadcast_message_one), contacts.size());
					Telephony.Sms.addIPMessageToUri(getContext(),
							getContext().getContentResolver(),
							sent.build(),
							conv.getDisplayNames(),
							content,
							null,
							System.currentTimeMillis(),
							true,
							false,
							threadid,
							73,
							0,
							0L);
				}

				conv.clearThreadId();
				// Observers are notified before compose opens, so the list reloads with the new
				// thread.
				CommonUtils.sendObserverEvent(getContext());
				startActivity(newIntent);
			}
		}
			break;
		case SHOW_MSG_DIALOG_RESTART:
			// Only result code 11 shows the dialog.
			if(resultCode==11) {
				AlertDialog.Builder builderToast = new AlertDialog.Builder(getContext());
				builderToast.setMessage(R.string.try_another_application);
				builderToast.setPositiveButton(R.string.yes, null);
				builderToast.show();
			}
			break;
		}
	}

	/**
	 * Tap behaviour depends on the selection: while anything is selected, a tap toggles that row;
	 * otherwise a conversation row opens its thread, and any other row (a contact row) opens
	 * ChatInfoActivity with the thread id of an existing conversation, or 0 if there is none. A
	 * long press starts a selection only when nothing is selected yet.
	 */
	protected void initListAdapter() {
		mListAdapter = new ConversationListCursorAdapter(getContext(), this);
		_listView.setAdapter(mListAdapter);

		_listView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), _listView, new ClickListener() {
			@Override
			public void onClick(View view, int position) {

				if (mListAdapter.getSelectedConversationList().size() > 0) {
					if(mListAdapter.getSelectedConversationList().contains(((ConversationHeaderView)view).getConversationHeader().getConversation().getThreadId())) {
						uncheckSingleItem(view, position);
					} else {
						selectConversation(view,position);
					}
				} else {
					if(view instanceof ConversationHeaderView) {
						Log.e("ConversationListActivity","ConversationHeaderView OnClickListener");
						ConversationHeader conversationHeader = ((ConversationHeaderView) view).getConversationHeader();
						// Opening a thread with unread messages marks the data as changed, so
						// startQueryIfNeeded reloads the list when compose returns.
						toSaveSearch = false;
						if (conversationHeader.getConversation().hasUnreadMessages()) {
							_isDBContentChanged = true;
						}
						openThread(conversationHeader.getConversation());
					} else {
						Contact contact = mListAdapter.getContact(position);
						Conversation conv = Conversation.getConversation(getContext(), contact.getNumber(), false);
						Intent intent = new Intent(getContext(), ChatInfoActivity.class);
						intent.putExtra("PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY", contact.getNumber());
						intent.putExtra("thread_id", conv != null ? conv.getThreadId() : 0L);
						getContext().startActivity(intent);
					}
				}
			}

			@Override
			public void onLongClick(View view, int position) {
				if (mListAdapter.getSelectedConversationList().size() == 0) {
					selectConversation(view,position);
				}
			}
		}));

	}

	/**
	 * The first selection tints the system bars, shows the up arrow and sets the title to "1".
	 * Later selections add the id only if it is absent and set the title to the count, so
	 * selecting a third chat shows "3". invalidateOptionsMenu has the menu rebuilt for the new
	 * selection.
	 */
	private void selectConversation(View view, int position) {
		if(view instanceof ConversationHeaderView) {
			if (mListAdapter.getSelectedConversationList().size() == 0) {
				((ActivityBase)getActivity()).tintSystemBars(true);
				mListAdapter.addToSelectedConversationList(((ConversationHeaderView)view).getConversationHeader().getConversation().getThreadId());
				((ActivityBase) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				((ActivityBase) getActivity()).getSupportActionBar().setTitle("1");
				mListAdapter.notifyItemChanged(position);
				getActivity().invalidateOptionsMenu();
			} else {
				boolean reg=false;
				for (long conversationId : mListAdapter.getSelectedConversationList()) {
					if (((ConversationHeaderView)view).getConversationHeader().getConversation().getThreadId() == conversationId) reg = true;
				}
				if (!reg) {
					mListAdapter.addToSelectedConversationList(((ConversationHeaderView)view).getConversationHeader().getConversation().getThreadId());
					((ActivityBase) getActivity()).getSupportActionBar().setTitle(String.valueOf(mListAdapter.getSelectedConversationList().size()));
					mListAdapter.notifyItemChanged(position);
					getActivity().invalidateOptionsMenu();
				}
			}
			updateToolbarBehaviour();
		}


	}

	protected void uncheckItems() {
		uncheckItems(true);
	}

	/**
	 * Cancels the multi-delete progress dialog first, whether or not anything is selected. With a
	 * selection, it clears the list and restores the bars, the up arrow and the menu; the title
	 * returns to the app name only for flavors without a custom action bar. Pass false to skip the
	 * full adapter refresh.
	 */
	protected void uncheckItems(boolean notifyAdapter) {
		if (mPdDeleteAllThreads != null && mPdDeleteAllThreads.isShowing()) {
			mPdDeleteAllThreads.cancel();
			mPdDeleteAllThreads = null;
		}
		if (mListAdapter.getSelectedConversationList().size() > 0) {
			mListAdapter.getSelectedConversationList().clear();
			updateToolbarBehaviour();
			if(notifyAdapter) {
				mListAdapter.notifyDataSetChanged();
			}

			if(!FlavorConfig.instance().supportCustomActionbar()) {
				((ActivityBase) getActivity()).getSupportActionBar().setTitle(FlavorConfig.instance().getAppName(getContext()));
				((ActivityBase) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
			}
			((ActivityBase) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			((ActivityBase)getActivity()).tintSystemBars(false);
			getActivity().invalidateOptionsMenu();
		}
	}
	/**
	 * Removes one id; when the count reaches zero the title returns to the app name and the up
	 * arrow and bar tint are reset, otherwise the title shows the remaining count.
	 */
	protected void uncheckSingleItem(View view, int position) {
			if (mListAdapter.getSelectedConversationList().size() > 0) {
				mListAdapter.removeFromSelectedConversation(((ConversationHeaderView)view).getConversationHeader().getConversation().getThreadId());
				((ActivityBase) getActivity()).getSupportActionBar().setTitle(mListAdapter.getSelectedConversationList().size() == 0 ? FlavorConfig.instance().getAppName(getContext()) : String.valueOf(mListAdapter.getSelectedConversationList().size()));
				if(mListAdapter.getSelectedConversationList().size() == 0) {
					((ActivityBase) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					((ActivityBase)getActivity()).tintSystemBars(false);
				}
				mListAdapter.notifyItemChanged(position);
				getActivity().invalidateOptionsMenu();
			}
		}
	/**
	 * One selected chat: mute or unmute is offered from its stored ThreadObj, and with no stored
	 * object mute is offered. The rest of the menu depends on the kind of chat: group, broadcast,
	 * multi-recipient non-broadcast, or single. Several selected: exit is shown only if every one
	 * is a group, so two groups plus one single chat hide it.
	 */
	protected void showItemsIfConversationSelected(Menu menu) {
		if (mListAdapter.getSelectedConversationList().size() == 1) {
			Conversation convers = Conversation.get(getContext(), mListAdapter.getSelectedConversationList().get(0), false);

			ThreadObj tObj = ThreadsStorage.getInstance(requireContext()).getObj(convers.getThreadId(), convers.getNumberOrNull());
			if (tObj == null) {
				menu.findItem(R.id.conversation_mute).setVisible(true);
				menu.findItem(R.id.conversation_unmute).setVisible(false);
			} else if (tObj.isMutedNow()) {
				menu.findItem(R.id.conversation_mute).setVisible(false);
				menu.findItem(R.id.conversation_unmute).setVisible(true);
			} else {
				menu.findItem(R.id.conversation_mute).setVisible(true);
				menu.findItem(R.id.conversation_unmute).setVisible(false);
			}

			if (convers.isGroup()) {
				menu.findItem(R.id.id_info).setVisible(true);

				if (GroupOperationUtils.isActivGroup(getContext(), convers))
					menu.findItem(R.id.exit_group).setVisible(true);
				else
					menu.findItem(R.id.exit_group).setVisible(false);

				menu.findItem(R.id.id_mark_as_read).setVisible(false);
				menu.findItem(R.id.exit_and_delete_group).setVisible(true);
				menu.findItem(R.id.add_to_contact).setVisible(false);
				menu.findItem(R.id.add_to_existing_contact).setVisible(false);
				menu.findItem(R.id.clear_chats).setVisible(true);
				//hide the rest of the options
				menu.findItem(R.id.conversation_list_mark_all_as_read).setVisible(false);
				menu.findItem(R.id.conversation_list_settings).setVisible(false);
				menu.findItem(R.id.conversation_list_new_group_menu).setVisible(false);
				menu.findItem(R.id.my_contacts).setVisible(false);
				menu.findItem(R.id.conversation_list_new_broadcast_menu).setVisible(false);
				mSearchAction.setVisible(false);
				menu.findItem(R.id.conversation_menu_view_star_message).setVisible(false);
				menu.findItem(R.id.conversation_list_new_message_menu).setVisible(false);
			} else if (convers.isBroadcast()){
				menu.findItem(R.id.id_mark_as_read).setVisible(false);
				menu.findItem(R.id.exit_group).setVisible(false);
				menu.findItem(R.id.exit_and_delete_group).setVisible(true);
				menu.findItem(R.id.id_info).setVisible(true);
				menu.findItem(R.id.add_to_contact).setVisible(false);
				menu.findItem(R.id.add_to_existing_contact).setVisible(false);
				menu.findItem(R.id.clear_chats).setVisible(true);
				//hide the rest of the options
				menu.findItem(R.id.conversation_list_mark_all_as_read).setVisible(false);
				menu.findItem(R.id.conversation_list_settings).setVisible(false);
				menu.findItem(R.id.conversation_list_new_group_menu).setVisible(false);
				menu.findItem(R.id.my_contacts).setVisible(false);
				menu.findItem(R.id.conversation_list_new_broadcast_menu).setVisible(false);
				mSearchAction.setVisible(false);
				menu.findItem(R.id.conversation_menu_view_star_message).setVisible(false);
				menu.findItem(R.id.conversation_list_new_message_menu).setVisible(false);
				menu.findItem(R.id.conversation_mute).setVisible(false);
				menu.findItem(R.id.conversation_unmute).setVisible(false);
			} else if ((convers.getRecipients().size() > 1) && (convers.getBroadcastId() <= 0)) {
				menu.findItem(R.id.id_info).setVisible(false);
				menu.findItem(R.id.exit_group).setVisible(false);
				menu.findItem(R.id.id_mark_as_read).setVisible(false);
				menu.findItem(R.id.exit_and_delete_group).setVisible(true);
				menu.findItem(R.id.add_to_contact).setVisible(false);
				menu.findItem(R.id.add_to_existing_contact).setVisible(false);
				menu.findItem(R.id.clear_chats).setVisible(true);
				//hide the rest of the options
				menu.findItem(R.id.conversation_list_mark_all_as_read).setVisible(false);
				menu.findItem(R.id.conversation_list_settings).setVisible(false);
				menu.findItem(R.id.conversation_list_new_group_menu).setVisible(false);
				menu.findItem(R.id.my_contacts).setVisible(false);
				menu.findItem(R.id.conversation_list_new_broadcast_menu).setVisible(false);
				mSearchAction.setVisible(false);
				menu.findItem(R.id.conversation_menu_view_star_message).setVisible(false);
				menu.findItem(R.id.conversation_list_new_message_menu).setVisible(false);
			} else {
				ContactList arr = convers.getRecipients();
				boolean enhancedEmg = false;
				if (convers instanceof EMGConversation) {
					enhancedEmg = ServerSettings.getInstance(getContext()).isEnhancedMode();
				}

				boolean cma = convers instanceof CMASConversation;
				// Add-to-contact is offered only when the first recipient is not yet in the
				// contacts database and the contacts flag is off. For CMAS chats and enhanced-mode
				// EMG chats these two items are left as they were.
				if (!cma && !enhancedEmg) {
					if ((arr.isEmpty() || arr.get(0).existsInDatabase()) || CommonUtils.getContactsFlag(getContext())) {
						menu.findItem(R.id.add_to_contact).setVisible(false);
						menu.findItem(R.id.add_to_existing_contact).setVisible(false);
					}else {
						menu.findItem(R.id.add_to_contact).setVisible(true);
						menu.findItem(R.id.add_to_existing_contact).setVisible(true);
					}
				}
				//hide the rest of the options
				menu.findItem(R.id.id_mark_as_read).setVisible(false);
				menu.findItem(R.id.exit_group).setVisible(false);
				menu.findItem(R.id.exit_and_delete_group).setVisible(true);
				menu.findItem(R.id.id_info).setVisible(true);
				menu.findItem(R.id.clear_chats).setVisible(true);
				//hide the rest of the options
				menu.findItem(R.id.conversation_list_mark_all_as_read).setVisible(false);
				menu.findItem(R.id.conversation_list_settings).setVisible(false);
				menu.findItem(R.id.conversation_list_new_group_menu).setVisible(false);
				menu.findItem(R.id.my_contacts).setVisible(false);
				menu.findItem(R.id.conversation_list_new_broadcast_menu).setVisible(false);
				mSearchAction.setVisible(false);
				menu.findItem(R.id.conversation_menu_view_star_message).setVisible(false);
				menu.findItem(R.id.conversation_list_new_message_menu).setVisible(false);
			}
		} else if (mListAdapter.getSelectedConversationList().size() > 1) {
			menu.findItem(R.id.exit_and_delete_group).setVisible(true);
			boolean leaveConvVissible = true;// show exit if all are group.
			for (long conversationId : mListAdapter.getSelectedConversationList()) {
				Conversation convers = Conversation.get(getContext(), conversationId, false);
				if (!convers.isGroup()) {
					leaveConvVissible = false;
				}
			}

			//hide the rest of the options
			menu.findItem(R.id.id_mark_as_read).setVisible(false);
			menu.findItem(R.id.exit_group).setVisible(leaveConvVissible);
			menu.findItem(R.id.id_info).setVisible(false);
			menu.findItem(R.id.add_to_contact).setVisible(false);
			menu.findItem(R.id.add_to_existing_contact).setVisible(false);
			menu.findItem(R.id.clear_chats).setVisible(false);
			//hide the rest of the options
			menu.findItem(R.id.conversation_list_mark_all_as_read).setVisible(false);
			menu.findItem(R.id.conversation_list_settings).setVisible(false);
			menu.findItem(R.id.conversation_list_new_group_menu).setVisible(false);
			menu.findItem(R.id.my_contacts).setVisible(false);
			menu.findItem(R.id.conversation_list_new_broadcast_menu).setVisible(false);
			mSearchAction.setVisible(false);
			menu.findItem(R.id.conversation_menu_view_star_message).setVisible(false);
			menu.findItem(R.id.conversation_list_new_message_menu).setVisible(false);
			menu.findItem(R.id.conversation_mute).setVisible(false);
			menu.findItem(R.id.conversation_unmute).setVisible(false);
		}
	}

	/**
	 * Restores the menu for the no-selection state: selection actions hidden and the new-message
	 * item shown.
	 */
	protected void hideItemsIfConversationSelected(Menu menu) {
		menu.findItem(R.id.clear_chats).setVisible(false);
		menu.findItem(R.id.id_mark_as_read).setVisible(false);
		menu.findItem(R.id.exit_group).setVisible(false);
		menu.findItem(R.id.exit_and_delete_group).setVisible(false);
		menu.findItem(R.id.id_info).setVisible(false);
		menu.findItem(R.id.add_to_contact).setVisible(false);
		menu.findItem(R.id.add_to_existing_contact).setVisible(false);

		menu.findItem(R.id.conversation_list_new_message_menu).setVisible(true);

		menu.findItem(R.id.conversation_mute).setVisible(false);
		menu.findItem(R.id.conversation_unmute).setVisible(false);
	}

	/**
	 * Returns false for the ids it handles and true for any other id. Home closes an open search
	 * and clears the selection; exit goes to the multi-group path when more than one chat is
	 * selected.
	 */
	protected boolean isItemSelected(int itemId) {
		if(itemId==android.R.id.home) {
			if(isSearchOpened){
				handleMenuSearch(true);
			}
			if (mListAdapter.getSelectedConversationList().size() > 0) {
				uncheckItems();
			}
		}else if(itemId==R.id.exit_and_delete_group){
			deleteChat();
		} else if(itemId==R.id.id_info){
			chatInfo();
		} else if(itemId==R.id.exit_group){

			if (mListAdapter.getSelectedConversationList().size() > 1)
			{
				exitFromMultipleGroup();
			}
			else
			{
				exitFromSingleGroup();
			}
		} else if(itemId==R.id.add_to_contact){
			createNewContact();
		} else if(itemId==R.id.add_to_existing_contact){
			addToExistingContact();
		} else if(itemId==R.id.clear_chats){
			showClearDeleteDialog();
		} else if(itemId==R.id.conversation_mute){
			performMute(true);
		} else if(itemId==R.id.conversation_unmute){
			performMute(false);
		} else return true;
		return false;
	}

	/**
	 * Only clears the selection.
	 */
	protected void markAsRead() {
		uncheckItems();
	}

	/**
	 * With nothing selected, nothing happens.
	 */
	protected void deleteChat() {
			if (mListAdapter.getSelectedConversationList().size() == 1) {
				deleteSingleChat();
			} else if(mListAdapter.getSelectedConversationList().size() > 1) {
				deleteMultipleChat();
			}
		}

	/**
	 * After confirmation, every selected chat is queued for deletion, but only active, unlocked
	 * groups are sent to the server for exit first. If there are such groups, local deletion waits
	 * for the server: on success the groups are removed from the groups table and then deleted,
	 * and on failure a toast appears, the selection is cleared and nothing is deleted.
	 */
	private void deleteMultipleChat() {
		String confirmMessage = getString(R.string.delete_selected_messages_alert_dialog_message);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.delete).setMessage(confirmMessage).setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The progress dialog is created only if none is showing; uncheckItems,
						// called when the worker finishes, cancels it.
						if (mPdDeleteAllThreads == null) {
							mPdDeleteAllThreads = new ProgressDialog(getActivity());
							mPdDeleteAllThreads.setMessage(getString(R.string.delete_selected_threads_progress_dialog));
							mPdDeleteAllThreads.setCancelable(false);
							mPdDeleteAllThreads.show();
						}
						final List<Conversation> conversations = new ArrayList<Conversation>();
						final List<Long> selectedGroupList = new ArrayList<Long>();
						for (long conversationId : mListAdapter.getSelectedConversationList()) {
							Conversation conv = Conversation.get(getContext(), conversationId, false);
							conversations.add(Conversation.get(getContext(), conversationId, false));
							if (conv.isGroup() && GroupOperationUtils.isActivGroup(getContext(), (ConversationGroup) conv)) {
								if (!ThreadsStorage.getInstance(getContext()).checkLockStateThread(conversationId, null)) {
									selectedGroupList.add(conv.getGroupId());
								}
							}
						}

						if (selectedGroupList.size() > 0) {
							TMNetworkManager.getInstance().getUpdateGroupRequest(getContext(), new ITMRequest() {

								@Override
								public void onSuccess(TMRequest request, Object status) {
									for (long grpIDs : selectedGroupList) {
										TableGroup.deleteThreadFromGroupsTable(grpIDs, getContext());
									}

									startHandleDeleteOrClearSelectedThreadThreads(getContext(), true, conversations);
									CommonUtils.sendObserverEvent(getContext());
								}

								@Override
								public void onFailure(TMRequest request, Object error) {
									Toast.makeText(getContext(),
											getString(R.string.on_failure_to_delete_conversation_list_activity_base),
											Toast.LENGTH_SHORT).show();
									uncheckItems();
									CommonUtils.sendObserverEvent(getContext());
								}

							}, selectedGroupList, "ExitGroupOperation");

						} else {
							startHandleDeleteOrClearSelectedThreadThreads(getContext(), true, conversations);
						}
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * Locked chats only get a toast. An active group needs confirmation and a server delete; an
	 * inactive group is removed locally through DeleteNoActivGroup. EMG chats delete all of their
	 * underlying threads, CMAS chats delete one message by id, and any other chat deletes its
	 * thread, where thread id -1 asks for every conversation to be deleted.
	 */
	private void deleteSingleChat() {
		long threadId = mListAdapter.getSelectedConversationList().get(0);
		Conversation conv = getCurrentSelectedConversationHeader().getConversation();
		IdleTimeManager.getInstance().resetIdleTime();
		if (conv.isGroup()) {
			final ConversationGroup convGroup = (ConversationGroup) conv;
			// Counts as admin only when the group has exactly one admin and this user is it; only
			// then is the extra exit warning shown.
			final boolean isAdmin = convGroup.getAdminNumber() == 1 && convGroup.iAdmin();
			long groupThreadId = convGroup.getThreadId();
			if (ThreadsStorage.getInstance(getContext()).checkLockStateThread(groupThreadId, null)) {
				CommonUtils.makeToast(getContext(), null, R.string.this_chat_is_locked_from_deleting);
			} else {
				if (GroupOperationUtils.isActivGroup(getContext(), convGroup)) {
					String confirmMsg = "";
					// The confirmation text changes when the chat holds locked messages.
					if (CommonUtils.isThereLockedMessages(getContext(), null, conv))
						confirmMsg = getContext().getString(R.string.confirm_clear_chat_message_locked);
					else
						confirmMsg = String.format(getContext().getString(R.string.group_confirm_delete),"");
					final boolean showAdminWarning = isAdmin;
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.delete).setMessage(confirmMsg).setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if (showAdminWarning) {
										AlertDialog.Builder alertFialog = new AlertDialog.Builder(getContext());
										alertFialog.setTitle(null)
												.setMessage(R.string.exit_admin_warning).setPositiveButton(R.string.admin_warning_yes, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														uncheckItems();
													}
												}).setNegativeButton(R.string.admin_warning_no, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														TMNetworkManager.getInstance().getUpdateGroupRequest(getContext(), new ITMRequest() {

															@Override
															public void onSuccess(TMRequest request, Object status) {
																List<Map<Object, Object>> _status = CommonUtils.uncheckedCast(status);
																if (_status.size() > 0)
																	onRequestSuccess(_status.get(0), convGroup);

																CommonUtils.sendObserverEvent(getContext());

															}

															@Override
															public void onFailure(TMRequest request, Object error) {
																Toast.makeText(getContext(),
																		getString(R.string.on_failure_to_delete_conversation_list_activity_base),
																		Toast.LENGTH_SHORT).show();
																CommonUtils.sendObserverEvent(getContext());
															}

														}, null, conv.getGroupId(), "DeleteGroupOperation");
														// The selection is cleared right after the request
														// is sent, without waiting for the response.
														uncheckItems();
													}
												}).show();
									} else {
										TMNetworkManager.getInstance().getUpdateGroupRequest(getContext(), new ITMRequest() {

											@Override
											public void onSuccess(TMRequest request, Object status) {
												List<Map<Object, Object>> _status = CommonUtils.uncheckedCast(status);
												if (_status.size() > 0)
													onRequestSuccess(_status.get(0), convGroup);

												CommonUtils.sendObserverEvent(getContext());
											}

											@Override
											public void onFailure(TMRequest request, Object error) {
												Toast.makeText(getContext(),
														getString(R.string.on_failure_to_delete_conversation_list_activity_base),
														Toast.LENGTH_SHORT).show();
												CommonUtils.sendObserverEvent(getContext());
											}

										}, null, conv.getGroupId(), "DeleteGroupOperation");
										uncheckItems();
									}
								}
							}).setNegativeButton(android.R.string.no, null).show();
				} else {
					DeleteNoActivGroup(conv, convGroup);
				}

			}
		} else {
			if (ThreadsStorage.getInstance(getContext()).checkLockStateThread(conv)) {
				CommonUtils.makeToast(getContext(), null, R.string.chat_is_locked_from_delete_toast);
			} else {
				if (conv instanceof EMGConversation) {
					EMGConversation emgConv = (EMGConversation) conv;
					// The EMG thread ids are copied into a long array because
					// DeleteSelectedThreadListener takes long[].
					Vector<Long> ids = emgConv.getThreadsId();
					long[] idsArray = new long[ids.size()];
					for (int i = 0; i < ids.size(); i++) {
						idsArray[i] = ids.get(i);
					}
					confirmDeleteSelectedThreadDialog(
							new DeleteSelectedThreadListener(idsArray, null, mQueryHandler, getContext()), false, getContext());
				} else if (conv instanceof CMASConversation) {
					String msgId = String.valueOf(((CMASConversation) conv).getMessageId());
					// The locked flag of the CMAS message decides whether the confirmation offers
					// the delete-locked checkbox.
					MessageItem cmaMessage = MessageUtils.getSmsMsgById(getContext(), Long.parseLong(msgId));
					confirmDeleteThreadDialog(new DeleteThreadListener(Long.parseLong(msgId), mQueryHandler, getContext(), true), false,
							cmaMessage.mLocked, getContext());
				} else {
					boolean deleteAll = threadId == -1;
					confirmDeleteThreadDialog(new DeleteThreadListener(threadId, mQueryHandler, getContext(), false), deleteAll,
							CommonUtils.isThereLockedMessages(getContext(), null, conv), getContext());
				}
			}
		}
	}

	/**
	 * Only the positive button clears the selected chats; the negative button and a touch outside
	 * just close the dialog.
	 */
	protected void showClearDeleteDialog() {
		String title = getString(R.string.clear_chat_alert_dialog_title_conversation_list_menu);
		String message = getString(R.string.show_clear_delete_dialog_msg);
		AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setCancelable(true)
				.setPositiveButton(R.string.clear_all_dialog, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearChat();
					}

				}).setNegativeButton(R.string.cancel_clear_delete_all_dialog, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel dialog

					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}

	protected void performMute(boolean positive) {
		if (positive) {
			// The dialog reports the chosen mute type, whose type id becomes the mute period, and
			// the selection is cleared after the mute is stored.
			new NotificationDialog(requireContext(), (type, mute) -> {
				setMute(type.getTypeId(), mute);
				uncheckItems();
				return null;
			}).show();
		} else {
			setMute(0, true);
			uncheckItems();
		}
	}

	/**
	 * Acts on the first selected id only, looked up in the adapter's conversation map; the menu
	 * shows mute items only for a single selection.
	 */
	protected void setMute(int mutePeriod, boolean muted) {
		Long id = mListAdapter.getSelectedConversationList().get(0);
		Conversation convers = mListAdapter.getConversations().get(id).getConversation();
		ThreadsStorage.getInstance(requireContext()).updateMuteThread(
				requireContext(),
				convers.getThreadId(),
				0L,
				convers.getNumberOrNull(),
				mutePeriod,
				muted
		);
	}

	/**
	 * Runs on the calling thread for every selected chat and then clears the selection.
	 */
	protected void clearChat() {
		for (long conversationId : mListAdapter.getSelectedConversationList()) {
			Conversation conv = mListAdapter.getConversations().get(conversationId).getConversation();
			ThreadsStorage.deleteConversation(getContext(), conv, false);
		}
		uncheckItems();
	}

	/**
	 * Private chats open ChatInfoActivity for result INFO_SCREEN through the host activity, so the
	 * result is delivered to the activity's onActivityResult; groups and broadcasts open
	 * InfoListActivity. The contact comes from the first selected header, and the menu offers info
	 * only for a single selection.
	 */
	protected void chatInfo() {
		for (long conversationId : mListAdapter.getSelectedConversationList()) {
			Conversation conv = mListAdapter.getConversations().get(conversationId).getConversation();

			IdleTimeManager.getInstance().resetIdleTime();
			if (!conv.isGroup() && !conv.isBroadcast()) {
				Contact contact = getCurrentSelectedConversationHeader().getContacts().get(0);
				Intent intent = new Intent(getContext(), ChatInfoActivity.class);
				intent.putExtra("PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY", contact.getNumber());
				intent.putExtra("thread_id", conv.getThreadId());

				if (getContext() instanceof Activity) {
					Activity currentActivity = ((Activity) getContext());
					if (currentActivity instanceof MainActivity) {
						intent.putExtra("fromConversation", true);
					}

					(currentActivity).startActivityForResult(intent, INFO_SCREEN);
				} else {
					getContext().startActivity(intent);
				}
			} else {
				Intent intent = new Intent(getContext(), InfoListActivity.class);
				intent.putExtra("thread_id", conv.getThreadId());
				intent.putExtra("group_id", conv.getGroupId());
				startActivity(intent);
			}
		}
		uncheckItems();
	}

	/**
	 * The cast to ConversationGroup relies on the menu offering exit only for groups. An inactive
	 * group gets no dialog, a locked group gets a toast, and the sole-admin warning works as in
	 * deleteSingleChat.
	 */
	protected void exitFromSingleGroup() {

		for (long conversationId : mListAdapter.getSelectedConversationList()) {
			Conversation conv = mListAdapter.getConversations().get(conversationId).getConversation();

			IdleTimeManager.getInstance().resetIdleTime();
			final ConversationGroup convGroup = (ConversationGroup) conv;
			int nAdminNumber = convGroup.getAdminNumber();
			final boolean isAdmin = (nAdminNumber == 1) && convGroup.iAdmin();

			if (!ThreadsStorage.getInstance(getContext()).checkLockStateThread(conversationId, null)) {

				if (GroupOperationUtils.isActivGroup(getContext(), convGroup)) {

					String confirmMsg = getContext().getString(R.string.group_confirm_exit);
					final boolean showAdminWarning = isAdmin;
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.exit_group).setMessage(confirmMsg).setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.exit_group, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if (showAdminWarning) {
										AlertDialog.Builder alertFialog = new AlertDialog.Builder(getContext());
										alertFialog.setTitle(null)
												.setMessage(R.string.exit_admin_warning).setPositiveButton(R.string.admin_warning_yes, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														uncheckItems();
													}
												}).setNegativeButton(R.string.admin_warning_no, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														TMNetworkManager.getInstance().getUpdateGroupRequest(getContext(), new ITMRequest() {

															@Override
															public void onSuccess(TMRequest request, Object status) {
																List<Map<Object, Object>> _status = CommonUtils.uncheckedCast(status);
																if (_status.size() > 0)
																	onRequestSuccess(_status.get(0), convGroup);
																uncheckItems();
															}

															@Override
															public void onFailure(TMRequest request, Object error) {
																Toast.makeText(getContext(),
																		getString(R.string.on_failure_to_exit_conversation_list_activity_base),
																		Toast.LENGTH_SHORT).show();
																uncheckItems();
															}

														}, null, conv.getGroupId(), "ExitGroupOperation");
														uncheckItems();
													}
												}).show();
									} else {

										TMNetworkManager.getInstance().getUpdateGroupRequest(getContext(), new ITMRequest() {

											@Override
											public void onSuccess(TMRequest request, Object status) {
												List<Map<Object, Object>> _status = CommonUtils.uncheckedCast(status);
												if (_status.size() > 0)
													onRequestSuccess(_status.get(0), convGroup);
												uncheckItems();
											}

											@Override
											public void onFailure(TMRequest request, Object error) {
												Toast.makeText(getContext(),
														getString(R.string.on_failure_to_exit_conversation_list_activity_base),
														Toast.LENGTH_SHORT).show();
												uncheckItems();
											}

										}, null, conv.getGroupId(), "ExitGroupOperation");
									}
								}
							}).setNegativeButton(android.R.string.no, null).show();
				}

			} else {
				CommonUtils.makeToast(getContext(), null, R.string.this_chat_is_locked_from_exit);
			}

		}
	}

	/**
	 * Only active, unlocked groups are sent. On success, status entries are paired with groups by
	 * position, so the response must hold one entry per group, in the order they were added. The
	 * selection is cleared at once, before the response arrives.
	 */
	protected void exitFromMultipleGroup() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.exit_groups).setMessage("Exit from all selected conversations? ").setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						List<ConversationGroup> arr = new ArrayList<ConversationGroup>();
						final List<Long> selectedGroupList = new ArrayList<Long>();
						for (long conversationId : mListAdapter.getSelectedConversationList()) {
							Conversation conv = Conversation.get(getContext(), conversationId, false);
							if (conv.isGroup() && GroupOperationUtils.isActivGroup(getContext(), (ConversationGroup) conv)) {
								if (!ThreadsStorage.getInstance(getContext()).checkLockStateThread(conversationId, null)) {
									selectedGroupList.add(conv.getGroupId());
									arr.add((ConversationGroup) Conversation.get(getContext(), conversationId, false));
								}
							}
						}

						if (selectedGroupList.size() > 0) {
							final List<ConversationGroup> arr1 = arr;
							TMNetworkManager.getInstance().getUpdateGroupRequest(getContext(), new ITMRequest() {

								@Override
								public void onSuccess(TMRequest request, Object status) {
									List<Map<Object, Object>> _status = CommonUtils.uncheckedCast(status);
									int i = 0;
									for (ConversationGroup group : arr1)
										onRequestSuccess(_status.get(i++), group);
								}

								@Override
								public void onFailure(TMRequest request, Object error) {
									Toast.makeText(getContext(),
											getString(R.string.on_failure_to_exit_conversation_list_activity_base),
											Toast.LENGTH_SHORT).show();
								}

							}, selectedGroupList, "ExitGroupOperation");
						}

						uncheckItems();
					}
				}).setNegativeButton(android.R.string.no, null).show();

	}

	/**
	 * Uses the first recipient's number; the menu offers this only for a single chat whose number
	 * is not already a contact.
	 */
	protected void createNewContact() {
		for (long conversationId : mListAdapter.getSelectedConversationList()) {
			Conversation conv = mListAdapter.getConversations().get(conversationId).getConversation();

			IdleTimeManager.getInstance().resetIdleTime();
			ContactList arr = conv.getRecipients();
			String phoneNumber = arr.get(0).getNumber();
			startActivity(createAddContactIntent(phoneNumber));
		}

		uncheckItems();
	}

	protected void addToExistingContact() {
		for (long conversationId : mListAdapter.getSelectedConversationList()) {
			Conversation conv = mListAdapter.getConversations().get(conversationId).getConversation();

			IdleTimeManager.getInstance().resetIdleTime();
			ContactList arr = conv.getRecipients();
			String phoneNumber = arr.get(0).getNumber();
			startActivity(addToExistingContactIntent(phoneNumber));
		}

		uncheckItems();
	}

	/**
	 * The storage delete runs on a worker thread and the selection is cleared back on the UI
	 * thread, which needs the fragment to still have an activity when the work ends.
	 */
	private void startHandleDeleteOrClearSelectedThreadThreads(final Context context, final boolean isDelete, final List<Conversation> conversations) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ThreadsStorage.deleteSelectedThreadsFromConversationList(context, isDelete, conversations);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						uncheckItems();
					}
				});
			}
		}).start();
	}
	/**
	 * With auto-delete on, the check is just marked done. Otherwise the warning activity is posted
	 * for 2000 ms later on mHandler, which was created on the main thread, and the check is marked
	 * done on the UI thread, so the warning appears once per install.
	 */
	public synchronized void runOneTimeStorageLimitCheckForLegacyMessages() {
		if (Recycler.isAutoDeleteEnabled(getContext())) {
			// Recycler is on, we don't need to check any old messages. Just mark the one-time
			// check as done and forget about it.
			markCheckedMessageLimit();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(getContext(), WarnOfStorageLimitsActivity.class);
						startActivity(intent);
					}
				}, 2000);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						markCheckedMessageLimit();
					}
				});
			}
		}).start();
	}

	private void markCheckedMessageLimit() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(CHECKED_MESSAGE_LIMITS, true);
		// commit writes synchronously, so the flag is on disk before anything else reads it.
		editor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		toSaveSearch = true;
		Log.e(TAG, "onResume");
		if (_onstartWasCalled)
			return;
		onStart();
		updateToolbarBehaviour();

	}

	/**
	 * Restores the state that lets a query result finish normally: _fetchMore set and the cursor
	 * position back at -1.
	 */
	private void resetCursorQuery() {
		_fetchMore = true;
		_cursorPosition = -1;
	}

	@Override
	public void onStart() {

		resetCursorQuery();
		_onstartWasCalled = true;
		super.onStart();
		Log.e(TAG, "OnStart");
		_setConversation = true;
 
		// The observer's callbacks are dispatched through mQueryHandler, so onChange runs on that
		// handler's thread; a new observer is built on every start because onPause unregisters and
		// nulls the previous one.
		_observer = new ContentObserver(mQueryHandler) {
			@Override
			public void onChange(boolean selfChange) {
				mContentChangedListener.onContentChanged();
			}
		};
		// With READ_SMS granted, changes come from the content observer. Without it, they come
		// through EventBus ObserverEvent posts. onDestroy undoes whichever of the two is still
		// registered.
		if(CommonUtils.checkPermission(getActivity(),Manifest.permission.READ_SMS)) {
			// Registers for descendants of the chosen threads URI and, when IP messaging is
			// supported, of the raw sAllThreadsUri as well, so either store's changes reach the
			// same observer.
			Uri uri = UriChooser.getUri(Conversation.sAllThreadsUri);
			try {
				(getActivity()).getContentResolver().registerContentObserver(uri, true, _observer);
			} catch (Exception obj) {
				Log.e(TAG, "error registerContentObserver", obj);
			}
			if (CommonUtils.getInstance(getActivity()).getSupportIpMessaging()) {
				try {
					(getActivity()).getContentResolver().registerContentObserver(Conversation.sAllThreadsUri, true, _observer);
				} catch (Exception obj) {
					Log.e(TAG, "error registerContentObserver", obj);
				}
			}
		}else {
			if(!EventBus.getDefault().isRegistered(this))
				EventBus.getDefault().register(this);
		}
		MessagingNotification.cancelNotification(getContext(), 239);
		MessagingNotification.cancelNotification(getContext(), 2000003);
		Conversation.cleanup(getContext());
		DraftCache.getInstance().addOnDraftChangedListener(this);
		// Issues the list query before the contact cache is invalidated below.
		startQueryIfNeeded();

		if (!Conversation.loadingThreads() && _isDBContentChanged) {

			Contact.invalidateCache();

		}
		// Restored here and saved in onStop.
		_visibleListItemCount = PrefManager.getIntPref(getContext(), R.string.list_visible_item_count_key, 0);
		// Set by onMessageEvent while the observer was gone; the foreground flag is forced on
		// first so the replayed change passes the check in onContentChanged.
		if(reload){
			ActivityHelperBase.isAppOnForeground = true;
			_observer.onChange(true);
		}

	}

	/**
	 * After compose or the info screen returns, it reloads only if that screen reported a change,
	 * consuming both flags; any other start always reloads.
	 */
	protected void startQueryIfNeeded() {
		if (_isReturnedFromCMA) {
			_isReturnedFromCMA = false;
			if (_isDBContentChanged) {
				_isDBContentChanged = false;
				startAsyncQuery();
			}
		} else {
			startAsyncQuery();
		}
	}

	public void privateOnStart() {
		startAsyncQuery();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "onStop");

		// Clears the started flags so the next onResume runs onStart, and stops draft updates.
		_onstartWasCalled = false;
		_waitingQuery = false;
		_setConversation = false;
		DraftCache.getInstance().removeOnDraftChangedListener(this);
		PrefManager.setIntPref(getContext(), R.string.list_visible_item_count_key, _visibleListItemCount);

	}

	@Override
	public void onDraftChanged(final long threadId, final boolean hasDraft) {
		// We get here when the DraftCache is refreshing it's cache. The cache
		// refresh is
		// happening on a background thread, so we may need to do the notify on
		// the UI thread.
		mQueryHandler.post(new Runnable() {
			@Override
			public void run() {
				if (Log.isLoggable("Mms:app", 2)) {
					log("onDraftChanged: threadId=" + threadId + ", hasDraft=" + hasDraft);
				}
				mListAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Marks the request as change-driven and resets paging before querying.
	 */
	private void forceStartAsyncQuery() {
		_startQueryFromChange = true;
		resetCursorQuery();
		startAsyncQuery();
	}

	/**
	 * If a query is still running, the request is only remembered and onQueryComplete replays it.
	 * Otherwise the running flag is set and both queries go out on the same handler; the flag is
	 * cleared when the thread-list cursor arrives.
	 */
	private void startAsyncQuery() {

		Log.d(TAG, "entered startAsyncQuery");
		if (!_quryFinished) {
			_waitingQuery = true;
			if (_startQueryFromChange) {
				_startQueryFromChange = false;
				_waitingQueryFromChange = true;
			}
			return;
		}

		try {
			_quryFinished = false;
			if(getActivity()!=null) {
				(getActivity()).setProgressBarIndeterminateVisibility(true);
			}
			else {
				Log.d(TAG, " activity indivisible startAsyncQuery  ");
			}
			startCMASMessagesQuery(mQueryHandler, CMAS_MESSAGES_QUERY_TOKEN);
			Conversation.startQueryForAll(mQueryHandler, THREAD_LIST_QUERY_TOKEN);
		} catch (SQLiteException e) {

			// SQLite errors thrown while issuing the queries are passed to
			// SqliteWrapper.checkSQLiteException instead of propagating.
			SqliteWrapper.checkSQLiteException(getContext(), e);
		}
	}

	/**
	 * Cancels any pending query with the same token, then asks for id and read state of every
	 * stored CMAS message. Three ids give "_id=? OR _id=? OR _id=?" with the ids bound as
	 * arguments. With no ids, no query is issued and _cmasReadInfo keeps its previous contents.
	 */
	public void startCMASMessagesQuery(AsyncQueryHandler handler, int queryToken) {
		handler.cancelOperation(queryToken);
		String[] cmaQueryArgs = CMASDataStorage.getInstance().getAllCmasMsgIds(getContext());
		if (cmaQueryArgs == null || cmaQueryArgs.length < 1) {
			// no cma messages
			return;
		}
		Uri uri = Telephony.Sms.CONTENT_URI;
		String[] projection = new String[] { "_id", "read" };
		String where = "_id=?";
		for (int i = 0; i < (cmaQueryArgs.length - 1); i++) {
			where += " OR _id=?";
		}
		handler.startQuery(queryToken, null, UriChooser.getUri(uri), projection, where, cmaQueryArgs, null);
	}

	@Override
	public void recivedMessageFinished2Minutes() {
	}

	/**
	 * Work starts in onShow so the dialog is visible first; a worker waits until the adapter has
	 * loaded every conversation, then marks all as read on the UI thread, dismisses the dialog and
	 * notifies observers.
	 */
	protected void markAllAsRead() {
		final ProgressDialog pd = new ProgressDialog(getContext());
		pd.setMessage(getString(R.string.progress_dialog_msg));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						mListAdapter.waitUntilLoadAllConversations(getContext());
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListAdapter.markAllAsRead(getContext());
								pd.dismiss();
								CommonUtils.sendObserverEvent(getContext());
							}
						});
					}
				}).start();
			}
		});
		pd.show();

	}

	public void startContactDetailListActivity() {
		Intent intent = new Intent(getContext(), ContactsDetailListActivity.class);
		startActivity(intent);
	}

	/**
	 * The local selection is cleared first. In voice-only mode a CannotMakeMessageEvent is posted
	 * instead of opening compose; when the fragment is detached, compose is started from the
	 * context cast to MainActivity, so that activity receives the result.
	 */
	protected void createNewMessage(Context context) {
		Log.d(TAG, "_selectedConversations.clear() - 2 -");
		this._selectedConversations.clear();
		if (CommonUtils.getVoiceOnlyFlag(context)) {
			Log.d(TAG, "createNewMessage but voice call only");
			EventBus.getDefault().post(new CannotMakeMessageEvent());
		} else{
			if(isAdded()){
				startActivityForResult(ComposeMessageActivity.createIntent(context, 0L), COMPOSE_MESSAGE_RESULT_CODE);
			}else{
				((MainActivity)context).startActivityForResult(ComposeMessageActivity.createIntent(context, 0L), COMPOSE_MESSAGE_RESULT_CODE);
			}
		}

	}

	/**
	 * Opens compose for the chat with the current search text passed along, and requests a result
	 * so onActivityResult can tell whether the data changed.
	 */
	protected void openThread(Conversation conv) {
		startActivityForResult(ComposeMessageActivity.createIntent(getContext(), conv, 206,
				searchString), COMPOSE_MESSAGE_RESULT_CODE);
	}

	/**
	 * Builds an insert-contact intent, putting the address in the email field if
	 * Telephony.Mms.isEmailAddress accepts it, otherwise in the phone field as a mobile number.
	 */
	public static Intent createAddContactIntent(String address) {
		// address must be a single recipient

		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		if (Telephony.Mms.isEmailAddress(address)) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
		} else {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		return intent;
	}

	/**
	 * Same as createAddContactIntent but opens insert-or-edit, and a phone number is URI-decoded
	 * first, so "%2B123" is inserted as "+123".
	 */
	public static Intent addToExistingContactIntent(String address) {
		// address must be a single recipient

		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		if (Telephony.Mms.isEmailAddress(address)) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
		} else {
			address = Uri.decode(address);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		return intent;
	}

	/**
	 * Returns the adapter's header for the first selected id, or null when nothing is selected.
	 */
	private ConversationHeader getCurrentSelectedConversationHeader() {
		if (mListAdapter.getSelectedConversationList().size() > 0) {
			return mListAdapter.getConversations().get(mListAdapter.getSelectedConversationList().get(0));
		}
		return null;
	}

	/**
	 * AsyncQueryHandler runs each operation on a worker thread and delivers the completion
	 * callbacks on the thread that created the handler, so the adapter and views are touched here
	 * without extra posting.
	 */
	private final class ThreadListQueryHandler extends AsyncQueryHandler {
		/**
		 * Set after a CMAS result so the finally block of onQueryComplete returns early for that
		 * completion.
		 */
		private boolean _afterCMASQuery ;

		public ThreadListQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
			_afterCMASQuery = false;
			//build the short codes set
			String[] shortCodes = getContext().getResources().getStringArray(R.array.ShortCodesList);
			for (int i = 0; i < shortCodes.length; i++) {
				_shortCodesSet.add(shortCodes[i]);
			}
		}

		/**
		 * The adapter takes over the cursor, which is why the finally block does not close it for
		 * this token; marking the query finished lets the next request run.
		 */
		protected void cursorAdapterOnQueryComplete(int token, Object cookie, Cursor cursor) {
			mLinearLayoutManager.findFirstVisibleItemPosition();
			mListAdapter.replaceCursor(cursor);


			_quryFinished = true;
			updateToolbarBehaviour();
		}
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			try {
				switch (token) {
				case THREAD_LIST_QUERY_TOKEN:
					cursorAdapterOnQueryComplete(token, cookie, cursor);
					break;

				case HAVE_LOCKED_MESSAGES_TOKEN:
					// The cookie for this token must be a Long.
					long threadId = ((Long) cookie).longValue();
					break;

				case DELETE_SELECTED_CONV_TOKEN:
					// The cookie for this token must be a Long[]. Each thread's local records are
					// removed before the confirmation appears, and the delete-locked checkbox is
					// offered when the result cursor has rows.
					final Long[] threadIdsDelete = (Long[]) cookie;
					final long[] threadIds = new long[threadIdsDelete.length];
					for (int i = 0; i < threadIds.length; i++) {
						threadIds[i] = threadIdsDelete[i];
						RecepientShowData.getInstance().delteDataAccordingToId(threadIds[i]+"", getContext());
						ThreadsStorage.getInstance(getContext()).deleteThreadFromDataStorage(getContext(), threadIds[i], null);
						SplitMsgStorage.getInstance().deleteThreadFromDataStorage(threadIds[i], getContext());
						PriorityStorage.deletePriorityByThreadId(threadIds[i], getContext());
						CallbackStorage.deleteCallbackByThreadId(threadIds[i], getContext());
						_selectedConversations.remove((Long) threadIds[i]);
					}

					confirmDeleteSelectedThreadDialog(new DeleteSelectedThreadListener(threadIds, null, mQueryHandler, getContext()),
							cursor != null && cursor.getCount() > 0, getContext());
					break;

				case CMAS_MESSAGES_QUERY_TOKEN:
					// Rebuilt from scratch on each result, so ids missing from the result drop out
					// of the map.
					_cmasReadInfo.clear();
					while (cursor != null && cursor.moveToNext()) {
						// Save state in the hash map.
						_cmasReadInfo.put(cursor.getLong(0), cursor.getInt(1) == 1);
					}
					_afterCMASQuery = true;
					break;

				case SEARCH_WIDGET_QUERY_TOKEN:
					//just to make sure
					if(searchString.length()>1&& searchString.equalsIgnoreCase((String)cookie)) {
						final HashSet<Long> results = new HashSet<>();
						SearchActivity.fetchThreadsContainingStringFromCursor(cursor, (String)cookie, results);
						if (searchString.length() > 1 && searchString.equalsIgnoreCase((String) cookie)) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									String currentSearch = (String) cookie;
									final ContactList _recipients = SearchContactsUtils.searchMeargContacts(getContext(), currentSearch);
									SearchActivity.fetchThreadsContainingStringFromMMS(getContext(), currentSearch, results);
									SearchActivity.fetchThreadsContainingGroupBroadcastName(getContext(), currentSearch, results);
									SearchActivity.fetchThreadsContaining(currentSearch, mListAdapter.getConversations(), results, _recipients);
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Matching contacts are passed to the adapter only for
											// flavors that allow sending.
											mListAdapter.makeSearch(results, (FlavorConfig.instance().isAllowSending()) ? _recipients : null);
											if (_progressBar2.getVisibility() == View.VISIBLE) {
												_progressBar2.setVisibility(View.GONE);
											}
										}
									});
								}
							}).start();
						}
					}

					break;

				default:
					Log.e(TAG, "onQueryComplete called with unknown token " + token);
				}

			} finally {

				// Every cursor except the thread list is closed here. A CMAS result returns early,
				// so the waiting-query replay and hiding the progress bar happen only on the
				// thread-list result: startAsyncQuery sends the CMAS query (1804) before the
				// thread query (1701).
				if (cursor != null) {
					if ((THREAD_LIST_QUERY_TOKEN != token)) {
						cursor.close();
						if(_afterCMASQuery){
							_afterCMASQuery = false;
							return;
						}
					}
				}

				if (_fetchMore) {
					if (_waitingQuery) {
						_waitingQuery = false;
						startAsyncQuery();
					}
					_progressBar.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			switch (token) {
			case DELETE_CONVERSATION_TOKEN:
				// Update the notification for new messages since they
				// may be deleted.
				Conversation.init(getContext());
				MessagingNotification.updateNewMessageIndicator(getContext());
				// Update the notification for failed messages since they
				// may be deleted.
				MessagingNotification.updateSendFailedNotification(getContext());
				_deletedThreads++;
				if (_deletedThreads == _threadsToDelete) {
					_uiHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
					_uiHandler.sendEmptyMessage(START_ASYNC_QUERY);

				}

				Conversation.cleanup(getContext());
				getActivity().onContentChanged();
				break;
			case DELETE_MESSAGE_TOKEN:
				Conversation.init(getContext());
				MessagingNotification.updateNewMessageIndicator(getContext());
				// Update the notification for failed messages since they
				// may be deleted.
				MessagingNotification.updateSendFailedNotification(getContext());
				_deletedMessages++;
				if (_deletedMessages == _messagesToDelete) {
					_uiHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
					_uiHandler.sendEmptyMessage(START_ASYNC_QUERY);

				}
				(getActivity()).onContentChanged();
				break;
			}

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * The delete-locked checkbox is shown only when locked is true, and its initial state is
	 * copied into the listener so the choice holds even if the box is never clicked. Text is
	 * forced white on platforms before Ice Cream Sandwich.
	 */
	public static void confirmDeleteSelectedThreadDialog(final DeleteSelectedThreadListener listener, boolean locked,
			Context context) {

		View contents = View.inflate(context, R.layout.delete_thread_dialog_view, null);
		TextView msg = (TextView) contents.findViewById(R.id.message);
		msg.setText(R.string.confirm_delete_selected_conversations);
		final CheckBox checkbox = (CheckBox) contents.findViewById(R.id.delete_locked);
		if (CommonUtils.IsAndroidVersionBeforICE_CREAM_SANDWICH()) {
			msg.setTextColor(Color.WHITE);
			checkbox.setTextColor(Color.WHITE);
		}
		if (!locked) {
			checkbox.setVisibility(View.GONE);
		} else {
			listener.setDeleteLockedMessage(checkbox.isChecked());
			checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.setDeleteLockedMessage(checkbox.isChecked());
				}
			});
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		IdleTimeManager.getInstance().setDialogCallback(builder.setTitle(R.string.confirm_dialog_title)
				.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
				.setPositiveButton(R.string.delete, listener).setNegativeButton(R.string.no, null).setView(contents).show());

	}

	/**
	 * Same as confirmDeleteSelectedThreadDialog, but the message reads as delete-all when
	 * deleteAll is true.
	 */
	public static void confirmDeleteThreadDialog(final DeleteThreadListener listener, boolean deleteAll, boolean locked, Context context) {
		View contents = View.inflate(context, R.layout.delete_thread_dialog_view, null);
		TextView msg = (TextView) contents.findViewById(R.id.message);
		msg.setText(deleteAll ? R.string.confirm_delete_all_conversations : R.string.confirm_delete_conversation);
		final CheckBox checkbox = (CheckBox) contents.findViewById(R.id.delete_locked);
		if (CommonUtils.IsAndroidVersionBeforICE_CREAM_SANDWICH()) {
			msg.setTextColor(Color.WHITE);
			checkbox.setTextColor(Color.WHITE);
		}
		if (!locked) {
			checkbox.setVisibility(View.GONE);
		} else {
			listener.setDeleteLockedMessage(checkbox.isChecked());
			checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.setDeleteLockedMessage(checkbox.isChecked());
				}
			});
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		IdleTimeManager.getInstance().setDialogCallback(builder.setTitle(R.string.confirm_dialog_title)
				.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
				.setPositiveButton(R.string.delete, listener).setNegativeButton(R.string.no, null).setView(contents).show());
	}

	/**
	 * Deletes one thread, or one SMS by id when isMessage is true. Each counter total is set to 1,
	 * so the first completion of either token hides the progress dialog and reloads.
	 */
	public class DeleteThreadListener implements DialogInterface.OnClickListener {
		private final long mThreadId;
		private final AsyncQueryHandler mHandler;
		private final Context mContext;
		private boolean mDeleteLockedMessages;
		private boolean _deleteMsg;

		public DeleteThreadListener(long threadId, AsyncQueryHandler handler, Context context, boolean isMessage) {
			mThreadId = threadId;
			mHandler = handler;
			mContext = context;
			_deleteMsg = isMessage;
		}

		public void setDeleteLockedMessage(boolean deleteLockedMessages) {
			mDeleteLockedMessages = deleteLockedMessages;
		}

		@Override
		public void onClick(DialogInterface dialog, final int whichButton) {
			// The progress dialog is requested through _uiHandler before the worker starts; the
			// selection is cleared on the click thread right after the worker is started, not when
			// it finishes.
			Message msg = new Message();
			msg.obj = getString(R.string.deleting_conversation);
			msg.what = SHOW_PROGRESS_DIALOG;
			_uiHandler.sendMessage(msg);
			_threadsToDelete = 1;
			_deletedThreads = 0;
			_messagesToDelete = 1;
			_deletedMessages = 0;
			Thread deletThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (_deleteMsg) {
						//deleting CMAS messages.
						String id = String.valueOf(mThreadId);
						Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, Long.parseLong(id));
						// The where clause "locked=0" leaves the message in place if it is locked;
						// the CMAS record is removed either way.
						mHandler.startDelete(DELETE_MESSAGE_TOKEN, null, uri, "locked=0", null);
						CMASDataStorage.getInstance().deleteCmasByMsgId(Long.parseLong(id), mContext);

					} else {
						CommonUtils.getInstance(getContext()).clearMultimediaCaches();
						// Thread id -1 deletes every conversation along with drafts, split-message
						// data, recipient data and thread objects.
						if (mThreadId == -1) {
							Conversation.startDeleteAll(mHandler, DELETE_CONVERSATION_TOKEN, mDeleteLockedMessages);
							DraftCache.getInstance().refresh();
							SplitMsgStorage.getInstance().deleteAllFromDataStorage(mContext);
							RecepientShowData.getInstance().deleteAllData(mContext);
							ThreadsStorage.deleteAllThreadObj(getContext());
							CommonUtils.sendObserverEvent(mContext);
						} else {
							// Deletes the thread and its local counterpart, then removes its
							// draft, priority, split-message, recipient, callback, group and
							// message-confirmation records, starting TTLServiceIP before the
							// stored thread object is dropped.
							Conversation.startDelete(mHandler, DELETE_CONVERSATION_TOKEN, mDeleteLockedMessages, mThreadId,
									CommonUtils.getInstance(mContext).getLocalThreadId(mThreadId));
							DraftCache.getInstance().setDraftState(mThreadId, false);
							PriorityStorage.deletePriorityByThreadId(mThreadId, mContext);
							SplitMsgStorage.getInstance().deleteThreadFromDataStorage(mThreadId, mContext);
							RecepientShowData.getInstance().delteDataAccordingToId(mThreadId+"", mContext);
							CallbackStorage.deleteCallbackByThreadId(mThreadId, mContext);
							TableGroup.deleteThreadFromGroupsTableByThreadId(mThreadId, mContext);
							
							// The where clause is built from a long, so it holds only digits.
							String whereEpt = "thread_id = " + mThreadId;
							SqliteWrapper.delete(mContext,
									mContext.getContentResolver(), 
									TMContentProvider.MESSAGE_CONF_CONTENT_URI, 
									whereEpt, null);
							TTLServiceIP.startService(getContext());
							ThreadsStorage.getInstance(getContext()).deleteThreadFromDataStorage(getContext(), mThreadId, null);

							// While a search is active, the deleted thread is also removed from
							// the in-memory lists and the host activity is told the content
							// changed.
							if(currentSearch.length()>1){
								Conversation con =  Conversation.createNew(mContext);
								con.setId(mThreadId);
								_conversations.remove(con);
								_savedConversations.remove(con);
								(getActivity()).onContentChanged();
							}
							CommonUtils.sendObserverEvent(mContext);
						}
					}
				}
			});

			deletThread.start();
			uncheckItems();

		}
	}

	/**
	 * Deletes several threads and, optionally, CMAS messages on one worker thread. Totals come
	 * from the array lengths, with null counting as zero, so four threads and no CMAS messages
	 * hide the progress dialog after the fourth thread completion.
	 */
	public class DeleteSelectedThreadListener implements DialogInterface.OnClickListener {
		private final long[] mThreadsId;
		private final AsyncQueryHandler mHandler;
		private final Context mContext;
		private boolean mDeleteLockedMessages;
		private final long[] _cmasMsgs;

		public DeleteSelectedThreadListener(long[] threadsId, long[] cmasMsgs, AsyncQueryHandler handler, Context context) {
			mThreadsId = threadsId;
			mHandler = handler;
			mContext = context;
			_cmasMsgs = cmasMsgs;
		}

		public void setDeleteLockedMessage(boolean deleteLockedMessages) {
			mDeleteLockedMessages = deleteLockedMessages;
		}

		@Override
		public void onClick(DialogInterface dialog, final int whichButton) {
			TTLService.deletAllMessage(getContext());
			Message msg = new Message();
			msg.obj = getString(R.string.deleting_selected_conversations);
			msg.what = SHOW_PROGRESS_DIALOG;
			_uiHandler.sendMessage(msg);
			if(mThreadsId!=null) {
				_threadsToDelete = mThreadsId.length;
			}
			else {
				_threadsToDelete = 0;
			}
			_deletedThreads = 0;
			if(_cmasMsgs!=null) {
				_messagesToDelete = _cmasMsgs.length;
			}
			else{
				_messagesToDelete = 0;
			}
			_deletedMessages = 0;
			Thread deleteSelectedThread = new Thread(new Runnable() {
				@Override
				public void run() {
					for(int i = 0; mThreadsId!=null && i < mThreadsId.length; i++) {
						final long deletThreadId = mThreadsId[i];
						Conversation convers = Conversation.get(getContext(), deletThreadId, true);
						int conversationType = convers.getConversationType();
						Conversation.startDelete(mHandler, DELETE_CONVERSATION_TOKEN,
								mDeleteLockedMessages, deletThreadId, CommonUtils.getInstance(mContext).getLocalThreadId(deletThreadId));
						// Conversation type 3 also clears the data stored under its local thread
						// id; types 1 and 2 clear only the conversation's own stores, and any
						// other type adds nothing.
						switch (conversationType) {
							case 3:
								CommonUtils.deleteThreadAllDataStorages(mContext, convers);
								CommonUtils.deleteThreadAllDataStorages(mContext, convers.getLocalThreadId(), null);
								break;
							case 1:
							case 2:
								CommonUtils.deleteThreadAllDataStorages(mContext, convers);
								break;
						}
						CommonUtils.getInstance(getContext()).clearMultimediaCaches();
					}
					for(int i = 0; _cmasMsgs!=null && i < _cmasMsgs.length; i++) {
						final long cmasId = _cmasMsgs[i];
						 // Each CMAS message is deleted from inside the callback passed to
						 // MessageUtils.handleReadReport, again with "locked=0".
						 MessageUtils.handleReadReport(mContext, cmasId, 129,
								new Runnable() {
							@Override
							public void run() {
								Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, cmasId);
								mHandler.startDelete(DELETE_MESSAGE_TOKEN, null, uri, "locked=0", null);
							}
						});
					}

					Long [] cma = getSelectedCMASMessages();
					for(int i = 0; cma!=null && i < cma.length; i++){
						long id = cma[i];
						CMASDataStorage.getInstance().deleteCmasByMsgId(id, mContext);
					}

				}
			});
			deleteSelectedThread.start();
			uncheckItems();

		}

	}

	private Long[] getSelectedCMASMessages() {
		return null;

	}

	/**
	 * Stops the adapter's search. If a snapshot exists, the full list is restored on the UI
	 * thread. The snapshot is emptied only when no search work is flagged and no query is running;
	 * otherwise it is kept for the next restore.
	 */
	protected void setTheSavedConversations() {
		mListAdapter.stopSearch();

		synchronized (_savedConversations) {
			if (_savedConversations.size() > 0) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
							_conversations.clear();

							_conversations.addAll(_savedConversations);
							_searchConversations.clear();
							mListAdapter.notifyDataSetChanged();
							if (!work) {
								if (_quryFinished) {
									_savedConversations.clear();
								}
							}
					}
				});

			}
		}

	}

	private void startAsyncConversationAvatarLoad(final int index, final int ver) {
	}

	@Override
	public void handleUpdateSearch(HashSet<Long> threadsWithSearch) {
		String searchText = searchString;

		SearchActivity.fetchThreadsContaining(searchText, mListAdapter.getConversations(), threadsWithSearch, null);

		mListAdapter.makeSearch(threadsWithSearch);

	}

	/**
	 * Runs on the Timer's own thread, so it only posts queryPrams onto queryStart to start the
	 * query on that handler's thread.
	 */
	private class MyTimerTask extends TimerTask {
		int position;

		@Override
		public void run() {

			queryStart.post(queryPrams);

		}
	}

	@Override
	protected void clearSearchAction() {
		if (timer != null) {
			timer.cancel();
		}

		if (!_searchResults.isEmpty()) {
			_searchResults.clear();
		}
	}

	@Override
	protected void handleSearch(String query) {
		if (query.length() < 2 || query.length() > 40) {
			searchString = "";
			if (this.timer != null) {
				this.timer.cancel();
			}

			if (!_searchResults.isEmpty()) {
				_searchResults.clear();
			}

			queryStart.removeCallbacks(queryPrams);
			setTheSavedConversations();

			if (_progressBar2.getVisibility() == View.VISIBLE) {
				_progressBar2.setVisibility(View.GONE);
			}
		} else {
			searchString = query;

			work = true;
			if (!_quryFinished) {
				wasSearch = true;
			}
            // The snapshot is taken only when empty, so later keystrokes keep the list from before
            // the search began.
            if(_savedConversations.size() == 0) {
                _savedConversations.addAll(_conversations);
            }

			if (_progressBar2.getVisibility() == View.GONE) {
				_progressBar2.setVisibility(View.VISIBLE);
			}
			queryStart.removeCallbacks(queryPrams);
			if (timer != null) {
				timer.cancel();
			}
			myTask = new MyTimerTask();
			// A cancelled java.util.Timer cannot schedule again, so a new one is created for each
			// keystroke.
			timer = new Timer();
			timer.schedule(myTask, 350);
		}
	}

	@Override
	protected void cancelQuery() {
		queryStart.removeCallbacks(queryPrams);
		setTheSavedConversations();
		if (_progressBar2.getVisibility() == View.VISIBLE) {
			_progressBar2.setVisibility(View.GONE);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ObserverEvent event) {
		// The event is delivered on the main thread, and onPause may have nulled _observer.
		// Reading the field once into a local keeps the null check and the call on the same
		// object.
		ContentObserver observer = _observer;
		if (observer != null) {
			observer.onChange(true);
		} else {
			// Remembered so the next onStart replays the change once the observer exists again.
			reload = true;
		}
	}

	@Override
	public void actionButtonClicked(Context context) {
		createNewMessage(context);
		AnalyticsUtils.logAnalyticsEvent("menu_compose_message_clicked",
				((ActivityBase) context).getActivityHelper().mFirebaseAnalytics);
	}

	@Override
	public void onBillingCheckLoginFinished(BillingResponseObj billingObj) {
		int applicationS;
		Message msg = _uiHandler.obtainMessage();

		applicationS = _billingMngr.onCheckActivationFinish(billingObj);

		boolean showMsg = false;
		Log.d(TAG, "resultCode" + applicationS);
		switch (applicationS) {
		case 103:
			showMsg = true;
			msg.obj = "(" + billingObj.getErrorCode() + ") "
					+ billingObj.getErrorStr() + "\n\n"
					+ getResources().getString(R.string.sign_in_connectivity_disclaimer_message);
			msg.what = SHOW_CONNECTIVITY_DISCLAIMER;
			break;
		case 109:
		case 110:
		case 114:
			showMsg = true;
			String ds = getResources().getString(R.string.sign_in_reactivate_disclaimer_message_beggining)
					+ " (" + billingObj.getErrorCode() + "). ";
			if (applicationS == 109) {
				ds += getResources().getString(R.string.sign_in_reactivate_disclaimer_message_short);
			} else {
				ds += getResources().getString(R.string.sign_in_reactivate_disclaimer_message_long);
			}
			// Assigned before the message is sent, so the restart dialog finds it when it is
			// built.
			_restartApplicationClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Finishes this activity, then launches the package's launch intent with
					// CLEAR_TOP and NEW_TASK.
					getActivity().finish();

					// restart the application's first activity
					Intent restartActivity = getContext().getPackageManager()
							.getLaunchIntentForPackage(getContext().getPackageName());
					restartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(restartActivity);
				}
			};
			msg.obj = ds;
			msg.what = SHOW_MSG_DIALOG_RESTART;
			break;
		}

		if (showMsg) {
			_uiHandler.sendMessage(msg);
		}
	}

	@Override
	public void onBillingActivateUserFinished(BillingResponseObj billingObj) {

	}

	@Override
	public void onBillingUpdateFinished(BillingResponseObj billingObj) {

	}

	@Override
	public void onBillingResetPasswordFinished(BillingResponseObj billingObj) {

	}

	@Override
	public void onBillingSignUpFinished(BillingResponseObj billingObj) {

	}

	@Override
	public void onBillingSilentUpdatePasswordFinished(BillingResponseObj billingObj) {

	}

	@Override
	public void onConversationSelected(long conversationId, boolean isSelected) {
		if (isSelected) {
			boolean selected = false;
			for (int i = 0; i < _selectedConversations.size(); i++) {
				if (_selectedConversations.get(i).longValue() == conversationId) {
					selected = true;
					break;
				}
			}
			if (!selected) {
				_selectedConversations.add(Long.valueOf(conversationId));
			}
		} else {
			for (int i = 0; i < _selectedConversations.size(); i++) {
				if (_selectedConversations.get(i).longValue() == conversationId) {
					_selectedConversations.remove(i);
					if (selectAll) {
						selectAll = false;
						Log.d(TAG, "select all is now cleared");
					}
					break;
				}
			}
		}
	}

	/**
	 * Event types 10 and 19 force a reload that counts as change-driven; other types are ignored.
	 */
	public void handleBackgroundEvent(int eventType, Bundle eventData) {
		switch (eventType) {
			case 10:
				forceStartAsyncQuery();
				break;
			case 19:
				forceStartAsyncQuery();
				break;
			default:
		}
	}

	/**
	 * Reads the server result keyed by operation name. A delete removes the group locally and
	 * nulls the local reference, so the exit branch is skipped even if both keys are present. An
	 * exit removes this user from the group, using the "time" value from the "dtl" map, and clears
	 * is_admin for that group.
	 */
	private void onRequestSuccess(Object status, ConversationGroup convGroup) {
		Map<Object, Object> result = CommonUtils.uncheckedCast(status);
		ConversationGroup group = convGroup;
		if (result.containsKey("DeleteGroupOperation") && group != null && group.getThreadId() > 0
				&& group.getGroupId() > 0) {
			GroupOperationUtils.deleteGroup(getContext(), group.getThreadId());
			TableGroup.deleteThreadFromGroupsTable(group.getGroupId(), getContext());
			group.clearThreadId();
			group = null;
		}
		if (result.containsKey("ExitGroupOperation") && group != null && group.getThreadId() > 0
				&& group.getGroupId() > 0) {
			Contact me = Contact.get(CommonUtils.getMyNum(), true);
			ContactList contacts = new ContactList();
			long time = (Long) ((Map<Object, Object>) result.get("dtl")).get("time");
			contacts.add(me);
			GroupOperationUtils.removeContacts(TeleMessageAppBase.getTeleMessageAppContext(), contacts, group.getGroupId(),
					time, true, null);
			ContentValues values = new ContentValues(1);
			values.put("is_admin", Integer.valueOf(0));
			SqliteWrapper.update(getContext(), getContext().getContentResolver(),
					TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?",
					new String[] { Long.toString(group.getGroupId()) });
		}
	}

	/**
	 * Removes an inactive group locally, with no server request; the confirmation text uses the
	 * broadcast wording when the chat has a broadcast name. The selection is cleared without a
	 * full adapter refresh, and observers are notified afterwards.
	 */
	private void DeleteNoActivGroup(Conversation conv, final ConversationGroup convGroup) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.delete)
				.setMessage(getString(TextUtils.isEmpty(conv.getBroadcastName()) ? R.string.group_confirm_delete
						: R.string.broadcast_confirm_delete)).setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						uncheckItems(false);
						deleteNoActiveGroupWithoutAlert(convGroup);
						CommonUtils.sendObserverEvent(getContext());
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * Deletes the group's thread and its groups-table row, then clears the conversation's thread
	 * id.
	 */
	private void deleteNoActiveGroupWithoutAlert(ConversationGroup convGroup) {
		GroupOperationUtils.deleteGroup(getContext(), convGroup.getThreadId());
		TableGroup.deleteThreadFromGroupsTable(convGroup.getGroupId(), getContext());
		convGroup.clearThreadId();
	}

	/**
	 * Prefixes each debug line with the current thread's id.
	 */
	private void log(String format, Object... args) {
		String s = String.format(format, args);
		Log.d(TAG, "[" + Thread.currentThread().getId() + "] " + s);
	}

	/**
	 * Gives SMS and MMS ids separate keys by negating MMS ids: SMS 7 maps to 7 and MMS 7 to -7.
	 */
	private long getSmsMmsSeperator(String type,long id){
		if (type.equals("mms")) {
			return -id;
		} else {
			return id;
		}
	}
	/**
	 * Counts the messages of a thread, counting a complete split incoming SMS as one. If a
	 * three-part SMS is stored as three rows and SplitMsgStorage accepts its split object, all
	 * three ids are removed and the current item is put back, so it adds 1. Rows that fail to
	 * build are skipped, and the cursor is closed in every case.
	 */
	private int getNumOfMessages(long conversationId) {
		Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, conversationId);
		  
		Cursor c = SqliteWrapper.query(getContext(), getContext().getContentResolver(), uri,
				UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION, null, null, null);
		 
		try {
			HashMap<Long,MessageItem> hashMap = new HashMap<Long, MessageItem>();
			MessageItem tempMsg;
			c.moveToPosition(-1);
			while (c.moveToNext()) {
				String msgType = c.getString(mColumnsMap.mColumnMsgType);
				long msgId =  c.getLong(mColumnsMap.mColumnMsgId);
				tempMsg =  getCachedMessageItem(msgType, c);
				if (tempMsg == null) {
                    continue;
                }
				hashMap.put( getSmsMmsSeperator(msgType,msgId),tempMsg);
			}
			Set<Long> keys = hashMap.keySet();
			List<Long> keysList = new ArrayList<Long>(keys);
			//find hole splited messages
			for (int i=0;i<keysList.size();i++)
			{
				MessageItem currItem = hashMap.get(keysList.get(i));
				if((currItem != null) && (!currItem.isSentFromMe() ) && currItem.isSms())
				{
					//check if the last messages in continue multi part message
					long currId = currItem.getMessageId();
					SplitMgObj splitObj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(conversationId,currId, getContext());
					boolean success = false;
					if (splitObj != null) {
						success = SplitMsgStorage.getInstance().isSplitMsgObjValid(splitObj, hashMap, getContext());
					}
					if (success)
					{
						//remove all the messages
						ArrayList<Long> msgId = splitObj.getMessagesIds();
						for(int j=0;j<msgId.size();j++)
						{
							hashMap.remove(msgId.get(j));
						}
						// The kept part is re-added under its own id, which is also its SMS key,
						// so it survives the removal loop above.
						hashMap.put(currId, currItem);
					}
				}
			}
			return hashMap.size();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	/**
	 * Builds a MessageItem using the host activity's "highlight" extra; on any exception it logs
	 * the message and returns null, which getNumOfMessages skips.
	 */
	public MessageItem getCachedMessageItem(String type, Cursor c) {
		try {
			String searchString = (this.getActivity().getIntent()).getStringExtra("highlight");
			return new MessageItem(getContext(), type, c, mColumnsMap, searchString);
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
		return null;
	}

}
