/*
 * Holds the common state of a slide's media part and fills it from one of three sources. A uri has
 * its size measured by reading the stream; raw bytes take their length as size; a DrmWrapper
 * supplies the uri of its playable copy. Subclasses call initSrcAndTypeFromUri and
 * initMediaDuration as they need. They turn SMIL events from handleEvent into MediaAction entries,
 * which the presenter takes in order from getCurrentAction.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.drm.DrmWrapper;
import com.tm.mms.TeleMessageClientApp.multimedia.TmAudioMediaPlayer;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom_backup.events.Event;

/**
 * One media item of a slide (text, image, video, audio or vCard): where its data is, its type,
 * size and duration, and the playback actions queued by SMIL events.
 */
public abstract class MediaModel extends Model {
	protected static final String TAG = "Mms/media";

	protected Context mContext;
	protected String mTag;
	protected String mSrc;
	protected String mContentType;
	protected Uri mUri;
	/**
	 * Set only by the byte-array constructor; the uri constructors leave it null.
	 */
	protected byte[] mData;
	/**
	 * Size in bytes; stays 0 when there is no uri or the stream cannot be read.
	 */
	protected int mSize;
	/**
	 * Milliseconds, 0 until initMediaDuration finds a value.
	 */
	protected int mDuration;
	protected int mSeekTo;
	/**
	 * First in, first out: appendAction adds at the end and getCurrentAction removes from the
	 * front.
	 */
	private final ArrayList<MediaAction> mMediaActions = new ArrayList<MediaAction>();

	public MediaModel(Context context, String tag, String contentType, Uri uri) throws MmsException {
		this(context, tag, contentType, null, uri);
	}

	public MediaModel(Context context, String tag, String contentType, String src, Uri uri)
			throws MmsException {
		mContext = context;
		mTag = tag;
		mContentType = contentType;
		mSrc = src;
		mUri = uri;
		// Reads the whole stream to count bytes; a uri that cannot be opened throws MmsException
		// from here.
		initMediaSize();
	}

	public MediaModel(Context context, String tag, String contentType, String src, byte[] data) {
		mContext = context;
		mTag = tag;
		mContentType = contentType;
		mSrc = src;
		mData = data;
		mSize = data == null ? 0 : data.length;
	}

	public MediaModel(Context context, String tag, String contentType, String src, DrmWrapper wrapper)
			throws IOException {
		mContext = context;
		mTag = tag;
		mContentType = contentType;
		mSrc = src;
		byte[] data = wrapper.getDecryptedData();
		mSize = data == null ? 0 : data.length;
		// Writes the playable bytes to a file on first use, so this can throw IOException.
		mUri = wrapper.getDecryptedUri(context);
	}

	/**
	 * True for message store uris ("content://mms/...", or the same path in the app's own store),
	 * false for files and other providers.
	 */
	public static boolean isMmsUri(Uri uri) {
		// A null uri, or one without an authority, is never a store uri.
		String authority = uri == null ? null : uri.getAuthority();
		return authority != null
				&& (authority.startsWith("mms") || authority.equals(Telephony.Mms.CONTENT_URI.getAuthority()));
	}

	public String getTag() {
		return mTag;
	}

	public String getSrc() {
		return mSrc;
	}

	public String getContentType() {
		return mContentType;
	}

	public Uri getUri() {
		return mUri;
	}

	/**
	 * Stored parts get their store uri here once the message has been persisted.
	 */
	void setUri(Uri uri) {
		mUri = uri;
	}

	public byte[] getData() {
		return mData;
	}

	public int getMediaSize() {
		return mSize;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getSeekTo() {
		return mSeekTo;
	}

	public boolean isText() {
		return "text".equals(mTag);
	}

	public boolean isImage() {
		return "img".equals(mTag);
	}

	public boolean isVideo() {
		return "video".equals(mTag);
	}

	public boolean isAudio() {
		return "audio".equals(mTag);
	}

	public boolean isVcard() {
		return "vcard".equals(mTag);
	}

	public void appendAction(MediaAction action) {
		mMediaActions.add(action);
	}

	/**
	 * Takes the oldest queued action, or NO_ACTIVE_ACTION when none is queued.
	 */
	public MediaAction getCurrentAction() {
		if (mMediaActions.isEmpty()) {
			return MediaAction.NO_ACTIVE_ACTION;
		}
		// Each call consumes the action, so successive calls return successive queued entries.
		return mMediaActions.remove(0);
	}

	/**
	 * Media that plays by itself (audio, video) reports true, so the slide waits for it.
	 */
	protected boolean isPlayable() {
		return false;
	}

	/**
	 * Frees what the model holds, such as cached bitmaps. The base model holds nothing.
	 */
	public void close() {
	}

	public abstract void handleEvent(Event evt);

	/**
	 * Pauses the app's own audio player, so a starting video or audio is not mixed with it.
	 */
	protected void pauseMusicPlayer() {
		// isHoldMediaPlayer is checked first, so getInstance is reached only when it returns true.
		if (TmAudioMediaPlayer.isHoldMediaPlayer() && TmAudioMediaPlayer.getInstance().isPlaying()) {
			TmAudioMediaPlayer.getInstance().pause();
		}
	}

	/**
	 * Reads the play time of the media at mUri, in milliseconds.
	 */
	protected void initMediaDuration() throws MmsException {
		if (mUri == null) {
			// A null uri raises IllegalArgumentException, not MmsException, so callers catching
			// MmsException do not see it.
			throw new IllegalArgumentException("Uri may not be null.");
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mContext, UriChooser.getUri(mUri));
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Missing metadata leaves mDuration unchanged; a non-numeric value throws inside the
			// try and becomes MmsException.
			if (!TextUtils.isEmpty(duration)) {
				mDuration = Integer.parseInt(duration);
			}
		} catch (Exception e) {
			Log.e(TAG, "MediaMetadataRetriever failed to get duration for " + mUri, e);
			throw new MmsException(e);
		} finally {
			try {
				// Released in finally on both paths; a failed release is only logged, so it cannot
				// hide the result.
				retriever.release();
			} catch (Exception e) {
				Log.w(TAG, "release failed: " + e);
			}
		}
	}

