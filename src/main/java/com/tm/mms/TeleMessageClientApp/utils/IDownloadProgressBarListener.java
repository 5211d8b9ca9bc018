/*
 * Callback that supplies a download's progress object and is told when its progress display
 * closes.
 */
package com.tm.mms.TeleMessageClientApp.utils;

public interface IDownloadProgressBarListener {
    TMProgress getProgress();
    void onCloseProgress();
}
