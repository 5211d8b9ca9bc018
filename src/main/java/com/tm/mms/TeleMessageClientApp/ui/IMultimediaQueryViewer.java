/*
 * A single-method provider in which messageId chooses the item that the returned MultimediaShow
 * starts from.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaShow;

/**
 * Supplies the images and videos of the current thread for the swipe gallery, starting at the
 * given message.
 */
public interface IMultimediaQueryViewer {
    MultimediaShow getAllUri(long messageId);
}
