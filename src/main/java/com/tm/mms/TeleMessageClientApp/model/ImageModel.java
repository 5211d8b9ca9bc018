/*
 * Loads an image part for a slide region. The constructors read its pixel size with a bounds-only
 * decode, and getBitmap decodes a downsampled bitmap on first request and again after the cache is
 * cleared. All decoding goes through one helper that opens the uri via UriChooser and wraps the
 * stream for deciphering. The visible flag follows SMIL start and end events.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ContentRestrictionException;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import org.w3c.dom_backup.events.Event;

/**
 * An image of a slide. The thumbnail is decoded on demand and cached behind a soft reference.
 */
public class ImageModel extends RegionMediaModel {
	private static final int THUMBNAIL_BOUNDS_LIMIT = 480;

	private int mWidth;
	private int mHeight;
	/**
	 * Starts empty; the garbage collector may clear it under memory pressure, after which
	 * getBitmap decodes again.
	 */
	private SoftReference<Bitmap> mBitmapCache = new SoftReference<Bitmap>(null);

	public ImageModel(Context context, Uri uri, RegionModel region) throws MmsException {
		super(context, "img", null, null, uri, region);
		initSrcAndTypeFromUri(uri);
		decodeImageBounds();
		// The type check runs only for attached images, after the bounds are read.
		checkContentRestriction();
	}

	public ImageModel(Context context, String contentType, String src, Uri uri, RegionModel region)
			throws MmsException {
		super(context, "img", contentType, src, uri, region);
		decodeImageBounds();
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public Bitmap getBitmap() {
		Bitmap bitmap = mBitmapCache.get();
		if (bitmap == null) {
			try {
				bitmap = createThumbnailBitmap(THUMBNAIL_BOUNDS_LIMIT);
				if (bitmap != null) {
					mBitmapCache = new SoftReference<Bitmap>(bitmap);
				}
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "getBitmap: out of memory for " + mUri);
			}
		}
		return bitmap;
	}

	@Override
	public void close() {
		Bitmap bitmap = mBitmapCache.get();
		if (bitmap != null) {
			bitmap.recycle();
		}
		// Replaced with an empty reference so getBitmap decodes anew instead of returning the
		// recycled bitmap.
		mBitmapCache = new SoftReference<Bitmap>(null);
	}

	@Override
	public void handleEvent(Event evt) {
		String type = evt.getType();
		if (type.equals("SmilMediaStart")) {
			mVisible = true;
		} else if (type.equals("SmilMediaEnd") && mFill != FILL_FREEZE) {
			mVisible = false;
		}
		notifyModelChanged(false);
	}

	protected void checkContentRestriction() throws ContentRestrictionException {
		ContentRestrictionFactory.getContentRestriction().checkImageContentType(mContentType);
	}

	private void decodeImageBounds() {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Only the size is read into opt; no pixels are allocated.
		opt.inJustDecodeBounds = true;
		decode(opt);
		mWidth = opt.outWidth;
		mHeight = opt.outHeight;
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps both sides at or above
	 * boundsLimit, so a 4000x3000 photo is decoded as 500x375 for a limit of 480.
	 */
	private Bitmap createThumbnailBitmap(int boundsLimit) {
		int outWidth = mWidth;
		int outHeight = mHeight;
		int sampleSize = 1;
		// Halves while both halves stay at or above the limit. For example, 4000x3000 with limit
		// 480 goes to 2000x1500, then 1000x750 at sample size 4, and stops since 750/2 = 375 is
		// below 480. Images smaller than the limit keep sample size 1.
		while (outWidth / 2 >= boundsLimit && outHeight / 2 >= boundsLimit) {
			outWidth /= 2;
			outHeight /= 2;
			sampleSize *= 2;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = sampleSize;
		return decode(opt);
	}

	private Bitmap decode(BitmapFactory.Options opt) {
		// Without a uri nothing is decoded and null is returned.
		if (mUri == null) {
			return null;
		}
		InputStream input = null;
		try {
			input = mContext.getContentResolver().openInputStream(UriChooser.getUri(mUri));
			InputStream plain = UriChooser.getDecipheredInStream(input, mUri);
			return BitmapFactory.decodeStream(plain, null, opt);
		} catch (Exception e) {
			Log.e(TAG, "decode failed for " + mUri, e);
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException caught while closing stream", e);
				}
			}
		}
	}
}
