/*
 * Progress sink that receives a maximum value and the current progress as integers.
 */
package com.tm.mms.TeleMessageClientApp.utils;

public interface ITMProgress{
    void setProgress(int m);
    void setMax(int m);
}
