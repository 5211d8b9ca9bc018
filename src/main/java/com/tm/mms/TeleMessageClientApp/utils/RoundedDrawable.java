/*
 * Fills an oval with a BitmapShader instead of clipping the canvas. onBoundsChange maps the
 * bitmap's full rectangle onto the bounds, and draw paints the same oval with that shader, so only
 * the bitmap pixels inside the oval appear. Bounds must be set before draw; until then the oval is
 * empty and nothing shows.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to the oval of its bounds (a circle for a square avatar), scaled to
 * fill the bounds.
 */
public class RoundedDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final BitmapShader mShader;
    private final Matrix mMatrix = new Matrix();
    private final RectF mOval = new RectF();

    public RoundedDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        // CLAMP only affects pixels outside the bitmap, which the FILL mapping below never
        // exposes, because the bitmap always covers the bounds.
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mOval.set(bounds);
        // FILL scales each axis on its own, so a 100x50 bitmap in 80x80 bounds is scaled by 0.8
        // and 1.6 and stretched, not cropped.
        mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mOval,
                Matrix.ScaleToFit.FILL);
        mShader.setLocalMatrix(mMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(mOval, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        // Redraw is requested because the paint, not the bitmap, carries alpha and filter.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the corners outside the oval stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
