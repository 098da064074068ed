/*
 * Wraps one OkHttpClient in a lazily built singleton. Every request method, the named ones as well
 * as stat and status, funnels into post. post sends the JSON as the body, puts the caller's via
 * value in an X-Via header, and turns the response into onSuccess or onFailure.
 */
package com.garretix.sdk.common;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's HTTP API: every request posts a JSON body and answers on OkHttp's thread.
 */
public class HttpClient {
    private static final String BASE_URL = "http://cloud.sdk.example/api/";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static HttpClient instance;

    /**
     * One client serves every call, with 10 s to connect and 15 s to read.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();

    public interface Callback {
        void onFailure(int code, String message);

        void onSuccess(String response);
    }

    /**
     * Synchronized, so two threads can't each build an instance.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public String getInitUrl() {
        return BASE_URL + "init";
    }

    public String getStartUrl() {
        return BASE_URL + "start";
    }

    public String getSharedStartUrl() {
        return BASE_URL + "shared_start";
    }

    public String getAttachUrl() {
        return BASE_URL + "attach";
    }

    public String getDetachUrl() {
        return BASE_URL + "detach";
    }

    public String getCloseUrl() {
        return BASE_URL + "close";
    }

    public String getStopUrl() {
        return BASE_URL + "stop";
    }

    public void requestInit(String url, String via, JSONObject params, Callback callback) {
        // Each request method is a plain post to the url the caller passes, such as getInitUrl().
        post(url, via, params, callback);
    }

    public void requestStart(String url, String via, JSONObject params, Callback callback) {
        post(url, via, params, callback);
    }

    public void requestAttach(String url, String via, JSONObject params, Callback callback) {
        post(url, via, params, callback);
    }

    public void requestDetach(String url, String via, JSONObject params, Callback callback) {
        post(url, via, params, callback);
    }

    public void requestClose(String url, String via, JSONObject params, Callback callback) {
        post(url, via, params, callback);
    }

    public void requestStop(String url, String via, JSONObject params, Callback callback) {
        post(url, via, params, callback);
    }

    public void sendStat(JSONObject stat, String via, Callback callback) {
        // The callback may be null here, because post checks for it.
        post(BASE_URL + "stat", via, stat, callback);
    }

    public void sendStatus(JSONObject status, String via, Callback callback) {
        post(BASE_URL + "status", via, status, callback);
    }

    /** HTTP errors report their status code, network errors -2. */
    private void post(String url, String via, JSONObject params, final Callback callback) {
        Request request = new Request.Builder().url(url).header("X-Via", via)
                .post(RequestBody.create(JSON, params.toString())).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    // String.valueOf turns a null exception message into "null".
                    callback.onFailure(-2, String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the null-callback check, so it is consumed and closed
                // even when no callback is set.
                String body = response.body().string();
                if (callback == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    callback.onSuccess(body);
                } else {
                    // For a non-2xx reply, the status code and the error body go to onFailure, for
                    // example 500 with the server's text.
                    callback.onFailure(response.code(), body);
                }
            }
        });
    }
}
