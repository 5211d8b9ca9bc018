/*
 * Callback interface that receives the view that was clicked.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.view.View;

/**
 * Click callback with the clicked view.
 */
public interface OnClickListener {
    void onClick(View v);
}
