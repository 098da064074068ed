package com.garretix.cphone.update;

import com.garretix.cphone.core.model.ApiResponse;

/** Progress (0..1) and result of an update download, on the main thread. */
public interface DownloadListener {
    void onProgress(float progress);

    void onResult(ApiResponse response, String localPath);
}
