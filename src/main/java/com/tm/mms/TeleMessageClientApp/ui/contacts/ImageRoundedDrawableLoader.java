/*
 * Changes only the drawable step of ImageLoader, wrapping each loaded bitmap in a RoundedDrawable,
 * and still leaves decoding to subclasses through processBitmap.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;

/**
 * ImageLoader that shows contact photos as round avatars.
 */
public abstract class ImageRoundedDrawableLoader extends ImageLoader {

    public ImageRoundedDrawableLoader(Context context, int imageSize) {
        super(context, imageSize);
    }

    @Override
    protected Drawable toDrawable(Bitmap bitmap) {
        return new RoundedDrawable(bitmap);
    }
}
