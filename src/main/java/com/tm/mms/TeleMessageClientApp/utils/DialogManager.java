/*
 * Tracks which blocking popups are pending as a bit mask stored in the dialog_show preference, and
 * shows each pending popup as a modal alert. An instance loads the mask when it is created and
 * keeps its own copy in currentState, while the static helpers read and write the stored
 * preference directly. showDialog walks the flags in a fixed order and opens one alert for each
 * pending flag that this instance has not yet shown. The click listeners clear their bit, apply
 * the matching pin, wipe, suspend or disclaimer action, and often dismiss, hide the pin view or
 * restart activities.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.DisclaimerEvent;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.ui.MultiPopUpActivity;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.BackgroundTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.ChooseHintListActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeTextFieldActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Handle state of what Dialog the app should show to the user
 */
public class DialogManager {

    /**
     * Flag values are distinct powers of two, so they can be ORed together, for example
     * SHOW_RESET_PIN_POPUP | SHOW_WIPE_POPUP gives 6. RESET_STATE (0) means no popup is pending.
     */
    public final static int RESET_STATE = 0;
    public final static int ADMIN_DISABLE_ENFORCE_PIN_CODE = 1;
    public final static int SHOW_RESET_PIN_POPUP = 2;
    public final static int SHOW_WIPE_POPUP = 4;
    public final static int SHOW_TTL_DISABLE_POPUP = 8;
    public final static int SHOW_SUSPEND_USER = 16;
    public static final int ADMIN_ENABLE_ENFORCE_PIN_CODE = 64;
    public static final int SHOW_TOKEN_DISCLAIMER = 32;
    public static final int SHOW_XIAOMI_DISCLAIMER = 256;

    public static final int SHOW_ENSURE_FAILER_NET = 128;


    /**
     * Positions in isShown, which are separate from the flag bit values: the flag with value 128
     * uses position 6.
     */
    private final int STATES_NUM = 7;
    private final int ENFORCE_INDEX = 0;
    private final int RESET_PIN_INDEX = 1;
    private final int WIPE_INDEX = 2;
    private final int TTL_DISABLE_INDEX = 3;
    private final int SUSPEND_USER_INDEX = 4;
    private final int TOKEN_DISCLAIMER = 5;
    private final int ENSURE_FAILER_NET_index = 6;


    /**
     * A value of -1 is treated as empty by turnOn, and it also makes showDialog, cleanState and
     * isNeedDialogShow do nothing.
     */
    private int currentState = RESET_STATE;
    private Context _context = null;
    private ActivityHelperBase helper = null;
    /**
     * Guards against showing a popup twice for one instance; entries start false and are set back
     * only by creating a new DialogManager.
     */
    private ArrayList<Boolean> isShown = null;

    /**
     * Reads the stored mask once and fills isShown with STATES_NUM (7) false entries, so positions
     * 0 to 6 are valid.
     */
    public DialogManager(Context context, ActivityHelperBase input_helper) {
        _context = context;
        helper = input_helper;
        currentState = PrefManager.getIntPref(_context, R.string.dialog_show, RESET_STATE);
        isShown = new ArrayList<>();
        for (int i = 0; i < STATES_NUM; i++) {
            isShown.add(new Boolean(false));
        }
    }

    /**
     * Clears the given bits in currentState and saves the result, for example 6 & ~4 gives 2. If
     * the mask is 0 or negative, the method returns without changing or saving anything.
     */
    public void cleanState(int state) {
        if (currentState <= 0)
            return;
        currentState = currentState & ~state;
        PrefManager.setIntPref(_context, R.string.dialog_show, currentState);
    }

    /**
     * Works only on the stored preference, for example stored 2 with flag 16 gives 18. A live
     * instance's currentState does not see the change.
     */
    public static void turnOnFlag(Context _context, int flag) {
        PrefManager.setIntPref(_context, R.string.dialog_show, (PrefManager.getIntPref(_context, R.string.dialog_show, RESET_STATE)) | flag);
    }

    /**
     * Clears the bits in the stored preference only, for example 18 with flag 16 gives 2; a live
     * instance keeps its own currentState.
     */
    public static void turnOffFlag(Context _context, int flag) {
        PrefManager.setIntPref(_context, R.string.dialog_show, (PrefManager.getIntPref(_context, R.string.dialog_show, RESET_STATE)) & (~flag));
    }

    /**
     * A stored -1 is reset to 0 first, so ORing in the flag gives just that flag instead of
     * staying -1.
     */
    public void turnOn(int state) {
        if (currentState == -1)
            currentState = RESET_STATE;


        currentState = (currentState) | state;
        PrefManager.setIntPref(_context, R.string.dialog_show, currentState);
    }

