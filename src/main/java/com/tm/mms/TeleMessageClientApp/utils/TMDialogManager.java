/*
 * Queues app popups as bits in one int preference and shows them on the current activity. Callers
 * set a bit with ShowDialog or turnOnFlag, and ShowDialog also sends a broadcast while the app is
 * in the foreground. Later an activity helper calls showDialog, which uses getStates to split the
 * bitmask into single flags and sends each flag that is not yet on screen to its dialog builder.
 * Each builder, or one of its buttons, calls turnOffFlag to clear both the saved bit and the
 * in-memory marker, so an unhandled popup is still pending after a restart. Claim prompts go
 * through ClaimDialogFragment, which reads its click listeners from the singleton. The
 * battery-optimization checks and the free-trial countdown popups are also here.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.judemanutd.autostarter.AutoStartPermissionHelper;
import com.thelittlefireman.appkillermanager.managers.KillerManager;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.billing.BillingDataStorage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.commands.Command;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;

import java.util.ArrayList;
import java.util.HashSet;

public class TMDialogManager {

    /**
     * Built while the class is initialised, and the constructor reads preferences through the
     * application context, so that context must already exist when this class is first used.
     */
    private static TMDialogManager _instace = new TMDialogManager();
    /**
     * Flags whose dialog has been started in this process and not yet cleared. showDialog skips
     * these so the same popup is not stacked twice, and turnOffFlag removes them so the flag can
     * be shown again later.
     */
    private HashSet<Integer> _currentShow = new HashSet<>();
    /**
     * In-memory copy of the saved bitmask. It is refreshed by the constructor, turnOnFlag and
     * turnOffFlag, and read by getStates and isStateOn.
     */
    private int _currentState = 0;
    /**
     * Listener passed to showNotifyDialogWithTitle and read back by
     * ClaimDialogFragment.onCreateDialog, because a Bundle cannot carry click listeners.
     */
    private DialogInterface.OnClickListener listenerPositive;
    private DialogInterface.OnClickListener listenerNegtive;
    private ActivityHelperBase helper;
    /**
     * Used only as the day count shown in the first-trial message when no registration date is
     * stored.
     */
    public static final int FREE_TRIAL_IN_DAYS = 30;

    /**
     * Each SHOW_ constant is a distinct power of two so several can be combined in one int with
     * OR. The lowest one is 2, so bit value 1 is never used as a flag.
     */
    public static final int SHOW_CLAIM_USER_CONFIRM = 2;
    public static final int SHOW_CLAIM_USER_REJECT = 4;
    public static final int SHOW_CLAIM_USER = 8;
    public static final int SHOW_CLAIM_USER_FAILED = 16;
    public static final int SHOW_FREE_USER_POPUP = 32;
    public static final int SHOW_SUBSCRIBE_USER_SUCCESS = 64;
    public static final int SHOW_SUBSCRIBE_USER_FAILED = 128;
    public static final int SHOW_CLAIM_SECURE_USER = 256;
    public static final int SHOW_CLAIM_SECURE_USER_CONFIRM = 512;
    public static final int SHOW_CLAIM_SECURE_USER_REJECT = 1024;
    public static final int SHOW_VOICE_CALL_WAS_ENABLED = 2048;
    public static final int SHOW_VOICE_CALL_WAS_DISABLED = 4096;
    public static final int SHOW_ENTERPRISE_CHANGE_DEFAULT_SMS = 8192;
    public static final int SHOW_ACCESSIBILITY = 16384;
    public static final int SHOW_ENA_DIALOG = 32768;
    public static final int SHOW_ENA_MIN_VERSION = 65536;
    public static final int SHOW_ENA_MAX_VERSION = 131072;
    public static final int SHOW_ENA_ACCESSIBILITY = 262144;
    public static final int SHOW_BATTERY_MESSAGE = 524288;


    /**
     * True while the accessibility dialog is open, so showAccessibility does not open a second
     * one. The OK button resets it.
     */
    private static boolean showAccess = false;
    /**
     * When true, showAccessibility shows the accessibility dialog without checking its other
     * conditions. This file only ever clears it.
     */
    public static boolean API30_SHOW_ACCESS = false;

    private TMDialogManager() {
        // Starts with whatever flags were saved in a previous run, or 0 when nothing has been
        // stored yet.
        _currentState = PrefManager.getIntPref(TeleMessageApp.getTeleMessageAppContext(), R.string.tm_dialog_show, 0);
    }

    public static TMDialogManager getInstance() {
        return _instace;
    }

    public void turnOnFlag(Context context, int flag) {
        // Reloads the saved value before setting the bit, so bits written through another path
        // since the last read are kept. Example: saved 8, flag 32 gives 8 | 32 = 40, which is then
        // stored.
        _currentState = PrefManager.getIntPref(context, R.string.tm_dialog_show, 0);
        _currentState |= flag;
        PrefManager.setIntPref(context, R.string.tm_dialog_show, _currentState);
    }

    public void turnOffFlag(Context context, int flag) {
        _currentState = PrefManager.getIntPref(context, R.string.tm_dialog_show, 0);
        // Clears only the given bit. Example: 40 & ~8 = 32. The removal from _currentShow that
        // follows lets the same flag show a dialog again if it is turned on later.
        _currentState &= ~flag;
        PrefManager.setIntPref(context, R.string.tm_dialog_show, _currentState);
        _currentShow.remove(flag);
    }

    public boolean isNeedDialogShow(Context context) {
        // Reads the saved preference instead of the cached field, so it sees flags set by
        // turnOnFlag calls made through any context. Any set bit makes it true.
        int state = PrefManager.getIntPref(context, R.string.tm_dialog_show, 0);
        return state > 0;
    }

    public boolean isStateOn(int flag) {
        // Tests the cached field, which reflects the last load or change made through this
        // instance.
        return ((flag & _currentState) > 0) ;
    }

    public static void ShowDialog(Context context, int flag) {
        // The flag is saved first, so the popup is not lost when no activity is listening. When
        // the app is in the background, no broadcast is sent and the saved bit waits until
        // showDialog is next called.
        TMDialogManager.getInstance().turnOnFlag(context, flag);
        if (ActivityHelper.isAppOnForeground) {
            // The flag value goes in the "EXTRA" integer of the broadcast, so a receiver can tell
            // which popup was requested.
            Intent intent = new Intent("com.tm.mms.SHOW_POPUP");
            intent.putExtra("EXTRA", flag);
            context.sendBroadcast(intent);
        }
    }

    // splits the current state bitmask into its single set flags
    public ArrayList<Integer> getStates() {
        // Example: a state of 2 | 32 | 64 = 98 gives [2, 32, 64], smallest first. Each found bit
        // is cleared from tmp, so the loop stops right after the highest set bit.
        ArrayList<Integer> states = new ArrayList<Integer>();
        int tmp = _currentState;
        int index = 1;
        while (tmp > 0) {
            if ((tmp & index) > 0) {
                states.add(index);
                tmp &= ~index;
            }
            index *=2;
        }
        return states;
    }


    public void showDialog(final ActivityHelperBase helper) {
        // Works from the cached bitmask, so a flag turned on elsewhere is seen only after this
        // instance has reloaded it through the constructor, turnOnFlag or turnOffFlag.
        ArrayList<Integer> currentState = getStates();
        for (Integer state : currentState) {
            // Marking the flag before building its dialog keeps a repeat call from opening a
            // duplicate. Builders that call turnOffFlag clear the marker again, while dialogs that
            // clear it only on a button click stay marked until then.
            if (!_currentShow.contains(state)) {
                _currentShow.add(state);
                switch (state) {
                    case SHOW_CLAIM_USER:
                        showClaimDialog(helper);
                        break;
                    case SHOW_CLAIM_USER_REJECT:
                        showRejectDialog(helper);
                        break;
                    case SHOW_CLAIM_SECURE_USER:
                        showClaimSecureDialog(helper);
                        break;
                    case SHOW_CLAIM_SECURE_USER_CONFIRM:
                        showConfirmSecureDialog(helper);
                        break;
                    case SHOW_CLAIM_SECURE_USER_REJECT:
                        showRejectSecureDialog(helper);
                        break;
                    case SHOW_CLAIM_USER_CONFIRM:
                        showConfirmDialog(helper);
                        // Confirming a claim also starts a sibling request on the application
                        // context, right after the success dialog is built.
                        SiblingRequestManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).executeGetSiblingRequest();
                        break;
                    case SHOW_CLAIM_USER_FAILED:
                        confirmFailed(helper);
                        break;
                    case SHOW_FREE_USER_POPUP:
                        showFreeUserPopup(helper);
                        break;
                    case SHOW_SUBSCRIBE_USER_SUCCESS:
                        subscribeSuccess(helper);
                        break;
                    case SHOW_SUBSCRIBE_USER_FAILED:
                        subscribeFailed(helper);
                        break;
                    case SHOW_VOICE_CALL_WAS_ENABLED:
                        showEnterpriseNumberDialog(helper, true);
                        break;
                    case SHOW_VOICE_CALL_WAS_DISABLED:
                        showEnterpriseNumberDialog(helper, false);
                        break;
                    case SHOW_ENTERPRISE_CHANGE_DEFAULT_SMS:
                        showMustChangeToOnlyIp(helper);
                        break;
                    case SHOW_ACCESSIBILITY:
                        showAccessibility(helper);
                        break;
                    case SHOW_ENA_DIALOG:
                        showENADialog(helper);
                        break;
                    case SHOW_ENA_MIN_VERSION:
                        showENAMinVersionDialog(helper);
                        break;
                    case SHOW_ENA_MAX_VERSION:
                        showENAMaxVersionDialog(helper);
                        break;
                    case SHOW_ENA_ACCESSIBILITY:
                        showENAAccessibility(helper);
                        break;
                    case SHOW_BATTERY_MESSAGE:
                        showBatteryMessage(helper);
                        break;
                }
            }
        }
    }

    /**
     * Clears the flag in both branches, so the battery prompt is offered at most once for each
     * time the flag is turned on. The dialog appears only when the app is not exempt and the user
     * has not chosen the "don't ask again" option, which is stored in battery_saver.
     */
    private void showBatteryMessage(final ActivityHelperBase helper) {
        if (!isIgnoringBatteryOptimizations(helper.getActivity().getApplicationContext())&&
                !PrefManager.getBooleanPref(helper.getActivity(),R.string.battery_saver,false)) {
            turnOffFlag(helper.getActivity(),SHOW_BATTERY_MESSAGE);
            showBatteryDialog(helper);
        }
        else {
            Log.d("showBatteryMessage","turnOffFlag(helper.getActivity(),SHOW_BATTERY_MESSAGE)");
            turnOffFlag(helper.getActivity(),SHOW_BATTERY_MESSAGE);
        }
    }
    /**
     * Returns true when the app is treated as exempt from battery restrictions. For a fixed list
     * of manufacturer and model matches it asks PowerManager, and below API 23 it treats the app
     * as exempt. For all other devices it returns false whenever the auto-start or power-saving
     * helper libraries report an action the user could take, and true otherwise.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        boolean WHITELISTED = false;
        Log.d("isIgnoringBatteryOptimizations","isIgnoringBatteryOptimizations");
        if (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("samsung")||Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("xiaomi")
                ||(Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("google") && Build.MODEL.toLowerCase().contains("pixel"))||
                (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("oneplus"))||
                (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("huawei") && Build.MODEL.toLowerCase().contains("nexus"))) {
            Log.d("isIgnoringBatteryOptimizations","isIgnoringBatteryOptimizations -->");
            String pkgName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
            // On API 23 and up, isIgnoringBatteryOptimizations reports whether the package is on
            // the system's optimization whitelist. Below API 23 the else branch marks the app as
            // whitelisted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isIgnoringBatteryOptimizations(pkgName)) {
                Log.d("isIgnoringBatteryOptimizations","isIgnoringBatteryOptimizations --><---");
            }
            else{
                Log.d("isIgnoringBatteryOptimizations","isIgnoringBatteryOptimizations --> --->");
                WHITELISTED = true;
            }
        }
        else {
                // For devices outside the list there is no direct query, so having a vendor
                // settings action available is taken to mean the app may still be restricted.
                if (AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(context)||KillerManager.isActionAvailable(context, KillerManager.Actions.ACTION_POWERSAVING))
                {
                    Log.d("isIgnoringBatteryOptimizations","isIgnoringBatteryOptimizations *******>>>>");
                    WHITELISTED = false;
                }
                else{
                    WHITELISTED = true;
                    Log.d("isIgnoringBatteryOptimizations","isIgnoringBatteryOptimizations <><><><>><><><><><>");
                }
            }
        return WHITELISTED;
    }

    /**
     * Opens the settings screen that lets the user exempt the app. Nothing happens when the app
     * already counts as exempt or the device runs below API 23.
     */
    public static void checkBattery(Activity activity) {
        if (!isIgnoringBatteryOptimizations(activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This device list is close to the one in isIgnoringBatteryOptimizations but not
                // identical: for one manufacturer it also requires a model match, so other models
                // of that brand fall to the helper-library branch below.
                if (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("samsung")||(Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("xiaomi") && Build.MODEL.toLowerCase().contains("mi a2"))||
                        (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("google") && Build.MODEL.toLowerCase().contains("pixel"))||
                        (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("oneplus"))||
                        (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("huawei") && Build.MODEL.toLowerCase().contains("nexus"))) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent();
                        String pkgName = activity.getPackageName();
                        PowerManager pm = (PowerManager) activity.getSystemService(activity.POWER_SERVICE);
                        // Opens the general battery optimization settings list only when the
                        // package is not yet ignored. An app that is already ignored gets no
                        // screen.
                        if (!pm.isIgnoringBatteryOptimizations(pkgName)) {
                            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            activity.startActivity(intent);
                        }
                    }
                }
                else {
                    // Prefers the library's power-saving screen and falls back to its auto-start
                    // screen. When neither is available, nothing is opened.
                    if (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("xiaomi")&& KillerManager.isActionAvailable(activity, KillerManager.Actions.ACTION_POWERSAVING)) {
                        KillerManager.doActionPowerSaving(activity);
                    } else if (KillerManager.isActionAvailable(activity, KillerManager.Actions.ACTION_POWERSAVING)) {
                        KillerManager.doActionPowerSaving(activity);
                    } else if (AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(activity)) {
                        AutoStartPermissionHelper.getInstance().getAutoStartPermission(activity);
                    }
                }
            }
        }
    }

    /**
     * Clears its flag before showing, so the prompt is not shown again even if the user leaves
     * without choosing. The dialog cannot be cancelled, so the only way to close it is its button.
     */
    private void showMustChangeToOnlyIp(final ActivityHelperBase helper) {
        Context c = TeleMessageApp.getTeleMessageAppContext();
        turnOffFlag(c, SHOW_ENTERPRISE_CHANGE_DEFAULT_SMS);
        AlertDialog.Builder builder = new AlertDialog.Builder(helper.getActivity());
        // From API 19 on, the app cannot stop being the default SMS app by itself, so the user is
        // sent to a system screen. Older versions switch to IP-only messaging in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            builder.setTitle(helper.getActivity().getString(R.string.switched_to_secure_message_title));
            builder.setMessage(helper.getActivity().getString(R.string.enterprise_number_ip_only_text_default_sms));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // These two preferences are stored before the system screen opens, so they are
                    // already recorded when the user returns.
                    PrefManager.setBooleanPref(helper.getActivity(), R.string.show_once, true);
                    PrefManager.setBooleanPref(helper.getActivity(), R.string.change_default, true);
                    Intent intent;
                    // On API 23 and up it uses the change-default-SMS action named by string.
                    // Below that it opens the wireless settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
                    else
                        intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    helper.getActivity().startActivity(intent);
                }
            });
        }
        else {
            builder.setTitle(helper.getActivity().getString(R.string.switched_to_secure_message_title));
            builder.setMessage(helper.getActivity().getString(R.string.switched_to_secure_message_non_kitkat));
            builder.setPositiveButton(R.string.send_messages_in_secure_mode, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Turns SMS off in preferences, then switches CommonUtils to IP-only
                    // messaging. The activity must implement IActivity for the cast to succeed.
                    PrefManager.setBooleanPref(helper.getActivity(), R.string.pref_key_sms_turn_on, false);
                    CommonUtils.getInstance(helper.getActivity()).setOnlyIpMessaing((IActivity)helper.getActivity(),true);
                }
            });
        }
        builder.setCancelable(false);
        builder.show();

    }

    /**
     * Both ENA and voice-call dialogs are built by WebRtcHelper. This class only routes the flag
     * to it, and clearing the flag is left to WebRtcHelper.
     */
    private void showENADialog(ActivityHelperBase helper) {
        Log.d("showENADialog","showENADialog");
        WebRtcHelper.showENADialog(helper);
    }

    private void showEnterpriseNumberDialog(final ActivityHelperBase helper, boolean isResume) {
        WebRtcHelper.showEnterpriseNumberDialog(helper, isResume);
    }

    /**
     * Sets billing status 1 before the dialog shows, which makes showFreeUserPopup treat the user
     * as subscribed from then on.
     */
    private void subscribeSuccess(final ActivityHelperBase helper) {
        Context c = TeleMessageApp.getTeleMessageAppContext();
        turnOffFlag(c, SHOW_SUBSCRIBE_USER_SUCCESS);
        ServerSettings.getInstance(helper.getActivity()).setBillingStatus(helper.getActivity(), 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(helper.getActivity());
        builder.setTitle(helper.getActivity().getString(R.string.app_full_name));
        builder.setMessage(helper.getActivity().getString(R.string.subscribe_success));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Background event 17 is sent when the user taps the button. showConfirmDialog and
                // showConfirmSecureDialog send the same event as soon as they run.
                ActivityHelperBase.sendBckgroundEvent(helper.getActivity(), 17);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Unlike most dialogs here this one stays cancelable, and its button has no action beyond
     * closing the dialog.
     */
    private void subscribeFailed(final ActivityHelperBase helper) {
        turnOffFlag(TeleMessageApp.getTeleMessageAppContext(), SHOW_SUBSCRIBE_USER_FAILED);
        AlertDialog.Builder builder = new AlertDialog.Builder(helper.getActivity());
        builder.setTitle(helper.getActivity().getString(R.string.subscribe_failed_title));
        builder.setMessage(helper.getActivity().getString(R.string.subscribe_failed));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private void confirmFailed(final ActivityHelperBase helper) {
        Context c = TeleMessageApp.getTeleMessageAppContext();
        // The flag is cleared before the dialog is built. The button then closes every activity in
        // the task with finishAffinity.
        turnOffFlag(c, SHOW_CLAIM_USER_FAILED);
        new AlertDialog.Builder(helper.getActivity())
                .setTitle(helper.getActivity().getString(R.string.claim_confirm_failed_title))
                .setMessage(helper.getActivity().getString(R.string.claim_confirm_failed))
                .setPositiveButton(helper.getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        helper.getActivity().finishAffinity();
                    }
                }).show();
    }


    /**
     * Uses one onClaimClickedListener instance for each of the two buttons. The listener tells
     * them apart by the button code it receives.
     */
    private void showClaimDialog(final ActivityHelperBase helper) {
        showNotifyDialogWithTitle(helper.getActivity().getString(R.string.claim_title), helper.getActivity().getString(R.string.claim_body),
                helper.getActivity().getString(R.string.Confirm), new onClaimClickedListener(helper), helper.getActivity().getString(R.string.reject),
                new onClaimClickedListener(helper), helper);
    }

    private void showClaimSecureDialog(final ActivityHelperBase helper) {
        showNotifyDialogWithTitle(helper.getActivity().getString(R.string.claim_title), helper.getActivity().getString(R.string.claim_secure_body),
                helper.getActivity().getString(R.string.Confirm), new onClaimSecureClickedListener(helper), helper.getActivity().getString(R.string.reject),
                new onClaimSecureClickedListener(helper), helper);
    }
    /**
     * Sets showAccess while the dialog is open. The OK and Cancel buttons clear
     * SHOW_ACCESSIBILITY, but "don't ask again" only stores access_key_dialog, which
     * showAccessibility checks before showing again.
     */
    private void showAccessablityDialog(final ActivityHelperBase helper) {
        final Activity activity = helper.getActivity();
        showAccess = true;
        API30_SHOW_ACCESS = false;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(R.string.access_dialog);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showAccess = false;
                API30_SHOW_ACCESS = false;
                turnOffFlag(activity,SHOW_ACCESSIBILITY);
                // Opens the system accessibility settings after the flag is cleared, so returning
                // from settings does not bring the prompt straight back.
                activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                turnOffFlag(activity,SHOW_ACCESSIBILITY);
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.dont_ask_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                API30_SHOW_ACCESS = false;
                PrefManager.setBooleanPref(activity, R.string.access_key_dialog, true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Builds one of three sets of texts. A non-listed model from the brand checked by isXIAOMI
     * gets its own title and message. Listed devices get the optimization text with Cancel as the
     * neutral button. All other devices get the generic text with "don't ask again".
     */
    private void showBatteryDialog(ActivityHelperBase helper) {
        final Activity activity = helper.getActivity();
        String mess = "";
        String readmore = "";
        String positive = "";
        String neutral = "";
        boolean opt = false;
        // Lower-casing and then comparing without case gives the same result as either step alone,
        // and the same pattern is used for every check in this class.
        boolean isXIAOMI = (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("xiaomi"));
        boolean isBatterySaver = (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("samsung") || (isXIAOMI && Build.MODEL.toLowerCase().contains("mi a2"))||
                (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("google") && Build.MODEL.toLowerCase().contains("pixel"))||
                (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("oneplus"))||
                (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("huawei") && Build.MODEL.toLowerCase().contains("nexus")));
        // The title starts with the brand-specific text and is replaced only in the generic
        // branch, so listed devices also show it.
        String title = helper.getActivity().getString(R.string.xiaomi_dialog_battery_title);
        if (isXIAOMI && !Build.MODEL.toLowerCase().contains("mi a2")) {
            title = helper.getActivity().getString(R.string.xiaomi_dialog_battery_title);
            mess = helper.getActivity().getString(R.string.xiaomi_dialog_battery_message);
            readmore = helper.getActivity().getString(R.string.read_more_battery);
            positive = helper.getActivity().getString(R.string.dialog_battery_button_positive);
            neutral = helper.getActivity().getString(R.string.dont_ask_again);
        } else if (isBatterySaver) {
            if (Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("oneplus"))
               mess = helper.getActivity().getString(R.string.oneplus_dialog_battery_message);
            else
                mess = helper.getActivity().getString(R.string.samsung_dialog_battery_message);
            readmore = helper.getActivity().getString(R.string.read_more_battery);
            positive = helper.getActivity().getString(R.string.dialog_battery_button_positive);
            neutral = helper.getActivity().getString(R.string.cancel);
            // opt marks the listed-device case, where the neutral button is Cancel and must not
            // store the "don't ask again" preference.
            opt = true;
        } else {
            title = helper.getActivity().getString(R.string.dialog_battery_title);
            mess = helper.getActivity().getString(R.string.dialog_battery_message);
            readmore = helper.getActivity().getString(R.string.read_more_battery);
            positive = helper.getActivity().getString(R.string.dialog_battery_button_positive);
            neutral = helper.getActivity().getString(R.string.dont_ask_again);
        }


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(helper.getActivity())
                .setTitle(title)
                .setMessage(mess)
                .setNegativeButton(readmore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d("read more"," addFAQ ");
                            // "Read more" opens a help page in the browser and also clears the
                            // flag.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/android-special-sleep-mode-permission-faq/"));
                            helper.getActivity().startActivity(intent);
                            turnOffFlag(activity,SHOW_BATTERY_MESSAGE);
                    }
                })
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int WhichButton) {
                        // The positive button sends the user to the matching system or vendor
                        // settings through checkBattery.
                        checkBattery(activity);
                        turnOffFlag(activity,SHOW_BATTERY_MESSAGE);
                    }
                });

        // A final copy is needed because the anonymous listener below cannot capture the non-final
        // local opt.
        final boolean opt1=opt;
        alertDialog.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(opt1)
                    dialog.dismiss();
                else {
                    // Storing battery_saver true makes showBatteryMessage skip the dialog from
                    // then on.
                    PrefManager.setBooleanPref(activity, R.string.battery_saver, true);
                    dialog.dismiss();
                }
                turnOffFlag(helper.getActivity(),SHOW_BATTERY_MESSAGE);
            }
        });
                        alertDialog.setCancelable(false);
                        alertDialog.show();

    }

    /**
     * Non-cancelable prompt for the "display over other apps" permission. Every button clears
     * SHOW_ENA_ACCESSIBILITY, and only "don't ask again" stores a preference that stops it for
     * good.
     */
    private void showENAAccessablityDialog(ActivityHelperBase helper) {
        final Activity activity = helper.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle("Please enable display over other apps permission");
        builder.setMessage("If you don't enable it incoming calls won't work.");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                turnOffFlag(activity, SHOW_ENA_ACCESSIBILITY);
                dialog.dismiss();
                // The package: URI opens the overlay permission page for this app. The result
                // comes back to the activity under request code 9111.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + helper.getActivity().getPackageName()));
                helper.getActivity().startActivityForResult(intent, 9111);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                turnOffFlag(activity, SHOW_ENA_ACCESSIBILITY);
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.dont_ask_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefManager.setBooleanPref(activity, R.string.access_ena_permission_key_dialog, true);
                turnOffFlag(activity, SHOW_ENA_ACCESSIBILITY);
                dialog.dismiss();
            }
        });
        builder.show();
    }




    /**
     * Lets other classes read or reset the guard that stops duplicate accessibility dialogs.
     */
    public static boolean getShowAccess(){
        return showAccess;
    }

    public static void setShowAccess(boolean access){
        showAccess=access;
    }

    private void showAccessibility(final ActivityHelperBase helper) {
        // Below API 29, or when the flavor disables the dialog, the flag is cleared and nothing is
        // shown.
        if (!CommonUtils.IsApi29AndAbove() || !FlavorConfig.instance().showAccessibilityDialog()) {
            turnOffFlag(helper.getActivity(), SHOW_ACCESSIBILITY);
            return;
        }
        // && binds tighter than ||, so the dialog shows either when all three conditions hold or
        // whenever API30_SHOW_ACCESS is set. The three conditions are: voice calls on, the
        // accessibility service off, and neither an open dialog nor a stored "don't ask again".
        if (CommonUtils.getVoiceCallFlag(helper.getActivity()) &&
                !CommonUtils.isAccessServiceEnabled(helper.getActivity()) &&
                (!showAccess && !PrefManager.getBooleanPref(helper.getActivity(), R.string.access_key_dialog, false))
                || API30_SHOW_ACCESS) {
            // Reset before the dialog opens, so the forced path runs once for each time the field
            // is set.
            API30_SHOW_ACCESS=false;
            showAccessablityDialog(helper);
        }
        else{
            turnOffFlag(helper.getActivity(),SHOW_ACCESSIBILITY);
        }
    }

    private void showENAAccessibility(ActivityHelperBase helper) {
        // Needs voice calls enabled, API 29 or higher, and no stored "don't ask again". After
        // that, the SUPPORT_XIAOMI switch and a missing overlay permission decide whether the
        // dialog is shown.
        if (CommonUtils.getVoiceCallFlag(helper.getActivity()) &&
                CommonUtils.IsApi29AndAbove() &&
                !PrefManager.getBooleanPref(helper.getActivity(), R.string.access_ena_permission_key_dialog, false)) {
            if (ActivityHelperBase.SUPPORT_XIAOMI && !Settings.canDrawOverlays(helper.getActivity()))
                showENAAccessablityDialog(helper);
            else
                turnOffFlag(helper.getActivity(), SHOW_ENA_ACCESSIBILITY);
        }
        else{
            turnOffFlag(helper.getActivity(),SHOW_ENA_ACCESSIBILITY);
        }
    }

    /**
     * Non-cancelable update prompt with a single button, so the user can leave only by going to
     * the store. The flag is cleared when the button is tapped.
     */
    private void showENAMinVersionDialog(ActivityHelperBase helper) {
        final Activity activity = helper.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(R.string.min_version_dialog_text);
        builder.setPositiveButton(R.string.min_version_dialog_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                turnOffFlag(activity, SHOW_ENA_MIN_VERSION);
                try {
                    // First tries the store app through a market: URI. If no activity can handle
                    // it, the same listing opens as a web page.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.tm.mms.TeleMessageClientApp.clalit")));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.tm.mms.TeleMessageClientApp.clalit")));
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Unlike the minimum-version prompt this one can be cancelled. Both buttons clear the flag and
     * store is_need_to_show_max_version as false.
     */
    private void showENAMaxVersionDialog(ActivityHelperBase helper) {
        final Activity activity = helper.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Closing with Back clears neither the flag nor the preference. The flag also stays in
        // _currentShow, so the dialog does not reappear in this process.
        builder.setCancelable(true);
        builder.setMessage(R.string.max_version_dialog_text);
        builder.setPositiveButton(R.string.max_version_dialog_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefManager.setBooleanPref(activity, R.string.is_need_to_show_max_version, false);
                turnOffFlag(activity, SHOW_ENA_MAX_VERSION);
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.tm.mms.TeleMessageClientApp.clalit")));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.tm.mms.TeleMessageClientApp.clalit")));
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.max_version_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                turnOffFlag(activity, SHOW_ENA_MAX_VERSION);
                PrefManager.setBooleanPref(activity, R.string.is_need_to_show_max_version, false);
            }
        });
        builder.show();
    }

    private void showFreeUserPopup(final ActivityHelperBase helper) {
        // These three values decide the outcome. An ended trial shows the closing popup, an active
        // managed status or billing status 1 clears the flag, and anything else goes to the
        // countdown in handleFreeTrialPopup.
        boolean active = ServerSettings.getInstance(helper.getActivity()).getManagedStatus();
        int subscribed = ServerSettings.getInstance(helper.getActivity()).getBillingStatus();
        boolean isTrialEnded = PrefManager.getBooleanPref(helper.getActivity(), R.string.trial_ended_bool, false);
        FlavorConfig flavorConfig = new FlavorConfig();

        // When the flavor never needs a trial popup, the flag is cleared without reading any of
        // the values above.
        if (flavorConfig.trialPopupMaybeNeeded()) {
            if (isTrialEnded) {
                String message = helper.getActivity().getString(R.string.trial_ended_message);
                // For an ended trial the flag is left set until a button is tapped, so the popup
                // comes back on each later showDialog pass.
                showTrialPopup(helper,
                        helper.getActivity().getString(R.string.trial_ended), message,
                        isTrialEnded);
            } else if (active == true || subscribed == 1) {
                turnOffFlag(helper.getActivity(), SHOW_FREE_USER_POPUP);
            } else {
                handleFreeTrialPopup(helper);
            }
        }else{
            turnOffFlag(helper.getActivity(), SHOW_FREE_USER_POPUP);
        }

    }

    /**
     * Works out the time left in a 30-day trial from the registration date and the server time,
     * then picks a band. Above 10 days it shows the first-sign-in popup, then there are reminders
     * between 10 and 3 days, between 3 and 1 day, and under 1 day. Each band shows at most once,
     * because its preference is set to false once it has been shown. When nothing is shown, the
     * flag is cleared.
     */
    public void handleFreeTrialPopup(final ActivityHelperBase helper) {
        boolean show =false;
        Activity activity = helper.getActivity();
        boolean isTrialEnded = PrefManager.getBooleanPref(activity, R.string.trial_ended_bool, false);
        Long regDate = ServerSettings.getInstance(helper.getActivity()).getRegistrationDate();
        // The server time is used instead of the device clock, so changing the phone's date does
        // not change the countdown.
        Long currentTime = ServerTimeManager.get(helper.getActivity()).getAsyncServerTime();
        Long deltaDate = ((Long.valueOf(currentTime) - regDate));
        // trial length is 30 days, in milliseconds
        Long trialTickDaysRemain = 2592000000L - deltaDate;
        // Whole days left, rounded down. Example: registered 5 days ago gives 2592000000 -
        // 432000000 = 2160000000 ms, which is 25 days. That is above 10 days (864000000), so the
        // first-trial branch is taken and shows 25 + 1 = 26.
        Long trialDaysRemain = trialTickDaysRemain / 86400000L;
        if (trialTickDaysRemain > 864000000L) {
            if (PrefManager.getBooleanPref(helper.getActivity(), R.string.first_signin, true)) {
                // When the registration date is 0 the fixed 30 is shown. Otherwise it shows the
                // remaining whole days plus one, so a partial day counts as a full one.
                Long showDays = regDate == 0 ? FREE_TRIAL_IN_DAYS : trialDaysRemain + 1;
                String message = helper.getActivity().getString(R.string.first_trial_message, showDays);
                showFirstTrialPopup(helper,
                        helper.getActivity().getString(R.string.free_trial), message);
                show = true;
            }
        }else{
            // From 10 days down to 3 days (259200000 ms). Example: 5.5 days left gives 5 whole
            // days, and the message shows "6 days".
            if (trialTickDaysRemain < 864000000L && trialTickDaysRemain > 259200000L) {
                if (PrefManager.getBooleanPref(helper.getActivity(), R.string.ten_days_popup, true)) {
                    String message = helper.getActivity().getString(R.string.trial_message, trialDaysRemain + 1 + " days");
                    showTrialPopup(helper,
                            helper.getActivity().getString(R.string.free_trial_ending), message,
                            isTrialEnded);
                    PrefManager.setBooleanPref(helper.getActivity(), R.string.ten_days_popup, false);
                    show = true;
                }
            }else{
                if (trialTickDaysRemain < 259200000L && trialTickDaysRemain > 86400000L ) {
                    if (PrefManager.getBooleanPref(helper.getActivity(), R.string.three_days_popup, true)) {
                        String message = helper.getActivity().getString(R.string.trial_message, trialDaysRemain + 1 + " days");
                        showTrialPopup(helper,
                                helper.getActivity().getString(R.string.free_trial_ending), message,
                                isTrialEnded);
                        PrefManager.setBooleanPref(helper.getActivity(), R.string.three_days_popup, false);
                        show = true;
                    }
                }else{
                    // Only a positive remainder under one day (86400000 ms) qualifies, so an
                    // expired trial shows no reminder here and the flag is cleared below.
                    if ( trialTickDaysRemain < 86400000L &&  trialTickDaysRemain >0) {
                        if (PrefManager.getBooleanPref(helper.getActivity(), R.string.one_day_popup, true)) {
                            String message = helper.getActivity().getString(R.string.trial_message, "1 day");
                            showTrialPopup(helper,
                                    helper.getActivity().getString(R.string.free_trial_ending), message,
                                    isTrialEnded);
                            PrefManager.setBooleanPref(helper.getActivity(), R.string.one_day_popup, false);
                            show = true;
                        }
                    }
                }
            }
        }
        if(!show) {
            turnOffFlag(helper.getActivity(), SHOW_FREE_USER_POPUP);
        }
    }

    /**
     * The first_signin preference is set to false right after show, not on click, so this popup
     * appears only once even if the app closes while it is still on screen.
     */
    public void showFirstTrialPopup(final ActivityHelperBase helper,
                                    String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(helper.getActivity());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        turnOffFlag(helper.getActivity(), SHOW_FREE_USER_POPUP);
                    }
                }
        );
        builder.show();
        PrefManager.setBooleanPref(helper.getActivity(), R.string.first_signin, false);
    }

    /**
     * Marks the user as managed before the dialog is shown. showFreeUserPopup then treats the user
     * as active and stops the trial popups.
     */
    private void showConfirmDialog(final ActivityHelperBase helper) {
        ServerSettings.getInstance(helper.getActivity()).setManagedStatus(helper.getActivity(),true);
        Context c = TeleMessageApp.getTeleMessageAppContext();
        turnOffFlag(c, SHOW_CLAIM_USER_CONFIRM);
        ActivityHelperBase.sendBckgroundEvent(helper.getActivity(), 17);
        new AlertDialog.Builder(helper.getActivity())
                .setTitle(helper.getActivity().getString(R.string.claim_success_title))
                .setMessage(helper.getActivity().getString(R.string.claim_success))
                .setPositiveButton(helper.getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();

                    }
                }).show();
    }

    private void showRejectDialog(final ActivityHelperBase helper) {
        Context c = TeleMessageApp.getTeleMessageAppContext();
        turnOffFlag(c, SHOW_CLAIM_USER_REJECT);
        new AlertDialog.Builder(helper.getActivity())
                .setTitle(helper.getActivity().getString(R.string.claim_dismissed_title))
                .setMessage(helper.getActivity().getString(R.string.claim_dismissed))
                .setPositiveButton(helper.getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();

                    }
                }).show();
    }

    /**
     * Clears its flag and shows a dialog that can be cancelled. Its one button only closes it.
     */
    private void showRejectSecureDialog(final ActivityHelperBase helper) {
        Context c = TeleMessageApp.getTeleMessageAppContext();
        turnOffFlag(c, SHOW_CLAIM_SECURE_USER_REJECT);
        new AlertDialog.Builder(helper.getActivity())
                .setTitle(helper.getActivity().getString(R.string.claim_secure_dismissed_title))
                .setMessage(helper.getActivity().getString(R.string.claim_secure_dismissed))
                .setPositiveButton(helper.getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();

                    }
                }).show();
    }
    /**
     * Like showConfirmDialog, it sets managed status and sends background event 17. Both of its
     * buttons then log the user out, and "Download" also opens a store details page.
     */
    private void showConfirmSecureDialog(final ActivityHelperBase helper) {
        ServerSettings.getInstance(helper.getActivity()).setManagedStatus(helper.getActivity(),true);
        Context c = TeleMessageApp.getTeleMessageAppContext();
        turnOffFlag(c, SHOW_CLAIM_SECURE_USER_CONFIRM);
        ActivityHelperBase.sendBckgroundEvent(helper.getActivity(), 17);
        new AlertDialog.Builder(helper.getActivity())
                .setTitle(helper.getActivity().getString(R.string.claim_secure_success_title))
                .setMessage(helper.getActivity().getString(R.string.claim_secure_success))
                .setPositiveButton(helper.getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        CommonUtils.logout();
                    }
                }).setNeutralButton("Download", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        CommonUtils.logout();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tm.mms.TeleMessageClientApp.semsecure"));
                        helper.getActivity().startActivity(intent);
                    }
                }).show();
    }

    /**
     * The listeners and helper are stored on the singleton before the fragment is created, because
     * onCreateDialog reads them from there. The fragment is added to the helper activity's
     * fragment manager under the tag "ClaimDialogFragment".
     */
    public void showNotifyDialogWithTitle(String title, String msg, String positiveString,
                                          DialogInterface.OnClickListener listenerPositive, String negtiveString,
                                          DialogInterface.OnClickListener listenerNegtive, ActivityHelperBase helper) {
        this.listenerPositive = listenerPositive;
        this.listenerNegtive = listenerNegtive;
        this.helper = helper;
        DialogFragment newFragment = ClaimDialogFragment.newInstance(title, msg, positiveString, negtiveString);
        newFragment.show(this.helper.getActivity().getFragmentManager(), "ClaimDialogFragment");
    }

    public static class ClaimDialogFragment extends DialogFragment {
        /**
         * Only the strings go into the arguments Bundle. The listeners stay on the singleton.
         */
        static ClaimDialogFragment newInstance(String title, String msg, String positiveString, String negtiveString) {
            ClaimDialogFragment f = new ClaimDialogFragment();
            Bundle args = new Bundle();
            args.putString("inputTitle", title);
            args.putString("text", msg);
            args.putString("positiveString", positiveString);
            args.putString("negtiveString", negtiveString);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The listeners come from the singleton, not from the arguments Bundle,
            // because click listeners cannot be stored in a Bundle. The dialog therefore uses
            // whatever showNotifyDialogWithTitle stored last.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(getArguments().getString("inputTitle"));
            alertDialog.setMessage(getArguments().getString("text"));
            String str = getArguments().getString("positiveString");

            // A null or empty positive label falls back to the "yes" string. The positive listener
            // is passed as stored, even when it is null.
            alertDialog.setPositiveButton(TextUtils.isEmpty(str) ? getActivity().getString(R.string.yes) : str, _instace.listenerPositive);

            // The negative button is added only when a negative listener is stored. Its label
            // falls back to the "no" string when empty.
            if (_instace.listenerNegtive != null) {
                str = getArguments().getString("negtiveString");
                alertDialog.setNegativeButton(TextUtils.isEmpty(str) ? getActivity().getString(R.string.no) : str, _instace.listenerNegtive) ;
            }
            AlertDialog alrt = alertDialog.create();
            // Makes the fragment itself non-cancelable, so Back and outside taps cannot dismiss
            // the claim prompt without an answer.
            setCancelable(false);
            return alrt;
        }

    }


    /**
     * A non-static inner class, so onClick can call the enclosing singleton's turnOffFlag. It
     * clears SHOW_CLAIM_USER on any button and reports CONFIRM for positive and REJECT for
     * negative. Any other button code only clears the flag.
     */
    public class onClaimClickedListener implements DialogInterface.OnClickListener {

        private ActivityHelperBase helper;

        public onClaimClickedListener(ActivityHelperBase helper) {
            this.helper = helper;
        }

        public void onClick(DialogInterface dialog, int which) {
            turnOffFlag(helper.getActivity(), SHOW_CLAIM_USER);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                helper.handleClaimUser(Command.status.CONFIRM);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                helper.handleClaimUser(Command.status.REJECT);
            }
        }
    }

    /**
     * Same pattern as onClaimClickedListener, for SHOW_CLAIM_SECURE_USER and
     * helper.handleClaimSecureUser.
     */
    public class onClaimSecureClickedListener implements DialogInterface.OnClickListener {

        private ActivityHelperBase helper;

        public onClaimSecureClickedListener(ActivityHelperBase helper) {
            this.helper = helper;
        }

        public void onClick(DialogInterface dialog, int which) {
            turnOffFlag(helper.getActivity(), SHOW_CLAIM_SECURE_USER);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                helper.handleClaimSecureUser(Command.status.CONFIRM);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                helper.handleClaimSecureUser(Command.status.REJECT);
            }
        }
    }

    /**
     * Subscribing clears the flag and sends an activation request with the user name and password
     * stored by BillingDataStorage. The negative button reads Close when the trial has ended and
     * Not Now otherwise.
     */
    public void showTrialPopup(final ActivityHelperBase helper,
                                     String title, String message, boolean isTrialEnded) {
        Activity activity = helper.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        turnOffFlag(helper.getActivity(), SHOW_FREE_USER_POPUP);
                        BillingDataStorage billingDataStorage = new BillingDataStorage(activity);
                        TMNetworkManager.getInstance().activateUserRequest(helper.getActivity(), helper,
                                billingDataStorage.getUserName(helper.getActivity()),
                                billingDataStorage.getPassword(helper.getActivity()));
                    }
                }
        );
        // isTrialEnded is used inside the listener below without being declared final, which needs
        // Java 8 or later, where effectively final parameters can be captured.
        builder.setNegativeButton(isTrialEnded ? R.string.close : R.string.not_now,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            turnOffFlag(helper.getActivity(), SHOW_FREE_USER_POPUP);
                        // For an ended trial, the negative button closes every activity in the
                        // task instead of just dismissing the dialog.
                        if (isTrialEnded)
                            activity.finishAffinity();
                        else
                            dialog.dismiss();
                    }
                }
        );
        builder.show();
    }

}
