/*
 * Lifecycle helper that an activity implementing IActivity delegates to: the host calls onCreate,
 * onResume, onPause, onDestroy and onUserInteraction. The helper registers broadcast receivers,
 * drives the PIN lock screens, throttles server sync work and shows many state-driven dialogs.
 * Much of its state is static and so is shared by every activity: the PIN-lock flags, the
 * last-sync timestamps, the contacts observer and the list of live activities that
 * finishAllActivities closes. Settings and background events arrive as broadcasts and are
 * forwarded to the IActivity, while server replies come back through the ITMRequest callbacks
 * onSuccess and onFailure. Dialogs built by showDialog are gated by the single _builder field,
 * which button listeners clear.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.archive.ArchiveManager;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.contacts.MergeContactManager;
import com.tm.mms.TeleMessageClientApp.contacts.PhoneIDCache;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.TMFileManager;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.messagingstate.IMessagingState;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.commands.Command;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.comunication.TMUpdateVersionManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager;
import com.tm.mms.TeleMessageClientApp.server.network.GetGroupListener;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.ConfirmCommandRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.ReminderReceiver;
import com.tm.mms.TeleMessageClientApp.ui.ChangeDefaultSmsAppActivity;
import com.tm.mms.TeleMessageClientApp.ui.LoginActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.BackgroundTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.ChooseHintListActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.HintProvideAnswer;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeTextFieldActivity;
import com.tm.mms.TeleMessageClientApp.ui.settings.ScreenLockUtils;
import com.tm.mms.TeleMessageClientApp.utils.AnalyticsUtils;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DialogManager;
import com.tm.mms.TeleMessageClientApp.utils.DownloadManager;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMDialogManager;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;
import com.tm.mms.TeleMessageClientApp.voiceOnly.VoiceCallOnlyWizardActivity;
import com.tm.mms.TeleMessageClientApp.voiceOnly.VoiceWizardManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Each instance belongs to one activity, which must implement IActivity because the constructor
 * casts it. Instance fields hold per-activity receivers and dialogs, and static fields hold
 * process-wide state.
 */
public class ActivityHelperBase implements ITMRequest {
	private static final int CHECK_RESTART = 3000;
	/**
	 * Idle timeout in milliseconds handed to IdleTimeManager; showSearch doubles it to 30000 while
	 * the search UI is open.
	 */
	public static final int INACTIVITY_TIME = 15000;
	/**
	 * Minimum gap between server syncs in onResume: 15 * 60000 = 900000 ms, which is 15 minutes.
	 */
	private static final int SERVER_SYNC_TIME = 15 * 60000;
	public static final int FREE_TRIAL_IN_DAYS = 30;
	/**
	 * Request code used when showIpOnlyDialog asks for the contacts and SMS permissions.
	 */
	public static final int MY_PERMISSIONS_CONTACTS_REQUEST = 1000;
	public static final int MY_PRIVACY_CONTACTS_REQUEST = 3113;
	public FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Static flag set to true when the upgrade notice's button is pressed.
	 */
	public static boolean getServerSettings = false;
	private static boolean isDataWasDisabled= false;
	/**
	 * When true, onResume on API 23 and above checks the draw-over-other-apps permission and shows
	 * a dialog if it is missing.
	 */
	public static boolean SUPPORT_XIAOMI = true;

	private IActivity _activityInterface;
	/**
	 * Per-instance switch; when false, the lifecycle methods skip idle timing, background PIN
	 * timers and PIN-lock screens.
	 */
	public boolean handlePinLock = true;
	/**
	 * Static so it survives activity recreation. It is true from showPinLock until hidePinCodeView
	 * or recreatePinCode, and onCreate and onResume use it to finish a stale PIN screen before
	 * opening a new one.
	 */
	public static boolean isPinLockShown = false;

	/**
	 * True between onResume and onPause of whichever activity last ran them.
	 */
	public static boolean isAppOnForeground;
	private BroadcastReceiver receiver;
	private BroadcastReceiver backgroundReceiver;
	/**
	 * Last dialog created by showDialog; centerButtons reads its buttons.
	 */
	private AlertDialog dialog;
	/**
	 * Idle timestamp saved when an activity pauses, or set directly by setLastTime and
	 * hidePinCodeView; resetLastTime zeroes it.
	 */
	private static long _lastTime;
	/**
	 * When false, the next onPause skips saving _lastTime once and then sets this back to true.
	 * showPinLock, recreatePinCode and resetLastTime clear it so the pause caused by opening the
	 * PIN screen does not overwrite the saved time.
	 */
	public static boolean _savedTime = true;
	private DialogManager _dialogManager = null;
	private TMUpdateVersionManager _versionManager;
	/**
	 * Process-wide contacts observer, registered at most once through registerContactsChange from
	 * onCreate.
	 */
	private static ContentObserver _contactObserver;
	/**
	 * Guard so showIpOnlyDialog builds at most one IP-only dialog at a time; it is set on entry
	 * and cleared by some of its button listeners or by its early return.
	 */
	public static boolean TTL_ONCE = false;
	/**
	 * Timestamps of the last server sync and user-details fetch, shared by all activities.
	 * Starting at 0 means the first signed-in onResume runs both.
	 */
	public static long _lastRestartCheck = 0;
	public static long _lastUserUpdateCheck = 0;
	/**
	 * Activities between onCreate and onDestroy, used by finishAllActivities.
	 */
	private static List<Activity> createdActivities = new ArrayList<>();
	/**
	 * Non-null while a showDialog dialog is pending; showDialog ignores further calls until a
	 * button listener sets it back to null.
	 */
	private AlertDialog.Builder _builder;
	protected Activity _activity;

	public Activity getActivity() {
		return _activity;
	}

	public ActivityHelperBase(Activity activity) {
		_activity = activity;
		// The cast throws ClassCastException if the activity does not implement IActivity.
		_activityInterface = (IActivity) activity;
		_versionManager = TMUpdateVersionManager.getInstance(_activity);
	}

	public void onPause() {
		// The lock timeout is read first so it can be handed to the background timer below.
		int timer = getUsersSetTime();
		isAppOnForeground = false;
		// Removes the settings receiver that onResume registered, so settings broadcasts reach
		// only the resumed activity.
		registerReciver(false);
		DownloadManager.onstop();
		long time = System.currentTimeMillis();
		
		if(handlePinLock) {
			IdleTimeManager.getInstance().stopIdleTimer();
			// The background countdown starts only when the server enforces a PIN or the user
			// enabled one, and IP messaging is supported; onResume later asks
			// BackgroundTimeManager whether it ran out.
			if ((ServerSettings.getInstance(_activity).isEnforcePINCode() || CommonUtils.isPincodeEnabled(_activity)) && CommonUtils.getInstance(_activity).getSupportIpMessaging()) {
				BackgroundTimeManager.getInstance().startOneTimeBackgroundTimer(_activity, timer);
			}
			
			// A normal pause saves the idle timer's time; a pause right after showPinLock or
			// resetLastTime skips the save once and re-arms it.
			if(_savedTime) {
				_lastTime = IdleTimeManager.getInstance().getTime();
			} else {
				_savedTime = true;
			}
		}
	}

