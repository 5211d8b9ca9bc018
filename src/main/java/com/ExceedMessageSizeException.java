/*
 * Unchecked and a ContentRestrictionException, so a handler for that parent also catches an
 * oversize message.
 */
package com;

/** The app's copy of AOSP Mms's ExceedMessageSizeException: the message would pass the size limit. */
public class ExceedMessageSizeException extends ContentRestrictionException {
    public ExceedMessageSizeException() {
        super();
    }

    public ExceedMessageSizeException(String message) {
        super(message);
    }
}
