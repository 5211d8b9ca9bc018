/*
 * A global layout listener that holds a reference to a view and does nothing when layout changes.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.view.View;
import android.view.ViewTreeObserver;

public class ChatGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    View view;

    public ChatGlobalLayoutListener(View view) {
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
    }
}