	/**
	 * Returns the PIN lock timeout in ms. The flavor value is kept when the flavor uses a token.
	 * Otherwise the screen-lock setting maps to 15000, 60000, 900000 or 1800000 ms, and any other
	 * state gives 100000 ms.
	 */
	private int getUsersSetTime() {
		int timer = FlavorConfig.instance().getPinCodeTimer();

		if (!FlavorConfig.instance().useToken()) {
			switch (ScreenLockUtils.getScreenLockState(TeleMessageAppBase.getTeleMessageAppContext())) {
				case FIFTEEN_SECONDS:
					timer = 15000;
					break;
				case ONE_MINUTE:
					timer = 60000;
					break;
				case FIFTEEN__MINUTES:
					timer = 15 * 60000;
					break;
				case THIRTY_MINUTES:
					timer = 30 * 60000;
					break;
				default:
					timer = 100000;
					break;
			}
		}
		return timer;
	}

	public static void setLastTime(long time) {
		_lastTime = time;
	}

	public void resetLastTime() {
		_lastTime = 0;
		_savedTime = false;
	}

	/**
	 * Marks the PIN lock as not shown, skips the next idle-time save and broadcasts the "finish"
	 * action. onCreate, onResume and onStratEnforcePinCode call it when a PIN screen is flagged as
	 * shown, before opening a new one.
	 */
	public void recreatePinCode() {
		isPinLockShown = false;
		_savedTime = false;

		Intent intent = new Intent("finish");
		_activity.sendBroadcast(intent);
	}

	/**
	 * Stamps _lastTime with the current time, clears the shown flag, broadcasts "finish" and then
	 * lets BackgroundTimeManager validate visibility.
	 */
	public void hidePinCodeView() {
		_lastTime = System.currentTimeMillis();
		isPinLockShown = false;

		Intent intent = new Intent("finish");
		_activity.sendBroadcast(intent);

		BackgroundTimeManager.getInstance().validateVisible();
	}

	/**
	 * Opens PinCodeActivity for result with request code 777, adding the "oneTime" extra when
	 * asked. Clearing _savedTime keeps the pause this launch causes from overwriting _lastTime.
	 */
	public void showPinLock(boolean oneTime) {
		 _savedTime = false;
		isPinLockShown = true;

		Intent intent = new Intent(_activity, PinCodeActivity.class);
		
		if(oneTime) {
			intent.putExtra("oneTime", true);
		}
		
		_activity.startActivityForResult(intent, 777);
	}

