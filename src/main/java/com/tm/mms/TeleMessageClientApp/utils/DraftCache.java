/*
 * Keeps the set of thread ids that hold a draft. rebuildCache replaces the whole set from the
 * message store on a background thread, and setDraftState changes one id at a time. Both paths
 * work out which ids changed and notify the listeners outside the lock. The draft set and the
 * listener set are both guarded by the instance monitor. The constructor starts a refresh, so
 * hasDraft can answer false for drafted threads until that first rebuild completes. Listeners run
 * on whichever thread made the change, including the rebuild thread.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.providers.Telephony;
import com.tm.logger.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the threads that hold a draft (SMS rows of type 3, MMS in the draft box), read from
 * the message store UriChooser picks, on refresh() in the background. Listeners hear of every thread
 * whose draft state changed. Threads of the app's own store are kept under their offset ids.
 */
public class DraftCache {
    private static final String TAG = "DraftCache";
    /**
     * Projection shared by both draft queries; column 0 is read as the thread id.
     */
    private static final String[] THREAD_ID = {"thread_id"};

    public interface OnDraftChangedListener {
        void onDraftChanged(long threadId, boolean hasDraft);
    }

    private static DraftCache sInstance;

    private final Context mContext;
    private final Set<Long> mDraftSet = new HashSet<>();
    private final Set<OnDraftChangedListener> mListeners = new HashSet<>();

    private DraftCache(Context context) {
        mContext = context;
        refresh();
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new DraftCache(context.getApplicationContext());
        }
    }

    public static DraftCache getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("DraftCache.init not called");
        }
        return sInstance;
    }

    /** Re-reads the drafts in the background and notifies the threads that changed. */
    public void refresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                rebuildCache();
            }
        }, TAG).start();
    }

    public synchronized boolean hasDraft(long threadId) {
        return mDraftSet.contains(threadId);
    }

    public void setDraftState(long threadId, boolean hasDraft) {
        // Zero and negative ids are ignored, as the rebuild also skips ids that are not positive.
        if (threadId <= 0) {
            return;
        }
        boolean changed;
        synchronized (this) {
            // Set.add and Set.remove report whether the set changed, so setting a state the cache
            // already holds notifies no one.
            changed = hasDraft ? mDraftSet.add(threadId) : mDraftSet.remove(threadId);
        }
        if (changed) {
            // Called after leaving the synchronized block, so listener code never runs while the
            // cache lock is held.
            notifyListeners(threadId, hasDraft);
        }
    }

    public synchronized void addOnDraftChangedListener(OnDraftChangedListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeOnDraftChangedListener(OnDraftChangedListener listener) {
        mListeners.remove(listener);
    }

    private void rebuildCache() {
        // Built in a local set without the lock, so the store queries never block hasDraft; only
        // the swap below is locked.
        Set<Long> drafts = new HashSet<>();
        readThreadIds(Telephony.Sms.CONTENT_URI, "type=?", new String[]{"3"}, drafts);
        readThreadIds(Telephony.Mms.Draft.CONTENT_URI, null, null, drafts);

        // Collects the symmetric difference of the old and new sets. Example: old {5,7} and new
        // {7,9} give changed {5,9}, reported as 5 false and 9 true.
        Set<Long> changed = new HashSet<>();
        synchronized (this) {
            for (Long id : drafts) {
                if (!mDraftSet.contains(id)) {
                    changed.add(id);
                }
            }
            for (Long id : mDraftSet) {
                if (!drafts.contains(id)) {
                    changed.add(id);
                }
            }
            mDraftSet.clear();
            mDraftSet.addAll(drafts);
        }
        for (Long id : changed) {
            // Reads from the local drafts set instead of mDraftSet, so a setDraftState that runs
            // after the swap does not change what this rebuild reports.
            notifyListeners(id, drafts.contains(id));
        }
    }

    private void readThreadIds(Uri uri, String selection, String[] args, Set<Long> out) {
        // When UriChooser.getUri maps the uri to a different one, the rows come from the app's own
        // store, and their ids are recorded through changeToOffsetID.
        boolean appStore = !uri.equals(UriChooser.getUri(uri));
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), UriChooser.getUri(uri), THREAD_ID, selection, args, null);
            while (cursor != null && cursor.moveToNext()) {
                long threadId = cursor.getLong(0);
                if (threadId > 0) {
                    out.add(appStore ? CommonUtils.changeToOffsetID(threadId) : threadId);
                }
            }
        } catch (Exception e) {
            // A failed query is only logged, and the rebuild goes on with whatever the other query
            // returned.
            Log.w(TAG, "cannot read drafts from " + uri + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void notifyListeners(long threadId, boolean hasDraft) {
        OnDraftChangedListener[] listeners;
        synchronized (this) {
            // Copies the listeners under the lock so that a callback can add or remove listeners
            // without a ConcurrentModificationException.
            listeners = mListeners.toArray(new OnDraftChangedListener[0]);
        }
        for (OnDraftChangedListener listener : listeners) {
            listener.onDraftChanged(threadId, hasDraft);
        }
    }
}
