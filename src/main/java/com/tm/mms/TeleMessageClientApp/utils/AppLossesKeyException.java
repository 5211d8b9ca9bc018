/*
 * Checked exception with no fields, messages or methods of its own.
 */
package com.tm.mms.TeleMessageClientApp.utils;

public class AppLossesKeyException extends Exception  {
}
