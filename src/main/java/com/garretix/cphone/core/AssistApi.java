/*
 * Sends one app package to the cloud server as a multipart form and tracks the name and status of
 * the last upload in one shared instance. upload marks the status as uploading, starts
 * UploadService, and enqueues the request on the shared HTTP client. The file part counts bytes as
 * they are written and posts progress, and the HTTP callback settles the result through complete.
 * Callbacks sit in a copy-on-write list, so one may be added or removed while a post walks it;
 * each post runs them on the main thread.
 */
package com.garretix.cphone.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.core.model.ApiResponse;
import com.garretix.cphone.core.net.HttpClient;
import com.garretix.cphone.service.UploadService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Uploads an app's package to the current cloud device; UploadService shows the progress, which
 * every UploadCallback gets on the main thread.
 */
public class AssistApi {
    /**
     * S_Idle holds only until the first upload; after that the status is uploading, then succeeded
     * or failed, and never returns to idle.
     */
    public enum UploadStatus {
        S_Idle,
        S_Uploading,
        S_Fail,
        S_Succeed
    }

    public interface UploadCallback {
        void onProgress(String apkPath, long uploaded, long total);

        void onComplete(String apkPath, ApiResponse result);
    }

    private static final AssistApi instance = new AssistApi();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final List<UploadCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Written from the HTTP callback thread in complete and read by screens, hence volatile.
     */
    private volatile UploadStatus status = UploadStatus.S_Idle;
    private volatile String appName = "";

    public static AssistApi getInstance() {
        return instance;
    }

    public void addUploadCallback(UploadCallback callback) {
        callbacks.add(callback);
    }

    public void removeUploadCallback(UploadCallback callback) {
        callbacks.remove(callback);
    }

    public String getAppName() {
        return appName;
    }

    public UploadStatus getUploadStatus() {
        return status;
    }

    /**
     * A second call while one runs overwrites the name and status; progress and results of both
     * reach the same callbacks, told apart only by apkPath.
     */
    public void upload(Context context, final String apkPath, String name) {
        appName = name;
        status = UploadStatus.S_Uploading;
        context.startService(new Intent(context, UploadService.class));
        final File apk = new File(apkPath);
        RequestBody file = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/vnd.android.package-archive");
            }

            @Override
            public long contentLength() {
                // Must equal the bytes writeTo sends, because it becomes the file part's declared
                // length.
                return apk.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = apk.length();
                // Wraps the request sink so each chunk passed down is counted. A 1000-byte file
                // sent as chunks of 600 and 400 gives callbacks 600 and then 1000, each out of
                // 1000.
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long sent;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        sent += byteCount;
                        final long uploaded = sent;
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                for (UploadCallback callback : callbacks) {
                                    callback.onProgress(apkPath, uploaded, total);
                                }
                            }
                        });
                    }
                });
                counting.writeAll(Okio.source(apk));
                // flush pushes the last buffered bytes through the counting sink, so the final
                // progress reaches the total.
                counting.flush();
            }
        };
        AppSession session = AppSession.getInstance();
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("session", session.getSessionId())
                .addFormDataPart("device_id", session.getVirtualId())
                .addFormDataPart("app_name", name)
                .addFormDataPart("file", apk.getName(), file).build();
        Request request = new Request.Builder().url(ApiUrls.CLOUD_URL + "upload_app").post(body).build();
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure becomes code -1 with the exception's message, or the text
                // "null" when it has none.
                complete(apkPath, new ApiResponse(-1, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                // Success needs both a 2xx status and a body containing a code of 0; otherwise the
                // result keeps the HTTP status and the body text for the callbacks.
                complete(apkPath, response.isSuccessful() && text.contains("\"code\":0")
                        ? new ApiResponse(0, "") : new ApiResponse(response.code(), text));
            }
        });
    }

    private void complete(final String apkPath, final ApiResponse result) {
        // The status changes on the HTTP thread before the post, so a screen may read the final
        // status before its callback runs.
        status = result.isSuccess() ? UploadStatus.S_Succeed : UploadStatus.S_Fail;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                for (UploadCallback callback : callbacks) {
                    callback.onComplete(apkPath, result);
                }
            }
        });
    }
}
