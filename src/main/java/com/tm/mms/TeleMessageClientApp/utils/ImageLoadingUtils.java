/*
 * Decodes an image file into a memory-limited thumbnail bitmap. It first reads only the image
 * size, then picks an integer subsample factor from the thumbnail size converted from dp to
 * pixels. It then decodes again with that factor.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

public class ImageLoadingUtils {
    private Context context;
    /**
     * The thumbnail target is in dp and is converted to pixels for the screen density before
     * sampling.
     */
    private static final int THUMBNAIL_WIDTH = 150;
    private static final int THUMBNAIL_HEIGHT = 200;

    public ImageLoadingUtils(Context context) {
        this.context = context;
    }

    public int convertDipToPixels(float dips) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dips,
                context.getResources().getDisplayMetrics());
        // The cast drops the fraction instead of rounding.
        return (int) px;
    }

    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {

            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            // Takes the smaller rounded ratio: a 1000 by 3000 image against 300 by 400 gives a
            // width ratio of 3 and a height ratio of 8, so the factor is 3.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        // Raises the factor until the sampled pixel count fits twice the requested area. Here
        // 3,000,000 / 9 is above 240,000, so the factor becomes 4, and 3,000,000 / 16 = 187,500
        // fits.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    public Bitmap decodeBitmapFromPath(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, convertDipToPixels(THUMBNAIL_WIDTH), convertDipToPixels(THUMBNAIL_HEIGHT));
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;

        // Must be reset so that the second decode returns a bitmap.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }
}
