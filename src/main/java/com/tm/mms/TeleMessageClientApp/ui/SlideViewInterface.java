/*
 * Contract a presenter uses to render one MMS slide or attachment. Each media part (image, video,
 * audio, text, vCard, vCalendar) is set with its name and source. Visibility is toggled per part.
 * Video and audio playback are driven through start, stop, pause and seek.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * A view a Presenter can show one MMS slide (or one attachment) in.
 */
public interface SlideViewInterface extends ViewInterface {
    void setImage(String name, Bitmap bitmap, String contentType);

    void setImageRegionFit(String fit);

    void setImageVisibility(boolean visible);

    void setVideo(String name, Uri video);

    void setVideoVisibility(boolean visible);

    void startVideo();

    void stopVideo();

    void pauseVideo();

    void seekVideo(int seekTo);

    void setAudio(Uri audio, String name, Map<String, ?> extras);

    void startAudio();

    void stopAudio();

    void pauseAudio();

    void seekAudio(int seekTo);

    void setText(String name, String text);

    void setTextVisibility(boolean visible);

    void setVcard(Uri uri, String name);

    void setVcal(Uri uri, String name);
}
