package com.garretix.sdk.common;

import java.io.IOException;
import java.io.OutputStream;

/** Buffered stream data bound for a file; flush writes out what is held. */
public class DataWriter {
    private final OutputStream out;

    public DataWriter(OutputStream out) {
        this.out = out;
    }

    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
