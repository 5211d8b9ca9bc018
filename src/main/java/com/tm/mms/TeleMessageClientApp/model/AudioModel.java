/*
 * Builds an audio media model either from a uri the user attached, checking its content type, or
 * from a stored part. It turns SMIL events into queued playback actions.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.net.Uri;

import com.ContentRestrictionException;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;

import org.w3c.dom_backup.events.Event;

/**
 * An audio clip of a slide, with its play time read from the media itself.
 */
public class AudioModel extends MediaModel {

	public AudioModel(Context context, Uri uri) throws MmsException {
		super(context, "audio", null, null, uri);
		// Src and type must be set before the type check; a missing type throws MmsException and
		// an unsupported one ContentRestrictionException.
		initSrcAndTypeFromUri(uri);
		checkContentRestriction();
		initMediaDuration();
	}

	/**
	 * For a stored part: a clip whose play time cannot be read still loads, with duration 0.
	 */
	public AudioModel(Context context, String contentType, String src, Uri uri) throws MmsException {
		super(context, "audio", contentType, src, uri);
		// The failure is only logged, so mDuration keeps its default of 0.
		try {
			initMediaDuration();
		} catch (MmsException e) {
			Log.w(TAG, "no duration for " + uri + ": " + e.getMessage());
		}
	}

	@Override
	public void handleEvent(Event evt) {
		String type = evt.getType();
		Log.v(TAG, "[AudioModel] handleEvent " + type + " on " + this);
		MediaAction action = MediaAction.NO_ACTIVE_ACTION;
		// Any other event type queues NO_ACTIVE_ACTION but still notifies listeners.
		if (type.equals("SmilMediaStart")) {
			action = MediaAction.START;
			// Starting audio pauses the app's own player first.
			pauseMusicPlayer();
		} else if (type.equals("SmilMediaEnd")) {
			action = MediaAction.STOP;
		} else if (type.equals("SmilMediaPause")) {
			action = MediaAction.PAUSE;
		} else if (type.equals("SmilMediaSeek")) {
			action = MediaAction.SEEK;
			// The seek position is stored before the action is queued, so the presenter reads it
			// with getSeekTo when it takes SEEK.
			mSeekTo = evt.getSeekTo();
		}
		appendAction(action);
		notifyModelChanged(false);
	}

	protected void checkContentRestriction() throws ContentRestrictionException {
		ContentRestrictionFactory.getContentRestriction().checkAudioContentType(mContentType);
	}

	@Override
	protected boolean isPlayable() {
		return true;
	}
}
