/*
 * A checked exception with an optional message, so callers must catch or declare it.
 */
package com.tm.mms.TeleMessageClientApp.data.vcard;

public class VCardException extends Exception {

	
	public VCardException() {
		super();
	}

	public VCardException(String message) {
		super(message);
	}		
}
