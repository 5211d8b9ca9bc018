package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.drm.DrmWrapper;

import java.io.IOException;

/**
 * Media shown in a region of the slide (image, video, text), with its SMIL visibility state.
 */
public abstract class RegionMediaModel extends MediaModel {
	/** SMIL fill="remove": the media disappears when it ends. */
	public static final int FILL_REMOVE = 0;
	/** SMIL fill="freeze": the last frame stays visible when the media ends. */
	public static final int FILL_FREEZE = 1;

	protected RegionModel mRegion;
	protected boolean mVisible = true;
	protected int mFill = FILL_REMOVE;

	public RegionMediaModel(Context context, String tag, String contentType, String src, Uri uri,
			RegionModel region) throws MmsException {
		super(context, tag, contentType, src, uri);
		mRegion = region;
	}

	public RegionMediaModel(Context context, String tag, String contentType, String src, byte[] data,
			RegionModel region) {
		super(context, tag, contentType, src, data);
		mRegion = region;
	}

	public RegionMediaModel(Context context, String tag, String contentType, String src,
			DrmWrapper wrapper, RegionModel region) throws IOException {
		super(context, tag, contentType, src, wrapper);
		mRegion = region;
	}

	public RegionModel getRegion() {
		return mRegion;
	}

	public void setRegion(RegionModel region) {
		mRegion = region;
		notifyModelChanged(true);
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public int getFill() {
		return mFill;
	}

	public void setFill(int fill) {
		mFill = fill;
	}
}