    /**
     * Reads the stored mask rather than an instance, so it reflects the static helpers too; 0 and
     * negative values both count as nothing pending.
     */
    public static boolean isNeedDialogShow(Context mContext) {
        if (PrefManager.getIntPref(mContext, R.string.dialog_show, RESET_STATE) > 0)
            return true;
        else
            return false;
    }

    /**
     * A mask with several bits returns true if any one of them is set, for example currentState 2
     * with state 6 gives true.
     */
    public boolean isStateOn(int state) {
        int result = currentState & state;
        if (result > 0)
            return true;
        else
            return false;
    }

    /**
     * Each pending flag can open its own alert, so several dialogs may be opened in one call. Only
     * the enable-enforce popup has no isShown guard, so it opens again on every call while its bit
     * is set in currentState.
     */
    public void showDialog() {
        if (currentState > 0) {

            if (isStateOn(ADMIN_DISABLE_ENFORCE_PIN_CODE) && isShown.get(ENFORCE_INDEX) == false) {
                isShown.set(ENFORCE_INDEX, true);
                showNotifyDialog(_context.getString(R.string.admin_disable_enforce_pin_code), _context.getString(R.string.cancel_pin_code), new onDisablePinCodeListener(), _context.getString(R.string.use_pin_code), new onEnablemanuallyPinCode());
                BackgroundTimeManager.getInstance().stopOneTimeBackgroundTimer();

            }

            if (isStateOn(SHOW_RESET_PIN_POPUP) && isShown.get(RESET_PIN_INDEX) == false) {
                // The shown mark is set before the activity check, so on the pin, hint or
                // multi-popup screens this popup is skipped for this instance while its bit stays
                // on.
                isShown.set(RESET_PIN_INDEX, true);
                if (!(helper.getActivity() instanceof ChooseHintListActivity) && !(helper.getActivity() instanceof PinCodeActivity) && !(helper.getActivity() instanceof MultiPopUpActivity) && !(helper.getActivity() instanceof PinCodeTextFieldActivity)) {
                    showNotifyDialog(_context.getString(R.string.show_reset_pin_pop_up), null, new onResetPinClickListener(), null, null);
                }

            }

            if (isStateOn(SHOW_TTL_DISABLE_POPUP) && isShown.get(TTL_DISABLE_INDEX) == false) {

            }

            if (isStateOn(SHOW_WIPE_POPUP) && isShown.get(WIPE_INDEX) == false) {
                isShown.set(WIPE_INDEX, true);
                // The skip is the same as for reset pin, but here only PinCodeActivity and
                // MultiPopUpActivity suppress the popup.
                if (!(helper.getActivity() instanceof PinCodeActivity) && !(helper.getActivity() instanceof MultiPopUpActivity)) {
                    showNotifyDialog(_context.getString(R.string.wipe_messages_notify_text), null, new onWipeMessagesClickListener(), null, null);

                }


            }

            if (isStateOn(SHOW_SUSPEND_USER) && isShown.get(SUSPEND_USER_INDEX) == false) {
                isShown.set(SUSPEND_USER_INDEX, true);
                showNotifyDialog(_context.getString(R.string.user_disabled_notify_text), null, new onUserDisabledClickListener(), null, null);


            }

            if (isStateOn(ADMIN_ENABLE_ENFORCE_PIN_CODE)) {

                // The click clears the bit in the stored preference through the static helper,
                // while currentState here still has it set.
                showNotifyDialog(_context.getString(R.string.admin_enable_enforce_pin_code), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogManager.turnOffFlag(_context, ADMIN_ENABLE_ENFORCE_PIN_CODE);

                    }


                }, null, null);

            }

