package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Tracks user interaction while a PIN-handling screen is in front. After the in-activity time
 * (ActivityHelperBase.INACTIVITY_TIME) without a touch the user counts as away: the background
 * timer starts as if the app had gone to the background. When the user touches the screen again
 * after that timer ran out, the lock screen is shown. Dialogs pass their touches here through
 * setDialogCallback, since Activity.onUserInteraction does not see them.
 */
public class IdleTimeManager {

    private static final String TAG = "IdleTimeManager";
    private static IdleTimeManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mIdleRunnable = new Runnable() {
        @Override
        public void run() {
            onIdle();
        }
    };

    private long mLastInteraction = System.currentTimeMillis();
    private int mInActivityTime = ActivityHelperBase.INACTIVITY_TIME;
    private boolean mRunning;
    private boolean mIdle;

    private IdleTimeManager() {
    }

    public static synchronized IdleTimeManager getInstance() {
        if (sInstance == null) {
            sInstance = new IdleTimeManager();
        }
        return sInstance;
    }

    /** Wall-clock time of the last user interaction. */
    public long getTime() {
        return mLastInteraction;
    }

    public void resetIdleTime() {
        mLastInteraction = System.currentTimeMillis();
        if (mIdle) {
            mIdle = false;
            Context context = TeleMessageAppBase.getTeleMessageAppContext();
            if (context != null && BackgroundTimeManager.getInstance().didPinlockTimePass() && isLockNeeded(context)) {
                showLock(context);
            } else {
                BackgroundTimeManager.getInstance().stopOneTimeBackgroundTimer();
            }
        }
        schedule();
    }

    /** The screen went to the background; a background timer already running keeps running. */
    public void stopIdleTimer() {
        mHandler.removeCallbacks(mIdleRunnable);
        mRunning = false;
        mIdle = false;
    }

    public void setInActivityTime(int inActivityTime) {
        mInActivityTime = inActivityTime;
        if (mRunning) {
            schedule();
        }
    }

    /** Makes touches and keys in the dialog count as interaction. Null dialogs are ignored. */
    public void setDialogCallback(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        Window.Callback callback = window.getCallback();
        if (callback == null || callback instanceof IdleWindowCallback) {
            return;
        }
        window.setCallback(new IdleWindowCallback(callback));
    }

    private void schedule() {
        mHandler.removeCallbacks(mIdleRunnable);
        mHandler.postDelayed(mIdleRunnable, mInActivityTime);
        mRunning = true;
    }

    private void onIdle() {
        mRunning = false;
        Context context = TeleMessageAppBase.getTeleMessageAppContext();
        if (context == null || !ActivityHelperBase.isAppOnForeground || !isLockNeeded(context)) {
            return;
        }
        mIdle = true;
        BackgroundTimeManager manager = BackgroundTimeManager.getInstance();
        manager.startOneTimeBackgroundTimer(context, manager.getTimeout());
    }

    /** Same condition ActivityHelperBase uses for the background timer, plus a stored PIN. */
    private static boolean isLockNeeded(Context context) {
        ServerSettings settings = ServerSettings.getInstance(context);
        if (settings == null || ActivityHelperBase.isPinLockShown) {
            return false;
        }
        return (settings.isEnforcePINCode() || CommonUtils.isPincodeEnabled(context))
                && CommonUtils.getInstance(context).getSupportIpMessaging()
                && settings.getPINCode() != null && settings.getPINCode().length() > 0;
    }

    private static void showLock(Context context) {
        Log.d(TAG, "idle time passed, showing the lock screen");
        ActivityHelperBase.isPinLockShown = true;
        ActivityHelperBase._savedTime = false;
        Intent intent = new Intent(context, PinCodeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private class IdleWindowCallback extends WindowCallbackWrapper {
        IdleWindowCallback(Window.Callback wrapped) {
            super(wrapped);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            resetIdleTime();
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            resetIdleTime();
            return super.dispatchKeyEvent(event);
        }
    }
}
