/*
 * Sends one request and hands the result to a callback. enqueue first looks in the static reply
 * cache, but only when forceRefresh was turned off, and otherwise calls send. send posts the form
 * and retries only on network failure. It caches a reply with code 0, then passes the reply to
 * deliver. deliver runs the store step, parses the data with Gson and hands the result to answer,
 * which posts the callback to the main looper. The cache is shared by every request and is keyed
 * by path and session; invalidate drops entries by path prefix.
 */
package com.garretix.cphone.core.net;

import android.os.Handler;
import android.os.Looper;

import com.garretix.cphone.core.ApiUrls;
import com.garretix.cphone.core.callback.ApiCallback;
import com.garretix.cphone.core.model.ApiResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One call of the account and cloud server: a form POST to CLOUD_URL + path, answered with
 * {"code", "msg", "data"}. The data is handed to the session's store step and, parsed as T, to
 * the callback on the main thread. Without forceRefresh a request answers from its last
 * successful reply in the same session, until a store invalidates it.
 */
public class ApiRequest<T> {
    /** What the session keeps of a successful reply. */
    public interface Store {
        void keep(JsonElement data);
    }

    /**
     * Holds the whole reply object, so a cache hit goes through deliver exactly like a fresh
     * reply, including the store step.
     */
    private static final Map<String, JsonObject> CACHE = new ConcurrentHashMap<>();
    /**
     * OkHttp calls back on its own threads, so callbacks are posted here to reach the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String path;
    private final Type type;
    /**
     * A LinkedHashMap keeps the caller's order of parameters in the form body.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private Store store;
    private int retryTimes;
    /**
     * Defaults to true, so the cache is only read after setForceRefresh(false).
     */
    private boolean forceRefresh = true;

    public ApiRequest(String path, Type type, Map<String, String> params) {
        this.path = path;
        this.type = type;
        this.params.putAll(params);
    }

    public ApiRequest<T> keep(Store store) {
        this.store = store;
        return this;
    }

    public ApiRequest<T> setRetryTimes(int times) {
        retryTimes = times;
        return this;
    }

    public ApiRequest<T> setForceRefresh(boolean force) {
        forceRefresh = force;
        return this;
    }

    /** Forgets the cached replies of the paths that start with prefix. */
    public static void invalidate(String prefix) {
        // Removing keys from a ConcurrentHashMap during this loop is allowed. For example,
        // invalidate("profile") removes both "profile#s1" and "profileEdit#s2", whatever their
        // session.
        for (String key : CACHE.keySet()) {
            if (key.startsWith(prefix)) {
                CACHE.remove(key);
            }
        }
    }

    public void enqueue(final ApiCallback<T> callback) {
        JsonObject cached = forceRefresh ? null : CACHE.get(cacheKey());
        if (cached != null) {
            deliver(cached, callback);
            return;
        }
        send(retryTimes, callback);
    }

    /** Replies are kept per path and session: one session's reply is never another's. */
    private String cacheKey() {
        // With no "session" parameter the key ends in "#null", so every sessionless request to a
        // path shares one entry.
        return path + "#" + params.get("session");
    }

    private void send(final int retriesLeft, final ApiCallback<T> callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are sent as empty fields.
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        Request request = new Request.Builder().url(ApiUrls.CLOUD_URL + path).post(form.build()).build();
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only transport failures are retried; a reply with a nonzero code is not. With
                // retryTimes 2 there are up to three attempts before the callback gets code -1.
                if (retriesLeft > 0) {
                    send(retriesLeft - 1, callback);
                } else {
                    answer(callback, new ApiResponse(-1, String.valueOf(e.getMessage())), null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JsonObject reply;
                try {
                    // A body that is not a JSON object becomes code -1, with the HTTP status in
                    // the message.
                    reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
                } catch (RuntimeException e) {
                    answer(callback, new ApiResponse(-1, "bad reply: " + response.code()), null);
                    return;
                }
                // Only success replies are cached, so a failed call asks the server again next
                // time.
                if (reply.get("code").getAsInt() == 0) {
                    CACHE.put(cacheKey(), reply);
                }
                deliver(reply, callback);
            }
        });
    }

    private void deliver(JsonObject reply, ApiCallback<T> callback) {
        ApiResponse response = new ApiResponse(reply.get("code").getAsInt(),
                reply.has("msg") ? reply.get("msg").getAsString() : "");
        JsonElement data = reply.get("data");
        // The store step runs before the callback is posted, so session state is already updated
        // when the callback runs.
        if (response.isSuccess() && store != null && data != null) {
            store.keep(data);
        }
        T result = null;
        // A type of Void.class skips parsing, and any failure leaves the result null.
        if (response.isSuccess() && data != null && type != Void.class) {
            result = new Gson().fromJson(data, type);
        }
        answer(callback, response, result);
    }

    private static <R> void answer(final ApiCallback<R> callback, final ApiResponse response, final R result) {
        // A null callback makes the call fire-and-forget; caching and the store step still happen.
        if (callback == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(response, result);
            }
        });
    }
}
