package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Preference row that shows a value text on its right side (in the row's widget frame).
 */
public class TMPreference extends android.preference.Preference {
    private String _rightText;

    public TMPreference(Context context) {
        super(context);
    }

    public TMPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRightText(String text) {
        _rightText = text;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (frame == null) {
            return;
        }
        TextView right = frame.findViewWithTag(TMPreference.class);
        if (right == null) {
            right = new TextView(getContext());
            right.setTag(TMPreference.class);
            frame.addView(right);
        }
        right.setText(_rightText);
        frame.setVisibility(_rightText == null ? View.GONE : View.VISIBLE);
    }
}
