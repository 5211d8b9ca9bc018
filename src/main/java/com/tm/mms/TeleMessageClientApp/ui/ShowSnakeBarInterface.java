/*
 * Declares one callback, showSnackBar, which takes no arguments and returns nothing.
 */
package com.tm.mms.TeleMessageClientApp.ui;

public interface ShowSnakeBarInterface {
	public abstract void showSnackBar();
}
