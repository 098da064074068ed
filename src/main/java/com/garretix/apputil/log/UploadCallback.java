/*
 * The result of an upload: the file's path and whether the upload succeeded.
 */
package com.garretix.apputil.log;

public interface UploadCallback {
    void onUploaded(String path, boolean succeeded);
}
