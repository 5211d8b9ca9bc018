package com.tm.mms.TeleMessageClientApp.model;

import android.content.ContentResolver;
import android.content.Context;

import com.ContentRestrictionException;

public interface ContentRestriction {
    void checkMessageSize(int dataSize, int mmsSize, ContentResolver resolver,Context context)
            throws ContentRestrictionException;
    void checkImageContentType(String contentType) throws ContentRestrictionException;
    void checkAudioContentType(String contentType) throws ContentRestrictionException;
    void checkVideoContentType(String contentType) throws ContentRestrictionException;
    void checkResolution(int width, int height) throws ContentRestrictionException;
}
