/*
 * Checked exception base with the four usual constructors (none, message, cause, message plus
 * cause); InvalidHeaderValueException extends it.
 */
package com.tm.mms.TeleMessageClientApp;

public class MmsException extends Exception {

    private static final long serialVersionUID = -7323249827281485390L;

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }

    public MmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
