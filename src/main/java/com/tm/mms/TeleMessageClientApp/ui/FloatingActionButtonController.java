/*
 * A helper that does all its work in the constructor, applying one circular outline provider; the
 * Activity argument is not read.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

/**
 * Shapes the main screen's floating action button: its container is clipped to a circle so the
 * shadow and ripple follow the round button.
 */
public class FloatingActionButtonController {

    public FloatingActionButtonController(Activity activity, View container, ImageButton button) {
        ViewOutlineProvider ovalOutline = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Uses the smaller side, so a non-square view gets a circle anchored at its
                // top-left corner. For example, 56x60 gives a 56px circle.
                int size = Math.min(view.getWidth(), view.getHeight());
                outline.setOval(0, 0, size, size);
            }
        };
        container.setOutlineProvider(ovalOutline);
        // Only the container clips to the outline; the button gets the outline but does not clip
        // to it.
        container.setClipToOutline(true);
        button.setOutlineProvider(ovalOutline);
    }
}
