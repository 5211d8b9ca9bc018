/*
 * Plays a video whose Uri comes from the launching intent's "uri" extra, with a MediaController
 * anchored to the VideoView for playback controls. The playback position survives recreation:
 * onSaveInstanceState stores it, onRestoreInstanceState reads it back into position, and the
 * prepared listener seeks there. A playback error shows a non-cancelable dialog whose OK button
 * closes the activity.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.tm.mms.TeleMessageClientApp.R;

public class VideoViewer extends Activity {
    VideoView vidView;
    /**
     * Millisecond offset to resume from. It stays 0 on a fresh launch and is set only by
     * onRestoreInstanceState.
     */
    private int position = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_video);
        vidView = findViewById(R.id.myVideo);
        Uri vidUri = getIntent().getParcelableExtra("uri");
        vidView.setVideoURI(vidUri);
        MediaController vidControl = new MediaController(this);
        vidControl.setAnchorView(vidView);
        vidView.setMediaController(vidControl);

        vidView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                vidView.seekTo(position);
                // A nonzero position means the activity was recreated from saved state, so the
                // video stays paused at that point instead of playing. For example, 0 starts
                // playback at once, while 12000 shows the frame at 12 s, paused.
                if (position == 0)
                    vidView.start();
                else
                    vidView.pause();
            }
        });
        vidView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoViewer.this);
                builder.setMessage(R.string.video_error)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton(null,null);
                AlertDialog alert = builder.create();
               alert.show();
                // Returning true marks the error as handled, so VideoView does not also show its
                // own error dialog.
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "Position", the key onRestoreInstanceState reads. Pausing afterwards keeps
        // playback from moving past the saved point.
        savedInstanceState.putInt("Position", vidView.getCurrentPosition());
        vidView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        position = savedInstanceState.getInt("Position");
        // Seeks right away; the prepared listener seeks to the same position again once the player
        // is ready.
        vidView.seekTo(position);
    }

}
