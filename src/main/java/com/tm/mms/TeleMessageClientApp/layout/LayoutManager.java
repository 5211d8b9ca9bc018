/*
 * Holds the screen width and height in pixels from the display metrics. A single instance is
 * created by init and refreshed on configuration changes.
 */
package com.tm.mms.TeleMessageClientApp.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.tm.logger.Log;

/**
 * Knows the screen size the slide layouts are made for, and follows orientation changes.
 */
public class LayoutManager {
	private static final String TAG = "LayoutManager";
	private static LayoutManager sInstance;

	private final Context mContext;
	private int mWidth;
	private int mHeight;

	private LayoutManager(Context context) {
		mContext = context;
		readScreen();
	}

	/**
	 * Each call replaces the instance; getInstance throws IllegalStateException until this has run
	 * once.
	 */
	public static synchronized void init(Context context) {
		sInstance = new LayoutManager(context);
	}

	public static synchronized LayoutManager getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("Uninitialized.");
		}
		return sInstance;
	}

	/**
	 * The owner of configuration changes must forward them here; the values are read again from
	 * the resources' display metrics.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		readScreen();
		Log.v(TAG, "onConfigurationChanged: " + mWidth + "x" + mHeight);
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	private void readScreen() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;
	}
}
