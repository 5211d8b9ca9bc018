/*
 * Callback for a swiped RecyclerView row, passing its view holder, swipe direction and position.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerItemTouchHelperListener {
    void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
}
