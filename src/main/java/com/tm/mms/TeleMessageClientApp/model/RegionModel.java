package com.tm.mms.TeleMessageClientApp.model;

/**
 * A rectangle of the slide layout (in pixels) that an image, video or text is shown in.
 */
public class RegionModel extends Model {
	private final String mRegionId;
	private int mLeft;
	private int mTop;
	private int mWidth;
	private int mHeight;

	public RegionModel(String regionId, int left, int top, int width, int height) {
		mRegionId = regionId;
		mLeft = left;
		mTop = top;
		mWidth = width;
		mHeight = height;
	}

	public String getRegionId() {
		return mRegionId;
	}

	public int getLeft() {
		return mLeft;
	}

	public int getTop() {
		return mTop;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setBounds(int left, int top, int width, int height) {
		mLeft = left;
		mTop = top;
		mWidth = width;
		mHeight = height;
		notifyModelChanged(true);
	}
}
