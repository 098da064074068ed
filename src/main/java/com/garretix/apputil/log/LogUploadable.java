package com.garretix.apputil.log;

/** Sends a log file somewhere; Logger hands it the files it has written. */
public interface LogUploadable {
    void uploadAppLog(String path, UploadCallback callback);
}