	/**
	 * One receiver instance handles three actions. It is registered once per filter, and the
	 * single unregisterReceiver call removes all three registrations.
	 */
	private void registerReciver(boolean register) {
		if (register) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("com.tm.mms.SETTINGS_CHANGED")) {
						_activityInterface.handleSettingsChanged(intent.getIntExtra("EXTRA", -1));
					} else if (intent.getAction().equals("com.tm.mms.MESSAGE_FROM_THREAD_DELETED")) {
						_activityInterface.handleMessageDeleted(intent.getStringExtra("THREAD_INFO"));
					} else if (intent.getAction().equals("com.tm.mms.SHOW_POPUP")) {
						TMDialogManager.getInstance().showDialog(ActivityHelperBase.this);
					}
				}
			};
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
			_activity.registerReceiver(receiver, new IntentFilter("com.tm.mms.SETTINGS_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
			_activity.registerReceiver(receiver, new IntentFilter("com.tm.mms.MESSAGE_FROM_THREAD_DELETED"), Context.RECEIVER_NOT_EXPORTED);
			_activity.registerReceiver(receiver, new IntentFilter("com.tm.mms.SHOW_POPUP"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			if (receiver != null) {
				_activity.unregisterReceiver(receiver);
				receiver = null;
			}
		}
	}

	private void registerBackgroundReciver(boolean register) {
		// Activities whose IActivity returns false from registerBackgroundEvent never get a
		// background receiver, and this check also turns the unregister path into a no-op for
		// them.
		if (!_activityInterface.registerBackgroundEvent()) {
			return;
		}
		
		if (register) {
			// The null check stops a repeated register call from creating a second receiver.
			// Unlike the settings receiver, this one lives from onCreate to onDestroy.
			if (backgroundReceiver == null) {
				backgroundReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent.getAction().equals("com.tm.mms.BACKGROUND_EVENT")) {
							Log.d("ActivityHelper", "IActivity.BACKGROUND_EVENT" );
							// EXTRA defaults to -1 when absent, and EXTRA_DATA is null for events
							// sent by sendBckgroundEvent, which adds no bundle.
							_activityInterface.handleBackgroundEvent(intent.getIntExtra("EXTRA", -1), intent.getBundleExtra("EXTRA_DATA"));
						}
					}
				};
				_activity.registerReceiver(backgroundReceiver, new IntentFilter("com.tm.mms.BACKGROUND_EVENT"), Context.RECEIVER_NOT_EXPORTED);
			}
		} else {
			if (backgroundReceiver != null) {
				_activity.unregisterReceiver(backgroundReceiver);
				backgroundReceiver = null;
			}
		}
	}

	/**
	 * Handles a settings-change code, such as the EXTRA of a SETTINGS_CHANGED broadcast. Codes
	 * without a case, including -1 for a missing extra, do nothing.
	 */
	public void handleSettingsChanged(int extra) {

   		// DialogManager is created lazily and kept, so every popup case below reuses one instance.
   		if(_dialogManager == null)
			_dialogManager = new DialogManager(_activity,this);
     
		switch (extra) {
		case 1:
			// Code 1 shows the upgrade notice only while IP messaging is not supported.
			if (!CommonUtils.getInstance(_activity).getSupportIpMessaging()) {
				showNotifyDialog(_activity.getString(R.string.enhanced_mode_notify_text), new onUpgradeClickListener());
			}
				break;
		case 3:
			// The notice is asynchronous, so Conversation.cleanup runs right away and does not
			// wait for the button.
			showNotifyDialog(_activity.getString(R.string.delete_db_notify_text), new onDeleteClickListener());
			Conversation.cleanup(_activity);
			break;
		case 4:
			// Records in a static flag that code 4 was handled; this notice's button finishes
			// every tracked activity.
			isDataWasDisabled= true;
			showNotifyDialog(_activity.getString(R.string.data_disabled_notify_text), new onDataDisabledClickListener());
			break;

		case 5:
			// Codes 5 and 6 share one listener, which clears both pop-up flags and relaunches the
			// app's launch activity.
			showNotifyDialog(_activity.getString(R.string.user_suspended_notify_text), new onUserNotActiveClickListener());
			break;
		case 6:
			showNotifyDialog(_activity.getString(R.string.user_deleted_notify_text), new onUserNotActiveClickListener());
			break;
		case 8:
			// Codes 8 and 24 show their popup on every activity except LoginActivity.
			if (_activity instanceof LoginActivity) {}
			else {
				_dialogManager.showOnePopup(16);
			}
			break;
		case 24:
			if (_activity instanceof LoginActivity) {}
			else {
				_dialogManager.showOnePopup(128);
			}
			break;
		case 12:
			_dialogManager.showOnePopup(4);
			break;
		case 13:
			_dialogManager.showOnePopup(2);
			break;
		case 2:
			// Code 2 starts PIN setup only in ENHANCED mode and only when this helper handles the
			// PIN lock.
			if(handlePinLock && ServerSettings.getInstance(_activity).getApplicationMode() == ServerSettings.appMode.ENHANCED) {
				setPinLockFirstTime();
			}
			break;
		}
	}

	/**
	 * Returns true only when both a PIN and a hint are stored. With a PIN but no hint it opens
	 * ChooseHintListActivity (operation 10), and with no PIN it opens PinCodeTextFieldActivity
	 * (operation 7). Both of those paths return false, so callers skip the lock screen while setup
	 * is underway.
	 */
	public boolean setPinLockFirstTime() {
		if(ServerSettings.getInstance(_activity).getPINCode().length() > 0)
		{
			if (ServerSettings.getInstance(_activity).getHint().length() != 0) {
				return true;
			} else {
				Intent intentChooseHint = new Intent(_activity, ChooseHintListActivity.class);
				intentChooseHint.putExtra(PinCodeActivity.PinCodeActivity_Operation, 10);
				_activity.startActivity(intentChooseHint);
			}
		} else { // no pin code set yet
			Intent intentCreatePinCode = new Intent(_activity, PinCodeTextFieldActivity.class);
			intentCreatePinCode.putExtra(PinCodeActivity.PinCodeActivity_Operation, 7);
			_activity.startActivity(intentCreatePinCode);
		}
		
		return false;
	}

	public void onResume() {
		
		isAppOnForeground = true;
		// Paired with the unregister in onPause.
		registerReciver(true);
		DownloadManager.onresume();

		// The min- and max-version checks run on every resume, whatever the login or lock state.
		if (CommonUtils.isNeedToShowMinVersionDialog(TeleMessageAppBase.getTeleMessageAppContext())) {
			TMDialogManager.ShowDialog(TeleMessageAppBase.getTeleMessageAppContext(), 65536);
		}
		
		if (CommonUtils.isNeedToShowMaxVersionDialog(TeleMessageAppBase.getTeleMessageAppContext())) {
			TMDialogManager.ShowDialog(TeleMessageAppBase.getTeleMessageAppContext(), 131072);
		}

		if (!AndroidFlavorUtils.isMotorolaFlavorWasChecked()) {
			AndroidFlavorUtils.checkAndSetMotorolaFlavor(_activity);
		} 
		
		// Activation state is read once and reused below by the server sync, keep-alive and
		// default-app logic.
		boolean isLoginDone = new BillingManager(_activity).isApplicationActivated();

		// hasLock ends up true when a PIN screen is, or is about to be, shown. It later suppresses
		// the battery-optimization dialog so that dialog does not stack over the lock.
		boolean hasLock = false;
		if (handlePinLock) {
			// A pending DialogManager dialog replaces the PIN check on this resume. It is shown
			// only when the manager is first created here, so an existing manager shows nothing.
			if (DialogManager.isNeedDialogShow(_activity)) {
				if (_dialogManager == null) {
					_dialogManager = new DialogManager(_activity, this);
					_dialogManager.showDialog();
				}

			} else {

				boolean didWork = false;
				
				// hasLock is set before setup is attempted, so a setup screen launched by
				// setPinLockFirstTime also counts as a lock.
				if (CommonUtils.isPincodeEnabled(_activity)) {
					hasLock = true;
					didWork = setPinLockFirstTime();
				} 

				// pin code already set up
				if (didWork) {
					// Setup is complete, so the lock counts only if the timeout check below shows
					// the PIN screen.
					if (hasLock) {
						hasLock = false;
					}

					// Shows the PIN screen when the background timer ran out or a one-time lock
					// was requested. A stale PIN screen is finished first, and the one-time flag
					// is reset so it fires only once.
					if (BackgroundTimeManager.getInstance().didPinlockTimePass() || BackgroundTimeManager.getInstance().didPinlockForOneTime())
					{
						if (ServerSettings.getInstance(_activity).enforcePINCode() || CommonUtils.isPincodeEnabled(_activity)) {
							hasLock = true;
							
							if(isPinLockShown) {
								recreatePinCode();
							}
							
							if(BackgroundTimeManager.getInstance().didPinlockForOneTime()) {
								BackgroundTimeManager.getInstance().resetPinlockForOneTime();
								showPinLock(true);
							} else {
								showPinLock(false);
							}
						}
					}
				}
				
				// Stops the countdown started in onPause whenever the PIN check ran, whether or
				// not the lock was shown.
				BackgroundTimeManager.getInstance().stopOneTimeBackgroundTimer();
				
			}
		}

		
		// Server sync runs only after sign-in and is throttled by the static timestamps, so
		// switching between activities does not re-sync.
		if (PrefManager.getBooleanPref(_activity, R.string.signin_is_activated_key, false)) {
			long currentTime = System.currentTimeMillis();
			Log.d("helper", "currenttime - _lastRestartCheck =" + (currentTime - _lastRestartCheck));
			Log.d("helper", "getRelevantServerUpdates  " + ((currentTime - SERVER_SYNC_TIME) > _lastRestartCheck));
			Log.d("helper", "getAppSettings  " + ((currentTime - SERVER_SYNC_TIME) > _lastUserUpdateCheck));
			// Example: last sync at 1,000,000 ms and a resume at 1,800,000 gives 1,800,000 -
			// 900,000 = 900,000, which is not greater, so nothing runs. At 1,950,000 the result
			// 1,050,000 is greater, so the sync runs. The timestamp is updated before the work is
			// queued.
			if ((currentTime - SERVER_SYNC_TIME) > _lastRestartCheck) {
				_lastRestartCheck = currentTime;
				getRelevantServerUpdates(isLoginDone);
				ArchiveManager.getInstance(_activity).callGetSetting(_activity);
			}
			// The user-details fetch has its own timestamp, so it is throttled separately by the
			// same 15-minute window.
			if ((currentTime - SERVER_SYNC_TIME) > _lastUserUpdateCheck) {
				_lastUserUpdateCheck = currentTime;
				CommonUtils.getInstance(TeleMessageApp.getTeleMessageAppContext()).getUserdetailsFromServer(TeleMessageApp.getTeleMessageAppContext());
			}	
		}


		if (isLoginDone) {
			if (FlavorConfig.instance().needKeepAlive()) {
				// Keep-alive is sent when more than 4 minutes (240000 ms) have passed since the
				// stored time. A missing pref reads as 0, so the first check sends.
				long lastKeepLive = PrefManager.getLongPref(_activity, R.string.keep_alive_last_time, 0L);
				if(System.currentTimeMillis() - lastKeepLive > TimeUnit.MINUTES.toMillis(4)) {
					TMNetworkManager.getInstance().setKeepAlive(_activity);
				}
			}
		
			// Queues ENSURE_IP when no IP token is registered yet or voice needs ensuring,
			// followed by a group request. The group request is an incremental update once a full
			// group fetch has been done, and the full fetch otherwise; startRunOperation runs the
			// queue.
			if (!PrefManager.getBooleanPref(_activity,R.string.has_reg_ip_token,false)|| CommonUtils.needEnsureVoice(_activity)) {
				TaskHandlerManager.getInstance(_activity).addAction(_activity,CommunicateWithServerService.serverOperation.ENSURE_IP.getID());
				if(GetGroupListener.GetGroupsWasDone(_activity)){
					TaskHandlerManager.getInstance(_activity).addAction(_activity,CommunicateWithServerService.serverOperation.GET_GROUP_OPERATION_UPDATE.getID());
				}else{
					TaskHandlerManager.getInstance(_activity).addAction(_activity,CommunicateWithServerService.serverOperation.GET_ALL_GROUPS.getID());
				}
				TaskHandlerManager.getInstance(_activity).startRunOperation(_activity,TaskHandlerManager.Priority.Normal);
			}

			// The disclaimer popup appears for flavors that show a disclaimer while the disclaimer
			// flag is still set.
			if (FlavorConfig.instance().showDisclaimer()    && PrefManager.getBooleanPref(_activity,R.string.disclaimer_flag,false)) {
				if(_dialogManager == null)
					_dialogManager = new DialogManager(_activity, this);
				_dialogManager.showOnePopup(32);
			}

			TMDialogManager.ShowDialog(getActivity(), 16384);
			// Settings.canDrawOverlays exists only from API 23, hence the version check.
			if(SUPPORT_XIAOMI && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(!Settings.canDrawOverlays(getActivity())) {
					TMDialogManager.ShowDialog(getActivity(), 262144);
				}
			}

			// Opens the voice-only wizard in a new task when the voice-only flag and flavor check
			// pass and the wizard is not done. It is skipped from the wizard itself, so the wizard
			// does not reopen over itself, and from activities that
			// WebRtcHelper.isIncomingActivity reports.
			if (CommonUtils.getVoiceOnlyFlag(this.getActivity()) && VoiceWizardManager.isVcaFlavorENA(this.getActivity()) &&
					!PrefManager.getBooleanPref(TeleMessageAppBase.getInstance(), R.string.voice_only_wizard_done) &&
					!(getActivity() instanceof VoiceCallOnlyWizardActivity) && !WebRtcHelper.isIncomingActivity(getActivity())) {

				VoiceWizardManager.getInstance(getActivity()).resetState();
				Intent intent = new Intent(getActivity(), VoiceCallOnlyWizardActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent);
			}
			// The battery-optimization dialog waits until no lock is pending and the activity is
			// not a PIN or hint screen. It also waits while the disclaimer popup condition above
			// still holds.
			if (!hasLock && !TMDialogManager.isIgnoringBatteryOptimizations(getActivity().getApplicationContext())) {
				if(!(_activity instanceof PinCodeActivity) &&
						!(_activity instanceof HintProvideAnswer) && !(_activity instanceof ChooseHintListActivity) && !(_activity instanceof PinCodeTextFieldActivity) &&
						(!FlavorConfig.instance().showDisclaimer() || !PrefManager.getBooleanPref(_activity,R.string.disclaimer_flag,false))) {
					TMDialogManager.ShowDialog(TeleMessageAppBase.getTeleMessageAppContext(), 524288);
				}
			}

			// Group info is fetched on each resume until a successful updateGroupInfo sets
			// get_group_inf. A failure leaves the flag false, so the next resume tries again.
			if (!PrefManager.getBooleanPref(getActivity(), "get_group_inf", false)) {
				Log.d("group info", "\t\t\t\tupdateGroupInfo(getActivity());\n ");
				updateGroupInfo(getActivity());
			}
			// The privacy dialog needs both its own flag and the finished congratulation step.
			if (PrefManager.getBooleanPref(getActivity(), "show_privacy_pop", false) && PrefManager.getBooleanPref(getActivity(), R.string.congratulationactivity_done, false)) {

				ArchiveManager.getInstance(getActivity()).showPrivacyDialog(getActivity(),  null);
			}

		}

		// Runs for every activity, logged in or not.
		TMDialogManager.ShowDialog(getActivity(), 32);
		boolean isPinCodeDone = PrefManager.getBooleanPref(_activity, R.string.completed_registration, false);

		// PIN screens skip the IP-only, TTL and default-app prompts so those prompts do not cover
		// them.
		if ((!(_activity instanceof PinCodeActivity) && !(_activity instanceof PinCodeTextFieldActivity))) {


			// The IP-only dialog takes precedence. The TTL dialog is shown only when the IP-only
			// flag is off, and showing it also clears change_default.
			if (PrefManager.getBooleanPref(_activity, R.string.show_ip_only_dialog, false)) {
				Log.d("ActivityHelperBase", "_activity instanceof :" + _activity.getLocalClassName() );
				showIpOnlyDialog();
			} else if (PrefManager.getBooleanPref(_activity, R.string.show_ttl_disable_dialog, false)) {
				showDisableTtlPopup();
				PrefManager.setBooleanPref(_activity, R.string.change_default, false);
			}
			// Skipped in ChangeDefaultSmsAppActivity itself, which changeDefaultMessagingApp may
			// launch.
			if( !(_activity instanceof ChangeDefaultSmsAppActivity) ) {
				changeDefaultMessagingApp(isLoginDone);
			}
			if( CommonUtils.hasEnterpriseNumber(_activity) && CommonUtils.isAppDefaultSms(_activity)) {
				TMDialogManager.ShowDialog(_activity, 8192);
			}
		}

		// The version is reported only once an IP token has been registered.
		if(PrefManager.getBooleanPref(_activity, R.string.has_reg_ip_token, false)){
			_versionManager.sendingVersionNumberToServer();
		}

		CommonUtils.disableScreenCapture(_activity);
		// Logs one event per activity class; for example, a class named InboxActivity logs
		// "InboxActivity_screen". mFirebaseAnalytics is set in onCreate, which therefore has to
		// run first.
		AnalyticsUtils.logAnalyticsEvent(_activity.getClass().getSimpleName() + "_screen", mFirebaseAnalytics);

		// The six-digit prompt cannot be cancelled, and its flag is cleared only by the button, so
		// it comes back on each resume until pressed. Pressing opens PIN creation (operation 7),
		// turns the PIN pref on and the popup pref off.
		if (PrefManager.getBooleanPref(TeleMessageAppBase.getTeleMessageAppContext(), R.string.pref_user_should_show_change_pin_code_to_six_numbers, false)) {
			new AlertDialog.Builder(_activity)
					.setMessage(R.string.enable_six_digit_dialog_message)
					.setPositiveButton(R.string.enable_six_digit_dialog_positive_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PrefManager.setBooleanPref(TeleMessageAppBase.getTeleMessageAppContext(), R.string.pref_user_should_show_change_pin_code_to_six_numbers, false);
							Intent intentCreatePinCode = new Intent(_activity, PinCodeTextFieldActivity.class);
							intentCreatePinCode.putExtra(PinCodeActivity.PinCodeActivity_Operation, 7);
							_activity.startActivity(intentCreatePinCode);
							PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.pref_user_enable_pincode, true);
							PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.pref_enable_popup_key, false);
						}
					})
					.setCancelable(false)

					.create().show();
		}
		// The flag is cleared before the PIN creation screen opens, so each time the flag is set
		// the forced change happens once.
		if(PrefManager.getBooleanPref(TeleMessageAppBase.getTeleMessageAppContext(), R.string.pref_user_should_change_pin_code, false)) {
			PrefManager.setBooleanPref(TeleMessageAppBase.getTeleMessageAppContext(),R.string.pref_user_should_change_pin_code, false);
			Intent intentCreatePinCode = new Intent(_activity, PinCodeTextFieldActivity.class);
			intentCreatePinCode.putExtra(PinCodeActivity.PinCodeActivity_Operation, 7);
			_activity.startActivity(intentCreatePinCode);
			PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.pref_user_enable_pincode, true);
			PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.pref_enable_popup_key, false);
		}

		// Calls disableAccessService when CommonUtils reports the access service enabled, unless
		// the disable_access pref is set.
		if(CommonUtils.isAccessServiceEnabled(getActivity()) && !PrefManager.getBooleanPref(getActivity(), "disable_access", false)) {
			CommonUtils.disableAccessService(getActivity(), true);
		}
	}

	/**
	 * Reconciles the IP-only setting with the messaging state, then picks a prompt. With IP
	 * messaging supported, a state whose allowAppActivation() is false forces IP-only on and the
	 * SMS pref off, while true on KitKat and above turns IP-only off. It then shows the IP-only
	 * dialog in the isAbsurdCase case, or when activation is allowed but the flavor forbids SMS;
	 * otherwise it may open ChangeDefaultSmsAppActivity.
	 */
	public void changeDefaultMessagingApp(boolean isLoginDone) {
		boolean isShowedFirstTimeCongatulationActivity = false;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Read straight from default shared preferences; false until that key is written.
		isShowedFirstTimeCongatulationActivity =  sharedPreferences.getBoolean("CLOSED_CONGATULATION_ACTIVITY_PREF", false);

		IMessagingState messagingState=DefaultMessagingManager.getInstance(_activity).getMessagingState();

		if (CommonUtils.getInstance(_activity).getSupportIpMessaging()) // using ip messaging
		{
			if (messagingState.allowAppActivation() == false)
			{
				if (!CommonUtils.getInstance(_activity).onlyIpMessaing()) // ip only messaging is off
				{
					PrefManager.setBooleanPref(_activity, R.string.pref_key_sms_turn_on, false);
					CommonUtils.getInstance(_activity).setOnlyIpMessaing((IActivity) _activity, true);
				}

			} else
			{

				if (CommonUtils.IsKitKatAndAbove() && CommonUtils.getInstance(_activity).onlyIpMessaing()) {
					PrefManager.setBooleanPref(_activity, R.string.pref_key_sms_turn_on, true);
					CommonUtils.getInstance(_activity).setOnlyIpMessaing((IActivity) _activity, false);
				}

			}

			if (CommonUtils.isAbsurdCase(_activity)) {

				showIpOnlyDialog();
			} else if ( ( messagingState.allowAppActivation() == true) && (!FlavorConfig.instance().isAllowSms()) ) {
				showIpOnlyDialog();
			}

			else if(  ( FlavorConfig.instance().isAllowSms()) && isShowedFirstTimeCongatulationActivity && isLoginDone &&
					(messagingState.allowAppActivation()==false) &&
					(PrefManager.getBooleanPref(_activity, R.string.show_once, false)==false)){

				// Opened only when the flavor allows SMS, the congratulation screen was closed,
				// login is done, activation is refused and show_once is still false. The
				// default-app button in showIpOnlyDialog sets show_once.
				Intent i = new Intent(_activity, ChangeDefaultSmsAppActivity.class);
				_activity.startActivity(i);
			}

		} else { // not support ip messaing

			
			// Without IP messaging, a refused activation opens ChangeDefaultSmsAppActivity on each
			// call, because nothing here records that it was shown.
			if( messagingState.allowAppActivation() == false){
			
				Intent i = new Intent(_activity, ChangeDefaultSmsAppActivity.class);
				_activity.startActivity(i);
			}

		}
	}
	
	/**
	 * Tells the user the previous TTL, read from old_ttl in default preferences (0 when unset) and
	 * formatted by calculateTtlFromMillis. The button clears show_ttl_disable_dialog and the
	 * _builder guard, so later showDialog calls can show again.
	 */
	private void showDisableTtlPopup(){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		long oldTTL = prefs.getLong(getActivity().getString(R.string.old_ttl), 0);
		String ttlStr = CommonUtils.calculateTtlFromMillis(getActivity(), oldTTL);
		showDialog(_activity.getString(R.string.switched_to_secure_message_title), _activity.getString(R.string.switched_to_not_secure_message, ttlStr), R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				_builder = null;
				PrefManager.setBooleanPref(_activity, R.string.show_ttl_disable_dialog, false);
			}
		});

	}

	/**
	 * Dialog listener that runs the PIN check after dismissing. Unlike onResume it requires IP
	 * messaging support, looks only at the timeout check and not the one-time flag, and never
	 * passes oneTime to showPinLock.
	 */
	public class onStratEnforcePinCode implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			boolean didWork = false;
			
			if(CommonUtils.getInstance(_activity).getSupportIpMessaging() && (CommonUtils.isPincodeEnabled(_activity)))
			{
					didWork = setPinLockFirstTime();
			}
			
			// pin code already set up
			if (didWork) {
				if (BackgroundTimeManager.getInstance().didPinlockTimePass()) {
					if (ServerSettings.getInstance(_activity).enforcePINCode() || CommonUtils.isPincodeEnabled(_activity)) {
						if (CommonUtils.getInstance(_activity).getSupportIpMessaging()) {
							if(isPinLockShown) {
								recreatePinCode();
							}

							showPinLock(false);
						}
					}

				}
			}
			
			// The background countdown is stopped whether or not the lock was shown.
			BackgroundTimeManager.getInstance().stopOneTimeBackgroundTimer();
		}
	};



	/**
	 * Builds one IP-only dialog, choosing its text and buttons from the Android version, whether
	 * this app is the default SMS app, and the granted permissions. TTL_ONCE turns repeated calls
	 * into no-ops until a listener or the early return resets it.
	 */
	@SuppressLint("NewApi")
	private void showIpOnlyDialog() {

		String title ="";
		
		String body = "";

		int posButtonStringId = R.string.ok;
		DialogInterface.OnClickListener posOnClickListener = null;
		boolean showStartActivity = false;
		int nuButId = -1;
		DialogInterface.OnClickListener nuOnClickListener = null;
		if(TTL_ONCE == false) {
			TTL_ONCE=true;
			// Logs with a new Throwable so the calling stack is recorded.
			Log.d("lior","showIpOnlyDialog",new Throwable());
			
			// Before KitKat there is no default SMS app setting, so IP-only mode is forced and the
			// dialog only informs.
			if(!CommonUtils.IsKitKatAndAbove()) {
				
				title = _activity.getString(R.string.switched_to_secure_message_title);
				body = _activity.getString(R.string.switched_to_secure_message_non_kitkat);
				posButtonStringId = R.string.send_messages_in_secure_mode;
				
				posOnClickListener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						_builder = null;
						PrefManager.setBooleanPref(_activity, R.string.show_ip_only_dialog, false);
						TTL_ONCE=false;

					}
				};

				CommonUtils.getInstance(_activity).setOnlyIpMessaing(_activityInterface, true); // always only ip
				
			} else {
				// Null-safe: when no default SMS package is reported, this app is treated as not
				// the default.
				boolean isAppDefultApp = (Telephony.Sms.getDefaultSmsPackage(_activity) == null) ? false : Telephony.Sms.getDefaultSmsPackage(_activity).equals(_activity.getPackageName());
				long ttlMilis;
				String ttlString;
				// False only when change_default_ip_from_suspend_user is off and the flavor allows
				// SMS. For example, flag off with SMS allowed gives false, while flag on or SMS
				// disallowed gives true.
				boolean isOnlyChangeDelfult=(!PrefManager.getBooleanPref(_activity, R.string.change_default_ip_from_suspend_user, false) && FlavorConfig.instance().isAllowSms())?false:true;
				boolean change_default=PrefManager.getBooleanPref(_activity, R.string.change_default, false);
				// The TTL in ms from server settings is formatted for the message body.
				ttlMilis = ServerSettings.getInstance(getActivity()).getTTLMs();
				ttlString = CommonUtils.calculateTtlFromMillis(getActivity(), ttlMilis);

				title = _activity.getString(R.string.switched_to_secure_message_title);

				// As the default app, the positive button asks the user to pick a default SMS app.
				// The body depends on isOnlyChangeDelfult and on whether READ_CONTACTS and
				// READ_SMS are both granted.
				if (isAppDefultApp) {
					posButtonStringId = R.string.select_default_sms_application;
					if (isOnlyChangeDelfult) {
						body = _activity.getString(R.string.switched_the_sms_default);
						title= _activity.getString(R.string.setting_title);
					}

					else {

						if(CommonUtils.checkPermission(_activity, Manifest.permission.READ_CONTACTS) && CommonUtils.checkPermission(_activity, Manifest.permission.READ_SMS))
						{
							body = _activity.getString(R.string.switched_to_secure_message_with_time, ttlString);
							posButtonStringId = R.string.send_messages_in_secure_mode;
						}
						else
						{
							// Missing permissions add a negative button that requests them, and
							// showStartActivity makes centerButtons run after the dialog is shown.
							showStartActivity = true;
							title =_activity.getString(R.string.change_default_message_title);
							
							body  = _activity.getString(R.string.enable_permission_body_message, _activity.getString(R.string.app_label));
							nuButId = R.string.request_contact_permission;
							nuOnClickListener =  new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									{
										if(CommonUtils.checkPermission(_activity, Manifest.permission.READ_CONTACTS) == false || CommonUtils.checkPermission(_activity, Manifest.permission.READ_SMS) ==false) {
											// Requests five permissions together under
											// MY_PERMISSIONS_CONTACTS_REQUEST, so the result
											// arrives in the activity's
											// onRequestPermissionsResult. A toast is shown unless
											// the rationale check is true for both READ_CONTACTS
											// and READ_SMS.
											ActivityCompat.requestPermissions(_activity, new String[] { android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_MMS,android.Manifest.permission.RECEIVE_SMS,android.Manifest.permission.SEND_SMS},MY_PERMISSIONS_CONTACTS_REQUEST);
											if (ActivityCompat.shouldShowRequestPermissionRationale(_activity,
													Manifest.permission.READ_CONTACTS) && ActivityCompat.shouldShowRequestPermissionRationale(_activity,
													Manifest.permission.READ_SMS)){

											} else {
												CommonUtils.makeToast(_activity, null, R.string.need_sms_permission);
											}
										}
									}
								}};
						}
					}

					posOnClickListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// show_once stops changeDefaultMessagingApp from opening
							// ChangeDefaultSmsAppActivity again, and change_default makes the next
							// not-default pass return early. API 23 and above opens the default
							// SMS change screen; older versions open the wireless settings.
							PrefManager.setBooleanPref(_activity, R.string.show_once, true);
							PrefManager.setBooleanPref(_activity, R.string.change_default, true);
							Intent intent = null;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
							} else {
								intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
							}
							_activity.startActivity(intent);

							_builder = null;


						}
					};

				}
				else // not default app.
				{
					// change_default set by the default-app button means a switch of default app
					// is in progress. The flags are cleared, TTL_ONCE is reset and no dialog is
					// shown.
					if( change_default == true)
					{
						PrefManager.setBooleanPref(_activity, R.string.change_default_ip_from_suspend_user, false);
						PrefManager.setBooleanPref(_activity, R.string.show_ip_only_dialog, false);
						TTL_ONCE=false;
						return; // we are in miidle of changing default app
					}
					body = _activity.getString(R.string.switched_to_secure_message_with_time, ttlString);

					posButtonStringId = R.string.send_messages_in_secure_mode;
					posOnClickListener = new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							_builder = null;
							PrefManager.setBooleanPref(_activity, R.string.show_ip_only_dialog, false);
							TTL_ONCE=false;
							PrefManager.setBooleanPref(_activity, R.string.change_default_ip_from_suspend_user, false);

						}
					};
				}
			}
			// Goes through showDialog, so nothing appears while an earlier _builder is still
			// pending; nuButId of -1 means no negative button.
			showDialog(title, body, posButtonStringId, posOnClickListener, nuButId, nuOnClickListener);

			// dialog is non-null only after some showDialog call has created one.
			if(showStartActivity && dialog != null) {
				centerButtons();
			}
		}
	}

	/**
	 * Centers both buttons of the last created dialog. The cast expects LinearLayout.LayoutParams,
	 * and the call must follow show(), because getButton returns null before the dialog is shown.
	 */
	private void centerButtons() {

		Button negButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (negButton != null) {
			LinearLayout.LayoutParams negButtonLL = (LinearLayout.LayoutParams) negButton.getLayoutParams();
			negButtonLL.gravity = Gravity.CENTER;
			negButton.setLayoutParams(negButtonLL);
		}

		Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (posButton != null) {
			LinearLayout.LayoutParams posButtonLL = (LinearLayout.LayoutParams) posButton.getLayoutParams();
			posButtonLL.gravity = Gravity.CENTER;
			posButton.setLayoutParams(posButtonLL);
		}
	}

	/**
	 * Single-button form; -1 suppresses the negative button.
	 */
	private void showDialog(String title, String message, int posString, DialogInterface.OnClickListener posButton) {
		showDialog(title, message, posString, posButton, -1, null);
	}

	/**
	 * Builds and shows a non-cancelable alert only when _builder is null. The builder stays set
	 * until a button listener nulls it, so dialogs from this method never stack. A negative button
	 * is added only for a positive string id.
	 */
	private void showDialog(String title, String message, int posString, DialogInterface.OnClickListener posButton, int negString, DialogInterface.OnClickListener negButton) {
		if (_builder == null) {
			_builder = new AlertDialog.Builder(_activity);
			_builder.setTitle(title);
			_builder.setIcon(android.R.drawable.ic_dialog_alert);
			_builder.setCancelable(false);
			_builder.setMessage(message);
			_builder.setPositiveButton(posString, posButton);
			if(negString > 0) {
				_builder.setNegativeButton(negString, negButton);
			}
			dialog = _builder.create();
			dialog.show();
		}
	}


	/**
	 * Queues GET_USER_UPDATES and starts the queue at normal priority.
	 */
	private void getAppSettings() {
		TaskHandlerManager.getInstance(_activity).addAction(_activity,CommunicateWithServerService.serverOperation.GET_USER_UPDATES.getID());
		TaskHandlerManager.getInstance(_activity).startRunOperation(_activity,TaskHandlerManager.Priority.Normal);
	}

	/**
	 * Queues a group request first, either an incremental update once a full fetch was done or the
	 * full fetch. It then queues inbox and folder updates and starts the queue.
	 */
	private void getRelevantServerUpdates(boolean isLoginDone) {
		if (GetGroupListener.GetGroupsWasDone(_activity)) {
			TaskHandlerManager.getInstance(_activity).addAction(_activity, CommunicateWithServerService.serverOperation.GET_GROUP_OPERATION_UPDATE.getID());
			TaskHandlerManager.getInstance(_activity).addAction(_activity, CommunicateWithServerService.serverOperation.GET_INBOX.getID());
			TaskHandlerManager.getInstance(_activity).addAction(_activity, CommunicateWithServerService.serverOperation.GET_FOLDER_UPDATE.getID());
			TaskHandlerManager.getInstance(_activity).startRunOperation(_activity, TaskHandlerManager.Priority.Normal);
		} else {
			TaskHandlerManager.getInstance(_activity).addAction(_activity, CommunicateWithServerService.serverOperation.GET_ALL_GROUPS.getID());
			TaskHandlerManager.getInstance(_activity).addAction(_activity, CommunicateWithServerService.serverOperation.GET_INBOX.getID());
			TaskHandlerManager.getInstance(_activity).addAction(_activity, CommunicateWithServerService.serverOperation.GET_FOLDER_UPDATE.getID());
			TaskHandlerManager.getInstance(_activity).startRunOperation(_activity, TaskHandlerManager.Priority.Normal);
		}
	}

	/**
	 * Unlike showDialog, this uses a fresh builder each time, so several notices can stack; the
	 * title is empty and back cannot dismiss it.
	 */
	private void showNotifyDialog(String strMessage, DialogInterface.OnClickListener posOnClickListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

		builder.setTitle("");
		builder.setMessage(strMessage);
		builder.setPositiveButton(_activity.getString(R.string.yes), posOnClickListener);
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Must run before onResume: it sets mFirebaseAnalytics and registers the background receiver
	 * that onDestroy removes.
	 */
	public void onCreate(Bundle savedInstanceState) {
		createdActivities.add(_activity);
		
		  // The observer is process-wide. If READ_CONTACTS is not granted it stays null, and a
		  // later onCreate tries again.
		  if (_contactObserver == null) {
		  		registerContactsChange(); 
		  		}
		 
		registerBackgroundReciver(true);
		if(handlePinLock) {
			// A PIN screen flagged as shown, for example after recreation, is finished so onResume
			// can open a fresh one.
			if(isPinLockShown) {
				recreatePinCode();
			}
		}
		mFirebaseAnalytics=FirebaseAnalytics.getInstance(_activity);
	}

	public void onDestroy() {
		Log.d(_activity.getClass().toString(),
				"onDestroy + " + System.currentTimeMillis());
		// Also removes the background receiver registered in onCreate; onPause has already removed
		// the settings receiver.
		createdActivities.remove(_activity);
		registerBackgroundReciver(false);
	}

	public void onUserInteraction() {
		
		if(handlePinLock) {
			// Any user interaction restarts the idle countdown when PIN handling is on.
			IdleTimeManager.getInstance().resetIdleTime();
		}
	}

	/**
	 * Calls finish on each tracked activity; each one later leaves the list through its own
	 * onDestroy.
	 */
	public static void finishAllActivities() {

		for(Activity activity : createdActivities) {
			Log.d("ActivityHelper", "finish activity: " + activity.getLocalClassName());
			activity.finish();
		}
	}

	/**
	 * Used by the data-disabled notice (code 4); finishes every tracked activity.
	 */
	public class onDataDisabledClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finishAllActivities();
		}
	};

	/**
	 * Clears show_delete_pop_up, then deletes storage files through TMFileManager.
	 */
	public class onDeleteClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			PrefManager.setBooleanPref(_activity, R.string.show_delete_pop_up, false);
			TMFileManager fileManager = new TMFileManager();
			fileManager.deleteStorgeFiles(_activity);
		}
	};

	/**
	 * Clears both the deleted and suspended flags, because codes 5 and 6 share this listener, then
	 * relaunches the package's launch intent with NEW_TASK and CLEAR_TOP.
	 */
	public class onUserNotActiveClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			PrefManager.setBooleanPref(_activity, R.string.show_user_deleted_pop_up, false);
			PrefManager.setBooleanPref(_activity, R.string.show_user_suspended_pop_up, false);
			Intent mStartActivity = _activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(_activity.getBaseContext().getPackageName());
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			_activity.startActivity(mStartActivity);
		}
	};

	/**
	 * Sets getServerSettings and clears is_restart_needed, finishes every tracked activity, then
	 * re-initialises the caches and moves the storage files.
	 */
	public class onUpgradeClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			getServerSettings = true;
			PrefManager.setBooleanPref(_activity, R.string.is_restart_needed,false);
			finishAllActivities();
			TeleMessageAppBase.initCaches();
			TMFileManager fileManager = new TMFileManager();
			fileManager.moveStorgeFiles(_activity);
		}
	};

	/**
	 * Maps the server reply to a TMDialogManager dialog id. Confirm-command replies branch on the
	 * command id (CLAIM_USER or any other) and on status (REJECT or CONFIRM), and other statuses
	 * show nothing. Any other successful request shows dialog 64 and clears trial_ended_bool.
	 */
	@Override
	public void onSuccess(TMRequest request, Object object) {
		

		if (request instanceof ConfirmCommandRequest) {
			ConfirmCommandRequest confrimRequest = (ConfirmCommandRequest) request;
			if (confrimRequest.getCommandId() == Command.commandServerID.CLAIM_USER.getServerId()) {
				if (confrimRequest.getStatus() == Command.status.REJECT.getID()) {
					TMDialogManager.ShowDialog(_activity, 4);
				} else if (confrimRequest.getStatus() == Command.status.CONFIRM.getID()) {
					TMDialogManager.ShowDialog(_activity, 2);
				}
			} else {
				if (confrimRequest.getStatus() == Command.status.REJECT.getID()) {
					TMDialogManager.ShowDialog(_activity, 1024);
				} else if (confrimRequest.getStatus() == Command.status.CONFIRM.getID()) {
					TMDialogManager.ShowDialog(_activity, 512);
				}
			}
		} else {
			TMDialogManager.ShowDialog(getActivity(), 64);
			PrefManager.setBooleanPref(getActivity(), R.string.trial_ended_bool, false);
		}
	}

	/**
	 * A failed CLAIM_USER confirm and any request with a different id show dialog 16. Only a
	 * non-confirm request that carries the CLAIM_USER id shows 128.
	 */
	@Override
	public void onFailure(TMRequest request, Object object) {
		if (request.getID() == Command.commandServerID.CLAIM_USER.getServerId()) {

			if (request instanceof ConfirmCommandRequest) {
				TMDialogManager.ShowDialog(_activity, 16);
			} else {
				TMDialogManager.ShowDialog(getActivity(), 128);
			}
		} else {
			TMDialogManager.ShowDialog(_activity, 16);
		}
	}

	/**
	 * Returns false in every case; the search UI opens only when the IActivity's
	 * showSearchScreen() is true.
	 */
	public boolean onSearchRequested() {
		boolean pressed = false;

		if (((IActivity) _activity).showSearchScreen()) {
			showSearch(_activity);
		}

		return pressed;
	}

	public static void showSearch(Activity activity) {
		SearchManager searchManager;
		searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
		// Doubles the idle timeout to 30000 ms while search is open, and the dismiss listener
		// restores 15000.
		IdleTimeManager.getInstance().setInActivityTime(INACTIVITY_TIME * 2);
		searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {

			public void onDismiss() {
				Log.d("ActivityHelper", "onDismiss");
				IdleTimeManager.getInstance().setInActivityTime(INACTIVITY_TIME);

			}
		});

		// The dismiss listener is set before startSearch so it catches this search's dismissal; no
		// initial query and no global search.
		activity.startSearch(null, false, null, false);
	}

	/**
	 * Broadcasts an event code that every registered backgroundReceiver forwards to
	 * handleBackgroundEvent.
	 */
	public static void sendBckgroundEvent(Context context, int event) {
		Intent intent = new Intent("com.tm.mms.BACKGROUND_EVENT");
		intent.putExtra("EXTRA", event);
		context.sendBroadcast(intent);
	}

	/**
	 * Watches the contacts provider, including descendant URIs because notifyForDescendants is
	 * true. The handler given to ContentObserver decides which thread onChange runs on.
	 */
	private void registerContactsChange() {

		if (CommonUtils.checkPermission(_activity, Manifest.permission.READ_CONTACTS)) {
			// AsyncQueryHandler is a Handler bound to the looper of the thread that creates it,
			// here the one running onCreate.
			_contactObserver = new ContentObserver(new AsyncQueryHandler(
					TeleMessageAppBase.getTeleMessageAppContext()
							.getContentResolver()) {
			}) {

				@Override
				public void onChange(boolean selfChange) {
					Log.d("ActivityHelper", "onChange");

					// The conversation cache reset runs at once, while the heavier contact reload
					// runs on a new thread.
					Conversation.resetCache();

					// reload contacts off the main thread
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Order: merged contacts are refilled, the Contact cache is
							// invalidated and device contacts are reloaded before event 7 is
							// broadcast, so receivers see the reloaded data.
							MergeContactManager.getInstance().fillContact(TeleMessageAppBase.getTeleMessageAppContext());

							Contact.invalidateCache();

							PhoneIDCache.getInstance().initDeviceContacts(_activity);
							Intent intent = new Intent("com.tm.mms.BACKGROUND_EVENT");
							intent.putExtra("EXTRA", 7);
							TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(intent);

						}
					}).start();

				}

			};

			// A failure is only logged; _contactObserver stays set, so no later onCreate retries.
			try {
				TeleMessageAppBase.getTeleMessageAppContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
						_contactObserver);
			} catch (Exception e) {
				Log.e("ActivityHelper", "error registerContentObserver", e);
			}
		}

	}
	
	/**
	 * Resets the conversation cache and broadcasts background event 10; the reminder is cancelled
	 * only while IP-only mode is on.
	 */
	public void handleIpOnly(){
		Conversation.resetCache();
		Intent intent = new Intent("com.tm.mms.BACKGROUND_EVENT");
		intent.putExtra("EXTRA", 10);
		TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(intent);
		if(CommonUtils.getInstance(_activity).onlyIpMessaing()){
			ReminderReceiver.cancelReminder(_activity);
		}
	}

	/**
	 * Sends a confirm-command request with this helper as callback, so the reply reaches onSuccess
	 * or onFailure.
	 */
	public void handleClaimUser(Command.status status){
		TMNetworkManager.getInstance().confirmCommandRequest(_activity, this, Command.commandServerID.CLAIM_USER.getServerId(), status.getID());
	}

	/**
	 * Same as handleClaimUser but for CLAIM_SECURE_USER, which onSuccess handles in its
	 * non-CLAIM_USER branch.
	 */
	public void handleClaimSecureUser(Command.status status){
		TMNetworkManager.getInstance().confirmCommandRequest(_activity, this, Command.commandServerID.CLAIM_SECURE_USER.getServerId(), status.getID());
	}
	
	/**
	 * With a null listener the OK button just dismisses; the popup cannot be cancelled with back.
	 */
	public void showGeneralPopup(String title,String body,DialogInterface.OnClickListener onClickListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setMessage(body);
		if(onClickListener != null)
			builder.setPositiveButton(R.string.ok, onClickListener);
		else
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
		builder.show();
	}





	/**
	 * Asks the server for group info and applies the returned pairs to local groups. The reply is
	 * read as a list of maps, and only the first element's "dtl" map is used. Failure only logs,
	 * so onResume asks again on the next resume.
	 */
	private void updateGroupInfo(Context context) {
		TMNetworkManager.getInstance().getUpdateGroupRequest(context, new ITMRequest() {
			@Override
			public void onSuccess(TMRequest request, Object object) {
				Log.d("updateGroupInfo", "onSuccess");
				List<Map<String, Object>> jsonObjectArr = CommonUtils.uncheckedCast(object);

				if (jsonObjectArr.size() > 0) {
					Map<String, Object> map = CommonUtils.uncheckedCast(jsonObjectArr.get(0));
					@SuppressWarnings("unchecked")
					Map<String, Object> mapDtl = CommonUtils.uncheckedCast(map.get("dtl"));
					// The "info_list" entry is handed to updateAllIds as String and Long pairs.
					List<android.util.Pair<String, Long>> dtlList = CommonUtils.uncheckedCast(mapDtl.get("info_list"));

					GroupOperationUtils.updateAllIds(context, dtlList);
				}

				// Written even when the list is empty, so an empty reply also stops further
				// fetches.
				PrefManager.setBooleanPref(getActivity(), "get_group_inf", true);
			}

			@Override
			public void onFailure(TMRequest request, Object object) {
				Log.d("lior", "onFailure");
			}
		}, null, -1, "GetGroupInfo");


	}



}
