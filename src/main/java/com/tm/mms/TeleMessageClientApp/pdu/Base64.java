package com.tm.mms.TeleMessageClientApp.pdu;

/**
 * Decodes Base64 text as found in vCard PHOTO values, which may be folded over several lines.
 */
public class Base64 {
	private Base64() {
	}

	/**
	 * Drops every byte outside the Base64 alphabet (line breaks, spaces) and decodes the rest.
	 * Returns an empty array when nothing valid remains.
	 */
	public static byte[] decodeBase64(byte[] base64Data) {
		if (base64Data == null) {
			return new byte[0];
		}
		byte[] clean = new byte[base64Data.length];
		int length = 0;
		for (byte b : base64Data) {
			if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
					|| b == '+' || b == '/' || b == '=') {
				clean[length++] = b;
			}
		}
		if (length == 0) {
			return new byte[0];
		}
		try {
			return android.util.Base64.decode(clean, 0, length, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
