/*
 * A chat-list row that shows an audio attachment with a play/pause button, a remaining-time label
 * and one of two seek bars, and that receives the IMediaPlayer callbacks from the shared
 * TmAudioMediaPlayer. setMsgItem must be called before initView, because initView and every
 * callback read msgItem. initView picks the seek bar and colours by whether the message was sent
 * from this user, loads the duration, and restores state if the player already holds this message.
 * While audio plays, the player drives updateView, updateSeekBar, setButtonState and resetView.
 * getUri resolves the audio source for either an IP message or an MMS slideshow.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.multimedia.IMediaPlayer;
import com.tm.mms.TeleMessageClientApp.multimedia.TmAudioMediaPlayer;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

public class AudioChatListItem extends LinearLayout implements IMediaPlayer {
	private Context mContext;
	MessageItem msgItem;
	IPMsgItem item = null;
	public AudioChatListItem(Context context) {
		super(context);
		mContext = context;
	}

	public AudioChatListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public AudioChatListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * A null argument is ignored, so any item set earlier stays in place.
	 */
	public void setMsgItem(MessageItem msgItem) {
		if (msgItem != null){
			this.msgItem = msgItem;
		}
	}

	/**
	 * Shows only a duration text: it clears the button background and hides both seek bars.
	 */
	public void setViewStart(String duration) {
		ImageButton button = (ImageButton) findViewById(R.id.play_audio_button);
		button.setBackgroundResource(0);
		final TextView time = (TextView) findViewById(R.id.audio_time);
		time.setText(duration);
		findViewById(R.id.seekBar).setVisibility(View.GONE);
		findViewById(R.id.seekBar2).setVisibility(View.GONE);
	}

	/**
	 * For an IP message it looks up the IPMsgItem by message id and builds the URI from its
	 * attachmentUri with the IP parameter appended. Otherwise it uses the audio of the first slide
	 * in the slideshow.
	 */
	private Uri getUri() {
		if(msgItem.isIPMessage()){
			IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(msgItem.getMessageId());
			Log.i("AudioChatListItemBase - getUri: IPMsgItem", "item =  " + ipMsgItem);
			return CommonUtils.appendIPParameter(UriChooser.getUri(ipMsgItem.attachmentUri));

		}else {
			return msgItem.mSlideshow.get(0).getAudio().getUri();
		}
	}

	public void initView() {
		String duration;
		SeekBar sb1 = (SeekBar) findViewById(R.id.seekBar);
		SeekBar sb2 = (SeekBar) findViewById(R.id.seekBar2);
		final ImageButton button = (ImageButton) findViewById(R.id.play_audio_button);
		TextView time = (TextView) findViewById(R.id.audio_time);
		ImageView pointOfPlayButton = (ImageView) findViewById(R.id.point);

		// The right bar is the one shown and the left bar is hidden. Sent messages use seekBar and
		// received ones use seekBar2. updateSeekBar and getProgressPosition later find the active
		// bar by checking its visibility.
		SeekBar rightSeekbar , leftSeekbar;
		if(msgItem.isSentFromMe()){
			button.setBackgroundResource(R.drawable.play_white);
			time.setTextColor(ContextCompat.getColor(getContext(), R.color.audio_blue));
			pointOfPlayButton.setImageResource(R.drawable.circle_white);
			rightSeekbar = sb1;
			leftSeekbar = sb2;
			rightSeekbar.setVisibility(View.VISIBLE);
			leftSeekbar.setVisibility(View.GONE);
		} else {
			button.setBackgroundResource(R.drawable.play_light_blue);
			time.setTextColor(ContextCompat.getColor(getContext(), R.color.audio_white));
			pointOfPlayButton.setImageResource(R.drawable.circle_light_blue);
			rightSeekbar = sb2;
			leftSeekbar = sb1;
			rightSeekbar.setVisibility(View.VISIBLE);
			leftSeekbar.setVisibility(View.GONE);
		}

		// IP messages take the duration from the stored attachment URI, and MMS messages take it
		// from the slideshow URI. The same string is formatted for the label and converted into
		// the seek bar maximum. Because updateView divides by 1000, progress and max are treated
		// as milliseconds.
		if(msgItem.isIPMessage()) {
			item = CommonUtils.getInstance(getContext()).getIPMsgItem(msgItem.getMessageId());
			Log.i("AudioChatListItemBase - initView: IPMsgItem", "item =  " + item);
			duration = MessageUtils.getDuration(getContext(), item.attachmentUri);
		} else {
			duration = MessageUtils.getMmsLength(getContext(), getUri());
		}
		String durationFormatted = MessageUtils.getLengthFormate(duration);
		rightSeekbar.setVisibility(View.VISIBLE);
		rightSeekbar.setMax((int) MessageUtils.getLongDuration(duration));
		rightSeekbar.setProgress(0);
		rightSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user on IP messages react. The label shows max minus progress as
			// the remaining time; for example, max 90000 and progress 30000 show 01:00.
			if (fromUser && msgItem.isIPMessage()) {
				updateView(seekBar.getMax() - progress);
				// If the shared player is bound to this URI and message, it is seeked and the
				// button follows whether it is playing. Otherwise nothing is playing, so the
				// button shows paused for any position past 0 and stopped at 0.
				if (TmAudioMediaPlayer.isThisViewNeedRegister(getUri(), msgItem.getMessageId())) {
					// The player belongs to this list item, so try to seek
					TmAudioMediaPlayer.getInstance().seekTo(progress);

					if (TmAudioMediaPlayer.getInstance().isPlaying()) {
						setButtonState(TmAudioMediaPlayer.MP_STATE.PLAYING);
					} else {
						setButtonState(TmAudioMediaPlayer.MP_STATE.PAUSED);
					}

				} else {
					if (progress > 0) {
						setButtonState(TmAudioMediaPlayer.MP_STATE.PAUSED);
					} else {
						setButtonState(TmAudioMediaPlayer.MP_STATE.STOPPED);
					}
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		});
		// A null formatted duration falls back to 00:00.
		if (durationFormatted == null) {
			time.setText("00:00");
		} else {
			time.setText(durationFormatted);
		}
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// v.getParent() is cast to IMediaPlayer, so the button must be a direct child of
				// this view.
				TmAudioMediaPlayer.getInstance().PlayOrPause(getUri(), (IMediaPlayer) v.getParent(), msgItem.getMessageId(), msgItem.isIPMessage());
			}
		});
		// When the list rebinds the row whose message the player holds, the button, remaining time
		// and bar position are restored from the player.
		if (TmAudioMediaPlayer.isThisViewNeedRegister(getUri(), msgItem.getMessageId())) {
			setButtonState(TmAudioMediaPlayer.getInstance().getState());
			setCurrentTime(TmAudioMediaPlayer.getInstance().getDuration() - TmAudioMediaPlayer.getInstance().getCurrentPosition());
			updateSeekBarCurrentTime(TmAudioMediaPlayer.getInstance().getCurrentPosition());
		}
		// Assumes the row sits in a RelativeLayout, and adds a 2 dp top margin.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.setMargins(0, CommonUtils.getInstance(getContext()).dpToPx(2, getContext()),0,0);
	}

	/**
	 * Converts milliseconds to whole seconds, truncating, and posts the mm:ss text to the main
	 * looper so the player can call this from any thread. For example, 125400 ms gives 125 s,
	 * shown as 02:05.
	 */
	@Override
	public void updateView(int millisTimeLeft) {
		TextView time = (TextView) findViewById(R.id.audio_time);
		final int timeLeftInSeconds = millisTimeLeft / 1000;
		final TextView tv = time;

		Handler UiThreadHandler = new Handler(getContext().getMainLooper());
		UiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				int minutes = timeLeftInSeconds / 60;
				int seconds = timeLeftInSeconds % 60;
				String strtTime = String.format("%02d:%02d", minutes, seconds);
				tv.setText(strtTime);

			}
		});

	}

	/**
	 * Uses the same mm:ss formatting as updateView but sets the text directly, so it must run on
	 * the UI thread.
	 */
	private void setCurrentTime(int timeLeftInMillis) {
		TextView time = (TextView) findViewById(R.id.audio_time);
		int timeLeftInSeconds = timeLeftInMillis / 1000;
		int minutes = timeLeftInSeconds / 60;
		int seconds = timeLeftInSeconds % 60;
		String strtTime = String.format("%02d:%02d", minutes, seconds);
		time.setText(strtTime);
	}

	/**
	 * Writes the progress to whichever seek bar initView made visible.
	 */
	@Override
	public void updateSeekBar(int progress) {
		SeekBar sb1 = (SeekBar) findViewById(R.id.seekBar);
		SeekBar sb2 = (SeekBar) findViewById(R.id.seekBar2);
		if (sb1.getVisibility() == View.VISIBLE) {
			// sb1 visible
			sb1.setProgress(progress);
		} else {
			sb2.setProgress(progress);
		}
	}

	private void updateSeekBarCurrentTime(int progress) {
		SeekBar sb1 = (SeekBar) findViewById(R.id.seekBar);
		SeekBar sb2 = (SeekBar) findViewById(R.id.seekBar2);
		if (sb1.getVisibility() == View.VISIBLE) {
			// sb1 visible
			sb1.setProgress(progress);
		} else {
			sb2.setProgress(progress);
		}

	}

	/**
	 * Sent messages use white icons and received ones light blue. PLAYING shows the pause icon,
	 * while PAUSED and every other state show the play icon.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setButtonState(TmAudioMediaPlayer.MP_STATE state) {
		View view = findViewById(R.id.play_audio_button);
		int draw;
		boolean isRight = msgItem.isSentFromMe();
		if (state == TmAudioMediaPlayer.MP_STATE.PAUSED) {
			// paused: show the play icon
			if (isRight) {
				draw = R.drawable.play_white;
			} else {
				draw = R.drawable.play_light_blue;
			}
		} else if (state == TmAudioMediaPlayer.MP_STATE.PLAYING) {
			// playing: show the pause icon
			if (isRight) {
				draw = R.drawable.pause_white;
			} else {
				draw = R.drawable.pause_light_blue;
			}
		} else {
			if (isRight) {
				draw = R.drawable.play_white;
			} else {
				draw = R.drawable.play_light_blue;
			}
		}
		view.setBackgroundResource(draw);

	}

	/**
	 * Returns the row to its stopped look: play icon, full length text (by attachmentUri for IP
	 * messages, by slideshow URI for MMS) and both bars at 0.
	 */
	@Override
	public void resetView() {
		setButtonState(TmAudioMediaPlayer.MP_STATE.STOPPED);
		if(msgItem.isIPMessage()) {
			IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(msgItem.getMessageId());
			((TextView) findViewById(R.id.audio_time)).setText(MessageUtils.getMultimediaLength(getContext(),
					ipMsgItem.attachmentUri, null, true));
		} else {
			((TextView) findViewById(R.id.audio_time)).setText(MessageUtils.getMultimediaLength(getContext(),
					getUri(), null, false));
		}

		((SeekBar) findViewById(R.id.seekBar)).setProgress(0);
		((SeekBar) findViewById(R.id.seekBar2)).setProgress(0);
	}

	/**
	 * Reads the progress of the visible bar, falling back to seekBar2 when seekBar is hidden.
	 */
	@Override
	public int getProgressPosition() {
		SeekBar sb1 = (SeekBar) findViewById(R.id.seekBar);
		if (sb1.getVisibility() == View.VISIBLE) {
			return sb1.getProgress();
		}
		SeekBar sb2 = (SeekBar) findViewById(R.id.seekBar2);
        return sb2.getProgress();
	}
}
