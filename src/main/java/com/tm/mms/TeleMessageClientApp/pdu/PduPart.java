package com.tm.mms.TeleMessageClientApp.pdu;

import android.net.Uri;

/**
 * One part of a multimedia message: its headers and either inline data or the uri of the data.
 */
public class PduPart {
	private String mContentType;
	private String mContentId;
	private String mContentLocation;
	private String mName;
	private int mCharset;
	private byte[] mData;
	private Uri mDataUri;

	public String getContentType() {
		return mContentType;
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	public String getContentId() {
		return mContentId;
	}

	public void setContentId(String contentId) {
		mContentId = contentId;
	}

	public String getContentLocation() {
		return mContentLocation;
	}

	public void setContentLocation(String contentLocation) {
		mContentLocation = contentLocation;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * MIBenum of the text charset (106 for UTF-8), 0 when none is set.
	 */
	public int getCharset() {
		return mCharset;
	}

	public void setCharset(int charset) {
		mCharset = charset;
	}

	public byte[] getData() {
		return mData;
	}

	public void setData(byte[] data) {
		mData = data;
	}

	public Uri getDataUri() {
		return mDataUri;
	}

	public void setDataUri(Uri dataUri) {
		mDataUri = dataUri;
	}

	/**
	 * The name a reference to this part uses: its name, else its content location, else
	 * "cid:" and its content id.
	 */
	public String generateLocation() {
		if (mName != null) {
			return mName;
		}
		if (mContentLocation != null) {
			return mContentLocation;
		}
		return "cid:" + mContentId;
	}
}
