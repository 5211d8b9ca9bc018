/*
 * Contract for a component that reports its size, can be reset, and shows or hides by a boolean.
 */
package com.tm.mms.TeleMessageClientApp.ui;

public interface ViewInterface {
    int getHeight();

    int getWidth();

    void reset();

    void setVisibility(boolean isVisible);
}
