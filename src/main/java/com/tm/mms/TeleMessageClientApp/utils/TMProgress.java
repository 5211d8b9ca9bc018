/*
 * Holds the last maximum and position of one transfer and forwards every change to a single
 * observer. Registration replays both values, so a view that attaches mid-transfer shows the
 * current state at once. Setters and registration share the object's lock, so an observer cannot
 * miss an update between the replay and the next change.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/**
 * Progress of one attachment transfer (upload or download) and the request doing it. The view
 * showing the message registers as observer and is told the maximum and current position, at
 * once on registration and then on every change.
 */
public class TMProgress {
    private final TMRequest mRequest;
    private ITMProgress mObserver;
    private int mMaximum;
    private int mCurrent;

    public TMProgress(TMRequest request) {
        mRequest = request;
    }

    /** null detaches the current observer. */
    public synchronized void registerObserver(ITMProgress observer) {
        mObserver = observer;
        if (observer != null) {
            observer.setMax(mMaximum);
            observer.setProgress(mCurrent);
        }
    }

    public synchronized void setMaximum(int maximum) {
        mMaximum = maximum;
        if (mObserver != null) {
            mObserver.setMax(maximum);
        }
    }

    public synchronized void setCurrent(int current) {
        mCurrent = current;
        if (mObserver != null) {
            mObserver.setProgress(current);
        }
    }

    /** Stops the transfer (the request cleans up its progress entry itself). */
    public void cancelRequest() {
        // Not synchronized, so cancelling does not wait for an observer update in progress.
        mRequest.cancelRequest();
    }
}
