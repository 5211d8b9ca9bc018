/*
 * Subclass of ContentRestrictionException for a rejected media type, so handlers of that parent
 * catch it too.
 */
package com;

/** The app's copy of AOSP Mms's UnsupportContentTypeException: the media type cannot be attached. */
public class UnsupportContentTypeException extends ContentRestrictionException {
    public UnsupportContentTypeException() {
        super();
    }

    public UnsupportContentTypeException(String message) {
        super(message);
    }
}
