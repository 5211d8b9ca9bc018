package com.tm.mms.TeleMessageClientApp.ui;

import android.view.View;

/**
 * Tap and long-press callbacks for RecyclerTouchListener, with the adapter position of the row.
 */
public interface ClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
