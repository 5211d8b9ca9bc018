/*
 * Feeds touches that land on a RecyclerView row into a GestureDetector and reports taps and long
 * presses to the ClickListener with the row's adapter position. It never intercepts, so scrolling
 * and the rows' own touch handling continue as usual. Rows without an adapter position, such as
 * ones being removed, give no callback.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on the rows of a RecyclerView into ClickListener calls with the row
 * view and its adapter position. Touches outside any row are ignored.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector mGestureDetector;
    private final ClickListener mClickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
        mClickListener = clickListener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes onTouchEvent report true on the finger-up of a tap, which
                // is when onInterceptTouchEvent fires onClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The row is looked up from the constructor's RecyclerView, since long presses
                // arrive through the detector and not through onInterceptTouchEvent.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && mClickListener != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        mClickListener.onLongClick(child, position);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector only gets events that start over a row and when a listener exists; the
        // checks short-circuit before it is called.
        if (child != null && mClickListener != null && mGestureDetector.onTouchEvent(e)) {
            int position = rv.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                mClickListener.onClick(child, position);
            }
        }
        // Returning false leaves the gesture to the RecyclerView and its children.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
