/*
 * Callback that reports upload progress as step of total and asks whether to keep going.
 */
package com.tm.mms.TeleMessageClientApp.utils;

public interface IGsonWriterProgress {
    void updateUploadProgress(int step, int total);
    boolean toContinue();
}
