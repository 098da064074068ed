/*
 * Shares one OkHttpClient among all callers, so its connection pool and threads are reused.
 * Connecting gives up after 10 seconds and reading after 20.
 */
package com.garretix.cphone.core.net;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The one HTTP client of the app. */
public class HttpClient {
    private static final HttpClient instance = new HttpClient();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();

    public static HttpClient getInstance() {
        return instance;
    }

    public Call newCall(Request request) {
        return client.newCall(request);
    }
}