            if (isStateOn(SHOW_TOKEN_DISCLAIMER) && isShown.get(5) == false) {
                isShown.set(5, true);
                // On approval the disclaimer_flag preference is set to false, the stored bit is
                // cleared and a DisclaimerEvent is posted on the default EventBus for its
                // subscribers.
                showNotifyDialog(_context.getString(R.string.clalit_disclaimer)
                        , _context.getString(R.string.approve), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PrefManager.setBooleanPref(_context, R.string.disclaimer_flag, false);
                                DialogManager.turnOffFlag(_context, DialogManager.SHOW_TOKEN_DISCLAIMER);
                                EventBus.getDefault().post(new DisclaimerEvent());
                            }
                        }, null, null);

            }

            if (isStateOn(SHOW_ENSURE_FAILER_NET) && isShown.get(ENSURE_FAILER_NET_index) == false) {
                isShown.set(ENSURE_FAILER_NET_index, true);
                // The click clears SHOW_ENSURE_FAILER_NET, then reuses the suspend-user listener,
                // which also clears SHOW_SUSPEND_USER and restarts the app.
                showNotifyDialog(_context.getString(R.string.user_ensure_network_notify_text,_context.getString(R.string.app_label)), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cleanState(SHOW_ENSURE_FAILER_NET);
                        new onUserDisabledClickListener().onClick(dialog, which);
                    }
                }, null, null);


            }
        }
    }

    /**
     * Turns on and saves the flag, then shows every pending popup not yet shown, not only this
     * one.
     */
    public void showOnePopup(int flag) {
        turnOn(flag);
        showDialog();
    }

    /**
     * A null or empty button label falls back to the yes or no string. Without a negative listener
     * there is no second button and the alert cannot be cancelled, so the positive button is the
     * only way out.
     */
    public void showNotifyDialog(String msg, String yesButton, DialogInterface.OnClickListener listener, String noButton, DialogInterface.OnClickListener nolistener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setTitle("");
        alert.setMessage(msg);
        alert.setPositiveButton(TextUtils.isEmpty(yesButton) ? _context.getString(R.string.yes) : yesButton, listener);
        if (nolistener != null)
            alert.setNegativeButton(TextUtils.isEmpty(noButton) ? _context.getString(R.string.no) : noButton, nolistener);
        else
            alert.setCancelable(false);
        alert.show();

    }

    /**
     * Same button and cancel rules as showNotifyDialog, with a caller-supplied title in place of
     * the empty one.
     */
    public void showNotifyDialogWithTitle(String title, String msg, String yesButton, DialogInterface.OnClickListener listener, String noButton, DialogInterface.OnClickListener nolistener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setPositiveButton(TextUtils.isEmpty(yesButton) ? _context.getString(R.string.yes) : yesButton, listener);
        if (nolistener != null)
            alert.setNegativeButton(TextUtils.isEmpty(noButton) ? _context.getString(R.string.no) : noButton, nolistener);
        else
            alert.setCancelable(false);
        alert.show();

    }

    /**
     * Non-static inner class, so it uses the outer context, helper and cleanState; it clears the
     * wipe bit, finishes the current activity and starts MainActivity.
     */
    public class onWipeMessagesClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            cleanState(SHOW_WIPE_POPUP);
            helper.getActivity().finish();
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity instance and removes
            // the activities above it.
            Intent i = new Intent(_context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _context.startActivity(i);

        }
    }

    public class onResetPinClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            cleanState(SHOW_RESET_PIN_POPUP);
            helper.setPinLockFirstTime();
        }
    }

    /**
     * Turns pin locking off by clearing the admin_change_pin_code preference and setting the
     * stored PIN and hint to empty strings before the pin view is hidden.
     */
    public class onDisablePinCodeListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int arg1) {
            cleanState(ADMIN_DISABLE_ENFORCE_PIN_CODE);
            PrefManager.setBooleanPref(_context, R.string.admin_change_pin_code, false);

            ServerSettings.getInstance(_context).setPINCode(_context, "");
            ServerSettings.getInstance(_context).setHint(_context, "");
            helper.hidePinCodeView();
            dialog.dismiss();

        }
    }

    /**
     * Keeps the current PIN, marks it as chosen by the user and turns off server enforcement, then
     * hides the pin view.
     */
    public class onEnablemanuallyPinCode implements DialogInterface.OnClickListener {


        @Override
        public void onClick(DialogInterface dialog, int which) {
            cleanState(DialogManager.ADMIN_DISABLE_ENFORCE_PIN_CODE);
            PrefManager.setBooleanPref(_context, R.string.admin_change_pin_code, false);
            PrefManager.setBooleanPref(_context, R.string.pref_user_enable_pincode, true);
            ServerSettings.getInstance(_context).setEnforcePINCode(_context, false);
            helper.hidePinCodeView();
            dialog.dismiss();
        }
    }

    /**
     * Clears the suspend state, then restarts the app from its launch activity.
     */
    public class onUserDisabledClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            PrefManager.setBooleanPref(_context, R.string.show_user_disabled_pop_up, false);
            DialogManager.this.cleanState(SHOW_SUSPEND_USER);
            // The default SMS package can only be read on KitKat and above; when this app is the
            // default, two preferences are set for later handling.
            if (CommonUtils.IsKitKatAndAbove()) {
                String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(_context);
                if (defaultSmsPackage!=null && defaultSmsPackage.equals(_context.getPackageName())){
                    PrefManager.setBooleanPref(_context, R.string.change_default_ip_from_suspend_user, true);
                    PrefManager.setBooleanPref(_context, R.string.show_ip_only_dialog, true);
                }
            }
            dialog.dismiss();
            // Every tracked activity is finished before the relaunch, so the app starts fresh.
            ActivityHelper.finishAllActivities();
            Intent LaunchIntent = _context.getPackageManager()
                    .getLaunchIntentForPackage(_context.getPackageName());
            // NEW_TASK lets the launch work when _context is not an activity, and CLEAR_TOP clears
            // any activities above the target.
            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(LaunchIntent);

        }
    }


}
