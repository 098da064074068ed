/*
 * Keeps one shared writer whose write call appends text to a file per name, creating the folder
 * when needed.
 */
package com.garretix.sdk.common;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Appends SDK log lines to garretix/&lt;name&gt;.log on external storage. */
public class LogWriter {
    private static final LogWriter instance = new LogWriter();

    public static LogWriter getInstance() {
        return instance;
    }

    /**
     * Synchronized, so lines from different threads don't interleave.
     */
    public synchronized void write(String name, String text) {
        File dir = new File(Environment.getExternalStorageDirectory(), "garretix");
        dir.mkdirs();
        // Opened in append mode, and no newline is added, so callers must end their own lines.
        try (FileWriter writer = new FileWriter(new File(dir, name + ".log"), true)) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
