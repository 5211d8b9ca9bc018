/*
 * Static helper that pulls a thumbnail frame from a video uri with MediaMetadataRetriever. It
 * returns null for a null uri or any runtime failure, and releases the retriever on every path.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.tm.logger.Log;

/**
 * Video attachment helpers.
 */
public class VideoAttachmentView {

    private static final String TAG = "VideoAttachmentView";

    /**
     * A representative frame of the video, or null when the uri cannot be read as a video.
     */
    public static Bitmap createVideoThumbnail(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // A negative time tells the retriever to ignore position and return any frame it
            // considers representative.
            return retriever.getFrameAtTime(-1);
        } catch (RuntimeException e) {
            Log.e(TAG, "createVideoThumbnail failed for " + uri, e);
            return null;
        } finally {
            // release() can throw too; catching it keeps that from replacing the returned frame or
            // null.
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, "release failed", e);
            }
        }
    }
}
