/*
 * Preference category that recolours its title each time the framework binds its view. The three
 * constructors forward unchanged to PreferenceCategory, so it can be created from code or inflated
 * from preference XML, with or without a default style.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tm.mms.TeleMessageClientApp.R;

/**
 * Preference category whose title uses the app's primary colour, for the settings screens.
 */
public class TMPreferenceCategory extends PreferenceCategory {

    public TMPreferenceCategory(Context context) {
        super(context);
    }

    public TMPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        // A bound layout without an android.R.id.title view is left as it is instead of failing.
        if (title != null) {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.ColorPrimary));
        }
    }
}
