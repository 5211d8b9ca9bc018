/*
 * ScrollView for pop-ups that declines to take over a touch gesture once the vertical travel since
 * the finger went down is larger than the horizontal travel.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewPopUp extends ScrollView {
    private float xDistance, yDistance, lastX, lastY;

    public ScrollViewPopUp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // A new gesture resets both totals and the last touch position.
            case MotionEvent.ACTION_DOWN:
                xDistance = yDistance = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                // Absolute steps are summed, so back-and-forth motion still counts. Example: moves
                // of (3,10) then (2,1) give x=5 and y=11, so the gesture is not intercepted.
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                if (xDistance < yDistance) {
                    return false;
                }
        }
        // Otherwise the normal ScrollView interception decides.
        return super.onInterceptTouchEvent(ev);
    }
}
