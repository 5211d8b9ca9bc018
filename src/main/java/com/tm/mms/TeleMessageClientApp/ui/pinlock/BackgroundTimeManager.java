package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.content.Context;
import android.os.SystemClock;

import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * Measures how long the app stays away from the user. ActivityHelperBase starts the one-time timer
 * when a PIN-handling screen pauses and stops it when the next one resumes; if the timer ran out in
 * between, didPinlockTimePass() asks for the lock screen. A fresh process also asks once
 * (didPinlockForOneTime), so a restarted app is locked too. Time is measured with elapsedRealtime,
 * so it counts while the device sleeps.
 */
public class BackgroundTimeManager {

    private static BackgroundTimeManager sInstance;

    /** elapsedRealtime at which the timer started, or -1 while it is stopped. */
    private long mStartedAt = -1;
    private long mTimeout = -1;
    private boolean mPinlockForOneTime = true;

    private BackgroundTimeManager() {
    }

    public static synchronized BackgroundTimeManager getInstance() {
        if (sInstance == null) {
            sInstance = new BackgroundTimeManager();
        }
        return sInstance;
    }

    /**
     * Starts the timer with the given timeout in milliseconds. A timer that is already running keeps
     * its start, so consecutive pauses without a resume do not extend the time away.
     */
    public synchronized void startOneTimeBackgroundTimer(Context context, int timeout) {
        mTimeout = timeout;
        if (mStartedAt < 0) {
            mStartedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void stopOneTimeBackgroundTimer() {
        mStartedAt = -1;
    }

    /** True while a started timer has run for at least its timeout. */
    public synchronized boolean didPinlockTimePass() {
        return mStartedAt >= 0 && SystemClock.elapsedRealtime() - mStartedAt >= mTimeout;
    }

    public synchronized boolean didPinlockForOneTime() {
        return mPinlockForOneTime;
    }

    public synchronized void resetPinlockForOneTime() {
        mPinlockForOneTime = false;
    }

    /** The user just proved who they are (unlock or new PIN): nothing is pending any more. */
    public synchronized void validateVisible() {
        mStartedAt = -1;
        mPinlockForOneTime = false;
    }

    /**
     * A lock screen is up but not passed yet: until validateVisible, the next resume locks again
     * (the lock screen was left with back, replaced, or the process died).
     */
    synchronized void requireLock() {
        mPinlockForOneTime = true;
    }

    /** Timeout of the last start, or the flavor's PIN timer before any start. */
    synchronized int getTimeout() {
        return mTimeout >= 0 ? (int) mTimeout : FlavorConfig.instance().getPinCodeTimer();
    }
}
