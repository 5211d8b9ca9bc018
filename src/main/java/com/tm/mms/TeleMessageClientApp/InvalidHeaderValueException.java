/*
 * Checked MmsException subtype with only the no-argument and message constructors, so no cause can
 * be attached.
 */
package com.tm.mms.TeleMessageClientApp;

public class InvalidHeaderValueException extends MmsException{
    private static final long serialVersionUID = -2053384496042052262L;

    public InvalidHeaderValueException() {
        super();
    }

    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
