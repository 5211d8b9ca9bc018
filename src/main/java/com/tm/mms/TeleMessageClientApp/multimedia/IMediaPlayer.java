/*
 * Contract for a playback view: seek bar and view updates from a start time, reset, button state
 * and the current progress position.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

public interface IMediaPlayer 
{
	void updateSeekBar(int startTime);
	void updateView(int startTime);
	void resetView();

	void setButtonState(TmAudioMediaPlayer.MP_STATE buttonState);
	
	int getProgressPosition();
}
