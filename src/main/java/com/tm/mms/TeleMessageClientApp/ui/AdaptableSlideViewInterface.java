/*
 * Slide view contract that also lets callers place the image, text and video regions by position
 * and size, and register a listener for size changes.
 */
package com.tm.mms.TeleMessageClientApp.ui;

public interface AdaptableSlideViewInterface extends SlideViewInterface {
    public void setImageRegion(int x, int y, int w, int h);
    public void setTextRegion(int x, int y, int w, int h);
    public void setVideoRegion(int x, int y, int w, int h);

    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener);

}
