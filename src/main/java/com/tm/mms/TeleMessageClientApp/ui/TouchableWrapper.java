/*
 * FrameLayout that reports touch down, move and up to one OnTouchListener, then dispatches each
 * event normally to its children. The listener must be set through setTouchListener before the
 * first touch, because dispatch calls it without a null check.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

    public interface OnTouchListener {
        void onTouch();
        void onMove();
        void onRelease();
    }

    private OnTouchListener onTouchListener;

    public TouchableWrapper(Context context) {
        super(context);
    }

    public void setTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    /**
     * Other actions, including ACTION_CANCEL, notify nothing; the framework's result is returned,
     * so the listener never consumes events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.onTouchListener.onTouch();
                break;
            case MotionEvent.ACTION_MOVE:
                this.onTouchListener.onMove();
                break;
            case MotionEvent.ACTION_UP:
                this.onTouchListener.onRelease();
                break;
        }

        return super.dispatchTouchEvent(event);
    }
}
