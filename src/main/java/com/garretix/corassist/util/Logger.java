package com.garretix.corassist.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The assistant's log: lines go to logcat under one tag; ErrorLogger also keeps them in a file. */
public class Logger {
    private static String tag = "CorAssist";

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void log(Object message) {
        write(String.valueOf(message));
    }

    public static void log(Object source, Object[] parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            text.append(part);
        }
        write(text.toString());
    }

    public static void log(Object source, String format, Object[] args) {
        write(String.format(format, args));
    }

    protected static void write(String text) {
        Log.i(tag, text);
        ErrorLogger.append(text);
    }

    /** Keeps the log lines in errors.log of the app's files once init has run. */
    public static class ErrorLogger extends Logger {
        private static File file;

        public static void init(Context context) {
            file = new File(context.getFilesDir(), "errors.log");
        }

        static synchronized void append(String text) {
            if (file == null) {
                return;
            }
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(text + "\n");
            } catch (IOException e) {
                Log.w(tag, "error log", e);
            }
        }
    }
}
