/*
 * Unchecked base exception for broken MMS content limits; the size and content-type exceptions
 * extend it, so one catch covers both.
 */
package com;

/** The app's copy of AOSP Mms's ContentRestrictionException: content breaks an MMS restriction. */
public class ContentRestrictionException extends RuntimeException {
    public ContentRestrictionException() {
        super();
    }

    public ContentRestrictionException(String message) {
        super(message);
    }
}
