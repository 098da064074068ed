/*
 * Each log call goes through write, which drops lines below the current level, prints the rest to
 * logcat and appends them to the current day's file once a folder is set. setLogPath has to be
 * called before init, because init looks for older files only in the folder already set. At init,
 * each earlier file is handed to the uploader with a callback that deletes the file on success; a
 * failed file stays behind and is offered again at the next init. All file writes are serialised
 * by the synchronized write.
 */
package com.garretix.apputil.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: logcat under one tag, and from setLogPath on a file a day in that folder. At
 * init the uploader gets each earlier day's file, which goes once its upload succeeded.
 */
public class Logger {
    private static String tag = "CPhone";
    /**
     * Android's priority constants grow with severity (DEBUG 3, INFO 4, WARN 5, ERROR 6), and
     * write compares against this threshold.
     */
    private static int level = Log.DEBUG;
    /**
     * Null means logcat only: write skips the file and uploadEarlierLogs finds nothing.
     */
    private static String logPath;
    private static LogUploadable uploader;

    public static void init(Context context, int minLevel, LogUploadable logUploader) {
        level = minLevel;
        uploader = logUploader;
        uploadEarlierLogs();
    }

    private static void uploadEarlierLogs() {
        // listFiles gives null for a missing or unreadable folder, which is treated like having no
        // folder.
        File[] files = logPath == null || uploader == null ? null : new File(logPath).listFiles();
        if (files == null) {
            return;
        }
        String today = todayFile().getName();
        for (File file : files) {
            // Names are zero-padded year-month-day, so comparing them as text orders them by date;
            // today's file, which is still being written, and any later-named files are left
            // alone.
            if (file.isFile() && file.getName().endsWith(".log") && file.getName().compareTo(today) < 0) {
                uploader.uploadAppLog(file.getPath(), new UploadCallback() {
                    @Override
                    public void onUploaded(String path, boolean succeeded) {
                        // On failure the file is kept for the next init.
                        if (succeeded) {
                            new File(path).delete();
                        }
                    }
                });
            }
        }
    }

    public static void setLevel(int minLevel) {
        level = minLevel;
    }

    public static void setLogPath(String path) {
        logPath = path;
    }

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void debug(String msg) {
        write(Log.DEBUG, null, msg);
    }

    public static void debug(String from, String msg) {
        write(Log.DEBUG, from, msg);
    }

    /**
     * The string is formatted before write checks the level, so the formatting cost is paid even
     * for a line that is then dropped.
     */
    public static void debugFormat(String from, String format, Object... args) {
        write(Log.DEBUG, from, String.format(format, args));
    }

    public static void info(String msg) {
        write(Log.INFO, null, msg);
    }

    public static void info(String from, String msg) {
        write(Log.INFO, from, msg);
    }

    public static void info(String from, Object[] parts) {
        write(Log.INFO, from, join(parts));
    }

    public static void info(String from, String format, Object... args) {
        write(Log.INFO, from, String.format(format, args));
    }

    public static void warn(String from, String msg) {
        write(Log.WARN, from, msg);
    }

    public static void error(String from, String msg) {
        write(Log.ERROR, from, msg);
    }

    public static void error(Throwable e) {
        write(Log.ERROR, null, Log.getStackTraceString(e));
    }

    public static void logException(Throwable e) {
        error(e);
    }

    public static void logDebug(String msg) {
        debug(msg);
    }

    public static void logDebug(String from, Object[] parts) {
        write(Log.DEBUG, from, join(parts));
    }

    public static void logDebug(String from, String format, Object... args) {
        debugFormat(from, format, args);
    }

    public static void logInfo(String msg) {
        info(msg);
    }

    public static void logInfo(String from, Object[] parts) {
        info(from, parts);
    }

    public static void logInfo(String from, String format, Object... args) {
        info(from, format, args);
    }

    /**
     * Parts are joined with no separator, and a null part is written as "null".
     */
    private static String join(Object[] parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            text.append(part);
        }
        return text.toString();
    }

    private static File todayFile() {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and
        // this is also called from outside the synchronized write.
        return new File(logPath, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log");
    }

    private static synchronized void write(int priority, String from, String msg) {
        // For example, with level WARN (5) an info line (4) is dropped.
        if (priority < level) {
            return;
        }
        // With no source given, the line is just the message; otherwise it becomes "source:
        // message".
        String text = from == null ? msg : from + ": " + msg;
        Log.println(priority, tag, text);
        if (logPath != null) {
            // Opening in append mode with a path worked out per line means the first line after
            // midnight starts the next day's file.
            try (FileWriter out = new FileWriter(todayFile(), true)) {
                // Each file line starts with the time to the millisecond, then the same text sent
                // to logcat.
                out.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + text + "\n");
            } catch (IOException ignored) {
                // logging must not fail the caller
            }
        }
    }
}