	private void initMediaSize() throws MmsException {
		if (mUri == null) {
			return;
		}
		ContentResolver cr = mContext.getContentResolver();
		InputStream input = null;
		try {
			input = cr.openInputStream(UriChooser.getUri(mUri));
			// Counts bytes in 8 KB chunks without keeping them.
			byte[] buffer = new byte[8192];
			int read;
			int size = 0;
			while ((read = input.read(buffer)) != -1) {
				size += read;
			}
			mSize = size;
		} catch (FileNotFoundException e) {
			throw new MmsException(e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException caught while opening or reading stream", e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException caught while closing stream", e);
				}
			}
		}
	}

	/**
	 * Fills mSrc and mContentType from uri: store parts from their "_data"/"ct" columns, files from
	 * their name and extension, other providers from their display name and type.
	 */
	protected void initSrcAndTypeFromUri(Uri uri) throws MmsException {
		if (uri == null) {
			throw new MmsException("Bad URI: null");
		}
		if ("file".equals(uri.getScheme())) {
			String path = uri.getPath();
			// Takes the text after the last '/'; with no '/' the whole string is kept, since
			// lastIndexOf gives -1. For /sdcard/Music/Song.MP3 this yields Song.MP3 and a type
			// looked up from mp3.
			mSrc = path.substring(path.lastIndexOf('/') + 1);
			mContentType = typeFromName(mSrc);
		} else if (isMmsUri(uri)) {
			Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(),
					CommonUtils.appendIPParameter(uri), null, null, null, null);
			if (c == null) {
				throw new MmsException("Bad URI: " + uri);
			}
			try {
				// An empty result means the part does not exist, which is an error here rather
				// than a missing type.
				if (!c.moveToFirst()) {
					throw new MmsException("Nothing found: " + uri);
				}
				String path = columnOrNull(c, "_data");
				if (TextUtils.isEmpty(path)) {
					// When _data is empty, the cl column gives the name.
					path = columnOrNull(c, "cl");
				}
				if (!TextUtils.isEmpty(path)) {
					mSrc = path.substring(path.lastIndexOf('/') + 1);
				}
				mContentType = columnOrNull(c, "ct");
			} finally {
				c.close();
			}
		} else {
			ContentResolver cr = mContext.getContentResolver();
			// The provider's own type wins; the name's extension is used only when it has none.
			mContentType = cr.getType(uri);
			Cursor c = SqliteWrapper.query(mContext, cr, uri, null, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						mSrc = columnOrNull(c, OpenableColumns.DISPLAY_NAME);
					}
				} finally {
					c.close();
				}
			}
			if (TextUtils.isEmpty(mSrc)) {
				// Falls back to the last path segment when the provider gives no display name.
				mSrc = uri.getLastPathSegment();
			}
			if (TextUtils.isEmpty(mContentType) && mSrc != null) {
				mContentType = typeFromName(mSrc);
			}
		}
		// Every branch ends here, so a uri whose type cannot be found is always rejected.
		if (TextUtils.isEmpty(mContentType)) {
			throw new MmsException("Type of media is unknown.");
		}
	}

	private static String columnOrNull(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		// Returns null for an absent column instead of calling getString with -1.
		return index == -1 ? null : c.getString(index);
	}

	private static String typeFromName(String name) {
		int dot = name.lastIndexOf('.');
		// A name without a dot has no extension and gives null, so initSrcAndTypeFromUri ends with
		// no type and throws unless the provider gave one.
		if (dot == -1) {
			return null;
		}
		// The extension is lower-cased so that Song.MP3 and song.mp3 look up the same entry.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
	}
}
