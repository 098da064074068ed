/*
 * Posts a non-empty text message together with the shared request parameters as one form request.
 * The send runs asynchronously and its result is ignored.
 */
package com.garretix.cphone.upload;

import android.text.TextUtils;

import com.garretix.cphone.core.net.HttpClient;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class ContentReporter {
    public final static void report(final String message) {
        // Null or empty messages send nothing.
        if (!TextUtils.isEmpty(message)) {
            Map<String, String> params = RequestParams.commonParams();
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, String> each : params.entrySet()) {
                body.add(each.getKey(), each.getValue());
            }
            // "content" is added after the common parameters, so it comes last in the encoded
            // form.
            body.add("content", message);
            Request request = new Request.Builder()
                    .url("https://api.example/report.php")
                    .post(body.build())
                    .build();
            HttpClient http = HttpClient.getInstance();
            http.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing the response frees the connection, because the body is not needed.
                    response.close();
                }
            });
        }
    }
}
