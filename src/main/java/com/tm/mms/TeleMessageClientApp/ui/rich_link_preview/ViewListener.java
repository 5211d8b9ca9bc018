/*
 * RichLinkViewTwitter.setLink always passes true to onSuccess, and a stale load calls neither
 * method.
 */
package com.tm.mms.TeleMessageClientApp.ui.rich_link_preview;

/**
 * Result of loading a link preview. onError may be called on a background thread.
 */
public interface ViewListener {
    void onSuccess(boolean status);

    void onError(Exception e);
}
