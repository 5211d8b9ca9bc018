/*
 * Image view that uses its tint list only as a switch: when the list is stateful, the view is
 * fully opaque while pressed and half transparent otherwise. The list comes from the first
 * TintedImageView styleable attribute or from setColorFilter(ColorStateList), which also applies
 * the list's color for the current drawable state.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.tm.mms.TeleMessageClientApp.R;

public class TintedImageView extends androidx.appcompat.widget.AppCompatImageView {
    private ColorStateList tint;

    /**
     * Skips init, so tint stays null and the pressed-alpha behavior is off until
     * setColorFilter(ColorStateList) is called.
     */
    public TintedImageView(Context context) {
        super(context);
    }

    public TintedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintedImageView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TintedImageView, defStyle, 0);

        tint = a.getColorStateList(0);
        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (tint != null && tint.isStateful()) {
            if (isPressed()) {
                setAlpha(1f);
            } else {
                setAlpha(.5f);
            }
        }
    }

    public void setColorFilter(ColorStateList c){
        tint = c;
        // Uses the color for the current state, or 0 (fully transparent) when no entry matches;
        // this filter is not recomputed on later state changes, only the alpha is.
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

    private void updateTintColor() {
        setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }
}
