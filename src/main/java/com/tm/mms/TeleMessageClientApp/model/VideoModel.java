/*
 * Models a video attachment that can be created from a content URI, from a source name and URI, or
 * from DRM-wrapped data. The URI constructor reads the file name, duration and MIME type from a
 * media cursor, remembers the URI as the original, and then applies the video content restriction.
 * getBitmap builds a thumbnail from the original URI when one is known, caching it behind a soft
 * reference that close recycles. handleEvent turns SMIL playback events into queued media actions
 * and visibility changes, then notifies listeners.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ContentRestrictionException;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.drm.DrmWrapper;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.ui.VideoAttachmentView;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.IOException;
import java.lang.ref.SoftReference;

import org.w3c.dom_backup.events.Event;

public class VideoModel extends RegionMediaModel {
	private static final String TAG = "Mms/media";
	private static final boolean DEBUG = true;
	private static final boolean LOCAL_LOGV = true;
	private static final int THUMBNAIL_BOUNDS_LIMIT = 480;

	/**
	 * The soft reference lets the thumbnail be dropped under memory pressure; getBitmap then
	 * rebuilds it.
	 */
	private SoftReference<Bitmap> mBitmapCache = new SoftReference<Bitmap>(null);
	/**
	 * URI used for thumbnails in preference to getUri(); set from the source URI or from DRM
	 * original data.
	 */
	private Uri _originalUri;

	public VideoModel(Context context, String contentId, String src, Uri uri, RegionModel region)
			throws MmsException {
		super(context, "video", contentId, src, uri, region);
	}

	public VideoModel(Context context, String contentId, String src, Uri uri, RegionModel region, byte[] data)
			throws MmsException {
		super(context, "video", contentId, src, uri, region);
	}

	public VideoModel(Context context, String contentId, String src, DrmWrapper drm, RegionModel region)
			throws IOException {
		super(context, "video", contentId, src, drm, region);
		if (drm != null) {
			byte[] original = drm.getOriginalData();
			if (original != null) {
				// The DRM original data is read as the text of a URI, decoded with the platform
				// default charset.
				_originalUri = Uri.parse(new String(original));
			}
		}
	}

	public VideoModel(Context context, Uri uri, RegionModel region) throws MmsException {
		// Delegates to the six-argument constructor, then fills src, duration and type from the
		// URI.
		this(context, null, null, uri, region, null);

		initModelFromUri(uri);
		_originalUri = uri;
		// Check if this content is restricted.
		checkContentRestriction();
	}

	@Override
	public void close() {
		try {
			if (mBitmapCache != null) {
				// Recycles the cached thumbnail and drops the reference; any exception here, such
				// as an empty cache, is printed and ignored.
				mBitmapCache.get().recycle();
				mBitmapCache = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public Uri getOriginalUri() {
		return _originalUri;
	}
	
	@Override
	public Uri getUri()
	{
		return super.getUri(); 
	}

	/**
	 * Reads the source name, duration and content type of the video at {@code uri}.
	 *
	 * @param uri
	 * @throws MmsException
	 */
	private void initModelFromUri(Uri uri) throws MmsException {
		ContentResolver cr = mContext.getContentResolver();

		String url;

		Cursor c = SqliteWrapper.query(mContext, cr, uri, null, null, null, null);
		if (c == null) {
			throw new MmsException("Bad URI: " + uri);
		}
		// The messaging state may replace the cursor, with the external video URI passed along;
		// the returned cursor is the one closed below.
		c = DefaultMessagingManager.getInstance(mContext).getMessagingState()
				.processCursor(c, uri, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mContext);

		try {
			if (!c.moveToFirst()) {
				throw new MmsException("Nothing found: " + uri);
			}

			url = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

			// Keeps the text after the last slash, so /storage/clip.mp4 becomes clip.mp4; a path
			// without a slash is kept whole, since lastIndexOf returns -1.
			mSrc = url.substring(url.lastIndexOf('/') + 1);

			// Duration is optional; without the column, mDuration keeps its previous value.
			int durationColumnIndex = c.getColumnIndex(MediaStore.Video.Media.DURATION);
			if (durationColumnIndex != -1) {
				mDuration = c.getInt(durationColumnIndex);
			}

			try {
				mContentType = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A missing or failing MIME lookup ends up here, so a video without a type is
			// rejected.
			if (TextUtils.isEmpty(mContentType)) {
				throw new MmsException("Type of media is unknown.");
			}

			if (Log.isLoggable("Mms:app", 2)) {
				Log.v(TAG, "New VideoModel created: mSrc=" + mSrc + " mContentType=" + mContentType + " mUri=" + uri);
			}

		} finally {
			c.close();
		}
		// Runs after the cursor is closed, and only when every check above passed.
		initMediaDuration();
	}

	public Bitmap getBitmap() {
		Uri contentUri = _originalUri != null ? _originalUri : getUri();
		return internalGetBitmap(contentUri);
	}

	private Bitmap internalGetBitmap(Uri contentUri) {
		Bitmap bitmap = mBitmapCache.get();
		// Builds a thumbnail only when none is cached or the soft reference was cleared; an
		// out-of-memory failure returns null and is not cached, so the next call retries.
		if (bitmap == null) {
			try {
				bitmap = VideoAttachmentView.createVideoThumbnail(mContext, contentUri);
				if (bitmap != null)
					mBitmapCache = new SoftReference<Bitmap>(bitmap);
			} catch (OutOfMemoryError e) {
			}
		}
		return bitmap;
	}

	// EventHandler
	@Override
	public void handleEvent(Event evt) {
		String type = evt.getType();
		Log.v(TAG, "[VideoModel] handleEvent " + evt.getType() + " on " + this);
		MediaAction action = MediaAction.NO_ACTIVE_ACTION;
		if (type.equals("SmilMediaStart")) {
			action = MediaAction.START;
			pauseMusicPlayer();
			mVisible = true;
		} else if (type.equals("SmilMediaEnd")) {
			action = MediaAction.STOP;
			// With mFill equal to 1, the video stays visible after the end event.
			if (mFill != 1) {
				mVisible = false;
			}
		} else if (type.equals("SmilMediaPause")) {
			action = MediaAction.PAUSE;
			mVisible = true;
		} else if (type.equals("SmilMediaSeek")) {
			action = MediaAction.SEEK;
			mSeekTo = evt.getSeekTo();
			mVisible = true;
		}
		// Unrecognised event types still append NO_ACTIVE_ACTION and notify listeners.
		appendAction(action);
		notifyModelChanged(false);
	}

	protected void checkContentRestriction() throws ContentRestrictionException {
		ContentRestrictionFactory.getContentRestriction().checkVideoContentType(mContentType);
	}

	@Override
	protected boolean isPlayable() {
		return true;
	}
}
