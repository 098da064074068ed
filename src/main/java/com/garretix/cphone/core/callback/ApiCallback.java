package com.garretix.cphone.core.callback;

import com.garretix.cphone.core.model.ApiResponse;

/** Answer of an ApiRequest, on the main thread. */
public interface ApiCallback<T> {
    void onResult(ApiResponse response, T result);
}
