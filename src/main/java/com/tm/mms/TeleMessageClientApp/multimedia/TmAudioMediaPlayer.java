package com.tm.mms.TeleMessageClientApp.multimedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The one audio player of the app. It plays one clip at a time, identified by message id (or by
 * uri for the compose screen's recording, id -1), and reports state and progress to the bound
 * view, which list rows re-bind when they are recycled.
 */
public class TmAudioMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "TmAudioMediaPlayer";
	private static final int PROGRESS_INTERVAL_MS = 200;
	private static final String PLAY_COPY = "tm_audio_play.tmp";

	public enum MP_STATE {
		PLAYING, PAUSED, STOPPED
	}

	private static TmAudioMediaPlayer sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mPlayer;
	private IMediaPlayer mView;
	private Uri mUri;
	private long mMsgId = -1;
	private MP_STATE mState = MP_STATE.STOPPED;
	private int mSavedSec;

	private final Runnable mProgress = new Runnable() {
		@Override
		public void run() {
			if (mPlayer != null && mState == MP_STATE.PLAYING) {
				int position = mPlayer.getCurrentPosition();
				if (mView != null) {
					mView.updateSeekBar(position);
					mView.updateView(mPlayer.getDuration() - position);
				}
				mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	private TmAudioMediaPlayer() {
	}

	public static synchronized TmAudioMediaPlayer getInstance() {
		if (sInstance == null) {
			sInstance = new TmAudioMediaPlayer();
		}
		return sInstance;
	}

	/**
	 * True while a clip is loaded, playing or paused.
	 */
	public static boolean isHoldMediaPlayer() {
		return sInstance != null && sInstance.mPlayer != null;
	}

	/**
	 * True when the loaded clip is the one of this message (msgId other than -1) or of this uri.
	 */
	public static boolean isThisViewNeedRegister(Uri uri, long msgId) {
		if (!isHoldMediaPlayer()) {
			return false;
		}
		if (msgId != -1) {
			return msgId == sInstance.mMsgId;
		}
		return uri != null && uri.equals(sInstance.mUri);
	}

	/**
	 * Pauses or resumes the loaded clip when it is this one; otherwise stops the loaded clip and
	 * starts this one, from the saved position if one was set. IP attachments are played from a
	 * deciphered copy.
	 */
	public void PlayOrPause(Uri uri, IMediaPlayer view, long msgId, boolean isIP) {
		if (isThisViewNeedRegister(uri, msgId)) {
			mView = view;
			if (mState == MP_STATE.PLAYING) {
				pause();
			} else {
				mPlayer.start();
				setState(MP_STATE.PLAYING);
				mHandler.post(mProgress);
			}
			return;
		}
		int startAt = mSavedSec;
		stopPlay();
		mView = view;
		mUri = uri;
		mMsgId = msgId;
		Context context = TeleMessageAppBase.getTeleMessageAppContext();
		MediaPlayer player = new MediaPlayer();
		try {
			if (isIP) {
				player.setDataSource(decipheredCopy(context, uri).getAbsolutePath());
			} else {
				player.setDataSource(context, UriChooser.getUri(uri));
			}
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.prepare();
			if (startAt > 0 && startAt < player.getDuration()) {
				player.seekTo(startAt);
			}
			player.start();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "cannot play " + uri, e);
			player.release();
			mUri = null;
			mMsgId = -1;
			if (view != null) {
				view.resetView();
			}
			return;
		}
		mPlayer = player;
		setState(MP_STATE.PLAYING);
		mHandler.post(mProgress);
	}

	/**
	 * Stops and releases the loaded clip; the bound view goes back to its full length.
	 */
	public void stopPlay() {
		mHandler.removeCallbacks(mProgress);
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				Log.w(TAG, "stop: " + e);
			}
			mPlayer.release();
			mPlayer = null;
		}
		mState = MP_STATE.STOPPED;
		mSavedSec = 0;
		mUri = null;
		mMsgId = -1;
		if (mView != null) {
			mView.resetView();
		}
	}

	public void pause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		mHandler.removeCallbacks(mProgress);
		setState(MP_STATE.PAUSED);
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public void seekTo(int millis) {
		if (mPlayer != null) {
			mPlayer.seekTo(millis);
		}
	}

	public MP_STATE getState() {
		return mState;
	}

	public int getDuration() {
		return mPlayer != null ? mPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
	}

	/**
	 * The position (ms) the next clip that is started begins at.
	 */
	public void setSavedSec(int millis) {
		mSavedSec = millis;
	}

	public void bind(IMediaPlayer view) {
		mView = view;
		if (view != null) {
			view.setButtonState(mState);
		}
	}

	public void unRegister() {
		mView = null;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlay();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "player error " + what + "/" + extra + " for " + mUri);
		stopPlay();
		return true;
	}

	private void setState(MP_STATE state) {
		mState = state;
		if (mView != null) {
			mView.setButtonState(state);
		}
	}

	private static File decipheredCopy(Context context, Uri uri) throws IOException {
		File copy = new File(context.getCacheDir(), PLAY_COPY);
		InputStream raw = context.getContentResolver().openInputStream(UriChooser.getUri(uri));
		if (raw == null) {
			throw new IOException("Cannot open " + uri);
		}
		OutputStream out = new FileOutputStream(copy);
		try {
			InputStream in = UriChooser.getDecipheredInStream(raw, uri);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
			raw.close();
		}
		return copy;
	}
}
