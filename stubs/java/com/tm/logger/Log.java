// A small stand-in for com.tm.logger (the maker's logging library), which is not served by any
// registry here. Every level goes to android.util.Log; once createInstance has run, lines are also
// appended to files/logs/log.txt (rolled to log_old.txt past 1 MB), which getLogFileAsString and
// getAttachmentsLog read back for the issue report.
package com.tm.logger;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Log {
    private static final String LOG_DIR = "logs";
    private static final String LOG_FILE = "log.txt";
    private static final String OLD_FILE = "log_old.txt";
    private static final String DEFAULT_ZIP = "log.zip";
    private static final long MAX_SIZE = 1024 * 1024;
    private static final int CHUNK = 4000;
    private static final char[] LEVELS = {'?', '?', 'V', 'D', 'I', 'W', 'E', 'A'};

    private static final SimpleDateFormat TIME = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private static File sFilesDir;
    private static File sDir;
    private static Writer sWriter;

    private Log() {
    }

    public static synchronized void createInstance(Context context) {
        if (sDir != null || context == null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File dir = new File(app.getFilesDir(), LOG_DIR);
        if (dir.isDirectory() || dir.mkdirs()) {
            sFilesDir = app.getFilesDir();
            sDir = dir;
        }
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        write(android.util.Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        write(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
        write(android.util.Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        write(android.util.Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        write(android.util.Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
        write(android.util.Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        write(android.util.Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        write(android.util.Log.ERROR, tag, msg, tr);
    }

    /** Network bodies can exceed logcat's line limit: logcat gets them in chunks, the file whole. */
    public static void bigNetworkTrace(String tag, String msg) {
        String text = String.valueOf(msg);
        for (int start = 0; start < text.length(); start += CHUNK) {
            android.util.Log.d(tag, text.substring(start, Math.min(text.length(), start + CHUNK)));
        }
        write(android.util.Log.DEBUG, tag, text, null);
    }

    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /** The rolled and the current log file, oldest first, as one string ("" before createInstance). */
    public static synchronized String getLogFileAsString() {
        if (sDir == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (File f : new File[]{new File(sDir, OLD_FILE), new File(sDir, LOG_FILE)}) {
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    sb.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    android.util.Log.w("Log", "cannot read " + f, e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Zips the log files into files/zipName ("log.zip" when null), each entry prefixed with the
     * user name. Returns "zip" -> that file; an empty map before createInstance or when zipping fails.
     */
    public static synchronized Map<String, File> getAttachmentsLog(String zipName, String userName) {
        Map<String, File> result = new HashMap<>();
        if (sDir == null) {
            return result;
        }
        String prefix = userName == null || userName.isEmpty() ? "" : userName.replaceAll("[^A-Za-z0-9@._-]", "_") + "_";
        File zip = new File(sFilesDir, zipName != null ? zipName : DEFAULT_ZIP);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : new File[]{new File(sDir, OLD_FILE), new File(sDir, LOG_FILE)}) {
                if (f.isFile()) {
                    out.putNextEntry(new ZipEntry(prefix + f.getName()));
                    try (InputStream in = new FileInputStream(f)) {
                        out.write(in.readAllBytes());
                    }
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            android.util.Log.e("Log", "cannot zip the log", e);
            zip.delete();
            return result;
        }
        result.put("zip", zip);
        return result;
    }

    /** Removes rolled logs and earlier zips; the current log file stays. */
    public static synchronized void deleteOldFiles(Context context) {
        createInstance(context);
        if (sDir == null) {
            return;
        }
        File[] files = sDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().equals(LOG_FILE)) {
                    f.delete();
                }
            }
        }
        new File(sFilesDir, DEFAULT_ZIP).delete();
    }

    private static synchronized void write(int level, String tag, String msg, Throwable tr) {
        if (sDir == null) {
            return;
        }
        try {
            if (sWriter == null) {
                sWriter = new FileWriter(new File(sDir, LOG_FILE), true);
            }
            sWriter.write(TIME.format(new Date()) + " " + android.os.Process.myPid() + " " + Thread.currentThread().getId()
                    + " " + LEVELS[level] + "/" + tag + ": " + msg + "\n");
            if (tr != null) {
                sWriter.write(android.util.Log.getStackTraceString(tr) + "\n");
            }
            sWriter.flush();
            File current = new File(sDir, LOG_FILE);
            if (current.length() > MAX_SIZE) {
                sWriter.close();
                sWriter = null;
                File old = new File(sDir, OLD_FILE);
                old.delete();
                current.renameTo(old);
            }
        } catch (IOException e) {
            android.util.Log.w("Log", "cannot write the log file", e);
            closeWriter();
        }
    }

    private static void closeWriter() {
        try {
            if (sWriter != null) {
                sWriter.close();
            }
        } catch (IOException ignored) {
        }
        sWriter = null;
    }
}
