/*
 * Shows an attached audio clip in the composer, with play, stop and remove controls, a seek bar
 * and a remaining-time counter. Each time the working message has an attachment, update wires
 * these controls through createMediaView. Playback goes to the shared TmAudioMediaPlayer, which
 * calls back into the IMediaPlayer methods here (updateView, updateSeekBar, setButtonState,
 * resetView) to keep the controls in step. The remove button only posts a message to the handler
 * given to setHandler, so the actual removal is done by that handler's owner.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.multimedia.IMediaPlayer;
import com.tm.mms.TeleMessageClientApp.multimedia.TmAudioMediaPlayer;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class AudioAttachmentEditor extends LinearLayout implements IAttachmentEditor, IMediaPlayer{
    protected Presenter mPresenter;
    protected Button mSendButton;
    protected boolean mCanSend;
    protected final Context mContext;
    protected Handler mHandler;

    protected View mView;

    protected int mType = -1;
    Uri uri;
    public AudioAttachmentEditor(Context context) {
        super(context);
        mContext = context;
    }

    public AudioAttachmentEditor(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
    }

    /**
     * Hides the previous clip's controls before rebuilding them. With no attachment, mView stays
     * null, so a later hideView does nothing.
     */
    public void update(WorkingMessage msg) {
        hideView();
        mView = null;

        if (!msg.hasAttachment()) {
            return;
        }
        
        mView = createMediaView(msg.getMultimedia().getAttachmentUri());
        mPresenter = null;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setCanSend(boolean canSend) {
    }

    public void hideView() {
        if(mView != null)
        	mView.setVisibility(GONE);
    }
    String length = "";

    private View createMediaView(Uri uri) {
    	LinearLayout mediaView=(LinearLayout)findViewById(R.id.recorderPart2);
    	mediaView.setVisibility(View.VISIBLE);
    	this.uri=uri;
        View playButton = mediaView.findViewById(R.id.play_record);
        if (CommonUtils.isRTL()) {
        	playButton.setScaleX(-1);
        }

        playButton.setTag(uri);
        View remove = mediaView.findViewById(R.id.remove_recording);
        remove.setContentDescription( mContext.getString(R.string.remove));

        // The player receives the button's parent as its IMediaPlayer callback, so the play button
        // must sit directly inside a view that implements that interface. The Uri comes from the
        // tag set just above.
        playButton.setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {
				Uri r = (Uri) v.getTag();
	        	TmAudioMediaPlayer.getInstance().PlayOrPause(r, (IMediaPlayer) v.getParent(), -1,true);
			}
		});

        View stop = (View) findViewById(R.id.stop_play);
        if (stop != null){
        	stop.setVisibility(INVISIBLE);
        stop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
			TmAudioMediaPlayer.getInstance().stopPlay();	
			}
		});
        }
        String lengthText=MessageUtils.getMultimediaLength(mContext, uri, null, true);
        TextView drartion=(TextView) findViewById(R.id.recorderCounting2);
        drartion.setText(lengthText);
        // 10 is the attachment-reset message handled by the owner of mHandler
        remove.setOnClickListener(new MessageOnClick(10));
        // When the player already holds this clip, its live state is restored. For a 90000 ms clip
        // at position 30000, the counter shows 60000 ms remaining, which displays as "01:00".
        if (TmAudioMediaPlayer.isThisViewNeedRegister(this.uri,-1)) {
        	setButtonState(TmAudioMediaPlayer.getInstance().getState());
        	updateView(TmAudioMediaPlayer.getInstance().getDuration()-TmAudioMediaPlayer.getInstance().getCurrentPosition());
		}
        String s = MessageUtils.getDuration(getContext(), uri);
        SeekBar  sBar = (SeekBar) findViewById(R.id.rec_seekbar);
        sBar.setVisibility(View.VISIBLE);
        // The bar's maximum is the clip duration parsed from the duration text. Progress values
        // are passed unchanged to seekTo and setSavedSec.
        sBar.setMax((int) MessageUtils.getLongDuration(s));
        sBar.setProgress(0);
        sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags act here. A programmatic setProgress from updateSeekBar or
				// resetView reports fromUser as false, so it never re-seeks the player.
				if (fromUser) {

					updateView(seekBar.getMax() - progress);
					TmAudioMediaPlayer.getInstance().setSavedSec(progress);
				
					if (TmAudioMediaPlayer.isThisViewNeedRegister(AudioAttachmentEditor.this.uri,-1)) {	
						TmAudioMediaPlayer.getInstance().seekTo(progress);
						if(TmAudioMediaPlayer.getInstance().isPlaying())	
							setButtonState(TmAudioMediaPlayer.MP_STATE.PLAYING);
						else
							setButtonState(TmAudioMediaPlayer.MP_STATE.PAUSED);
					}
					else {
						// For a clip the player is not holding, only the icon changes: a drag past
						// zero shows the paused state, and a drag back to zero shows the stopped
						// state.
						if(progress>0){
							setButtonState(TmAudioMediaPlayer.MP_STATE.PAUSED);
						}
						else{
							setButtonState(TmAudioMediaPlayer.MP_STATE.STOPPED);

						}
					}	
				}
			}
		});
        return mediaView;
    }
    private class MessageOnClick implements OnClickListener {
        private int mWhat;

        public MessageOnClick(int what) {
            mWhat = what;
        }

        public void onClick(View v) {
            // Message.obtain makes mHandler the target, so setHandler must run before the first
            // click or sendToTarget has no handler to deliver to.
            Message.obtain(mHandler, mWhat).sendToTarget();
        }
    }

	@Override
	public void updateView(final int millis) {
		
		final TextView tv = (TextView) findViewById(R.id.recorderCounting2);
		// Integer division drops the sub-second part, so 125900 ms becomes 125 s and shows as
		// "02:05". Minutes are not capped, so 100 minutes or more print three digits.
		final int position=millis / 1000;
		// Posting to the main looper lets the player call this from any thread while the TextView
		// is still only touched on the UI thread.
		Handler h=new Handler(mContext.getMainLooper());
		h.post(new Runnable() {
            public void run() {
    		
    		int minutes = position / 60;
    		int seconds=  position % 60;
    		String timeString =   String.format("%02d:%02d", minutes, seconds);
    		
    		tv.setText( timeString );
    		
            }
    	});
		
	}

	@Override
	public void updateSeekBar(int progress) {
		SeekBar  sBar = (SeekBar) findViewById(R.id.rec_seekbar);
		sBar.setProgress(progress);
	}

	/**
	 * Sets the play button icon and the stop button visibility
	 * for the given player state.
	 */
	@Override
	public void setButtonState(TmAudioMediaPlayer.MP_STATE state) {
		 View stop=findViewById(R.id.stop_play);	
		int resourceID=R.drawable.polygon_3;
		View playButton = findViewById(R.id.play_record);
		
		// Both PAUSED and PLAYING show the stop button, but only PLAYING swaps the play icon. Any
		// other state hides stop and keeps the default icon.
		if(state==TmAudioMediaPlayer.MP_STATE.PAUSED){
			if (stop != null)
				stop.setVisibility(View.VISIBLE);
		}
		else if(state==TmAudioMediaPlayer.MP_STATE.PLAYING){
			resourceID=R.drawable.group_1082;
			if (stop != null)
				stop.setVisibility(View.VISIBLE);
		}
		else if (stop != null)
			stop.setVisibility(INVISIBLE);

		
		playButton.setBackgroundResource(resourceID);
        if(CommonUtils.isRTL()){
			playButton.setScaleX(-1);
		}
	}

	@Override
	public void resetView() {
		// Returns the controls to their idle look on the UI thread: the stopped icon, the full
		// clip length in the counter, and the bar back at zero.
		Handler h=new Handler(mContext.getMainLooper());
        h.post(new Runnable() {
            public void run() {
            	setButtonState(TmAudioMediaPlayer.MP_STATE.STOPPED);
        		((TextView) findViewById(R.id.recorderCounting2)).setText(MessageUtils.getMultimediaLength(mContext, uri, null, true));
        		((SeekBar) findViewById(R.id.rec_seekbar)).setProgress(0);
            }
        });
		
	}

	@Override
	public int getProgressPosition() {
		return 0;
	}

}
