/*
 * Creates folders and writes a whole input stream to a file, reading the stream fully into memory
 * first with readAll.
 */
package com.garretix.apputil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static boolean createDirectory(String path) {
        File dir = new File(path);
        // Checking isDirectory first matters because mkdirs returns false when the folder already
        // exists, so an existing folder still gives true.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Copies the stream into the file and closes the stream. */
    public static void saveToFile(String path, InputStream in) throws IOException {
        File file = new File(path);
        // The result is not checked, so a folder that could not be made shows up as the
        // FileOutputStream's exception.
        createDirectory(file.getParent());
        // Naming the caller's stream as a resource means both it and the file are closed, even
        // when writing throws.
        try (InputStream source = in; FileOutputStream out = new FileOutputStream(file)) {
            out.write(readAll(source));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
