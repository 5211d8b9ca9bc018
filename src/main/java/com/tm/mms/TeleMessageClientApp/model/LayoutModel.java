/*
 * Splits the screen into two stacked regions when a slide layout is created.
 */
package com.tm.mms.TeleMessageClientApp.model;

import com.tm.mms.TeleMessageClientApp.layout.LayoutManager;

/**
 * The slide layout: the image (or video) region on top and the text region below it, sized from
 * the screen that LayoutManager reports.
 */
public class LayoutModel extends Model {
	public static final String IMAGE_REGION_ID = "Image";
	public static final String TEXT_REGION_ID = "Text";

	private final RegionModel mImageRegion;
	private final RegionModel mTextRegion;

	public LayoutModel() {
		// Throws IllegalStateException unless LayoutManager.init ran first.
		LayoutManager manager = LayoutManager.getInstance();
		int width = manager.getWidth();
		int height = manager.getHeight();
		// Integer arithmetic: a 1080x1920 screen gives an image region 1536 high and a text region
		// at y 1536, 384 high. The text takes the remainder, so the two always add up to the
		// screen height.
		int imageHeight = height * 4 / 5;
		mImageRegion = new RegionModel(IMAGE_REGION_ID, 0, 0, width, imageHeight);
		mTextRegion = new RegionModel(TEXT_REGION_ID, 0, imageHeight, width, height - imageHeight);
	}

	public RegionModel getImageRegion() {
		return mImageRegion;
	}

	public RegionModel getTextRegion() {
		return mTextRegion;
	}
}
