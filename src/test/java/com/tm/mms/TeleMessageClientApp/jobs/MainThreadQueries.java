/*
 * Makes a query started off the handler's looper thread complete on that thread by posting the
 * start there.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import android.content.AsyncQueryHandler;
import android.net.Uri;
import android.os.Looper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAsyncQueryHandler;

/**
 * AsyncQueryHandler as on Android: a query started from another thread completes on the
 * handler's own (main) thread. Robolectric's shadow completes it on the calling thread, where the
 * app's onQueryComplete may not touch its views.
 */
@Implements(AsyncQueryHandler.class)
public class MainThreadQueries extends ShadowAsyncQueryHandler {
    @RealObject private AsyncQueryHandler real;

    @Implementation
    @Override
    protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String orderBy) {
        // On the handler's own looper the shadow's query runs directly and completes
        // synchronously, as before.
        if (Looper.myLooper() == real.getLooper()) {
            super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
        } else {
            // From any other thread, the caller returns at once. The query and its onQueryComplete
            // run on the handler's thread only when that looper is idled.
            real.post(() -> super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy));
        }
    }
}
