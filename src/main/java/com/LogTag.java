/*
 * Formats debug and error messages and hands them to the app's logger, each tagged with the thread
 * that wrote it.
 */
package com;

import com.tm.logger.Log;

/**
 * The app's copy of AOSP Mms's LogTag: printf-style debug and error lines under the "Mms" tag, each
 * prefixed with the calling thread's id.
 */
public class LogTag {
    public static final String TAG = "Mms";

    public static void debug(String format, Object... args) {
        Log.d(TAG, logFormat(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, logFormat(format, args));
    }

    private static String logFormat(String format, Object... args) {
        // Arguments are formatted only when some are given, so a message with a literal % and no
        // arguments is logged as it is instead of failing in String.format.
        String text = args == null || args.length == 0 ? format : String.format(format, args);
        return "[" + Thread.currentThread().getId() + "] " + text;
    }
}
