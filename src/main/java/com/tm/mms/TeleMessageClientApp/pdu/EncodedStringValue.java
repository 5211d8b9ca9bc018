package com.tm.mms.TeleMessageClientApp.pdu;

import java.nio.charset.StandardCharsets;

/**
 * A header value (address, subject) with its character set, as multimedia message headers carry
 * them.
 */
public class EncodedStringValue {
	/** MIBenum of UTF-8. */
	public static final int UTF_8 = 106;

	private final int mCharacterSet;
	private final byte[] mData;

	public EncodedStringValue(int charset, byte[] data) {
		if (data == null) {
			throw new NullPointerException("EncodedStringValue: Text-string is null.");
		}
		mCharacterSet = charset;
		mData = data.clone();
	}

	public EncodedStringValue(String data) {
		this(UTF_8, data.getBytes(StandardCharsets.UTF_8));
	}

	public int getCharacterSet() {
		return mCharacterSet;
	}

	public byte[] getTextString() {
		return mData.clone();
	}

	public String getString() {
		return new String(mData, StandardCharsets.UTF_8);
	}

	/**
	 * One value per string, or null for a null or empty array.
	 */
	public static EncodedStringValue[] encodeStrings(String[] array) {
		if (array == null || array.length == 0) {
			return null;
		}
		EncodedStringValue[] encoded = new EncodedStringValue[array.length];
		for (int i = 0; i < array.length; i++) {
			encoded[i] = new EncodedStringValue(array[i]);
		}
		return encoded;
	}

	@Override
	public String toString() {
		return getString();
	}
}
