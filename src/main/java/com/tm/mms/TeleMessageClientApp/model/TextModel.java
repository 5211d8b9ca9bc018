package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;

import org.w3c.dom_backup.events.Event;

import java.nio.charset.StandardCharsets;

/**
 * The text of a slide. The text is kept as UTF-8 data, which is what the message part stores.
 */
public class TextModel extends RegionMediaModel {
	/** MIBenum of UTF-8, the charset written for text parts. */
	public static final int CHARSET_UTF_8 = 106;

	private String mText;

	public TextModel(Context context, String contentType, String src, RegionModel region) {
		this(context, contentType, src, new byte[0], region);
	}

	public TextModel(Context context, String contentType, String src, byte[] data, RegionModel region) {
		super(context, "text", contentType, src, data != null ? data : new byte[0], region);
		mText = new String(mData, StandardCharsets.UTF_8);
	}

	public String getText() {
		return mText;
	}

	public int getCharset() {
		return CHARSET_UTF_8;
	}

	public void setText(String text) {
		mText = text == null ? "" : text;
		mData = mText.getBytes(StandardCharsets.UTF_8);
		mSize = mData.length;
		notifyModelChanged(true);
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
}
