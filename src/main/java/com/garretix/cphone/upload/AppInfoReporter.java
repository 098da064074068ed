/*
 * Collects the current user's and device's identity from the session, device info and application,
 * then posts it as form fields to the app-info endpoint. The request runs asynchronously, and its
 * outcome is discarded.
 */
package com.garretix.cphone.upload;

import com.garretix.apputil.DeviceInfo;
import com.garretix.cphone.core.ApiUrls;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.core.net.HttpClient;
import com.garretix.cphone.base.ThisApplication;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class AppInfoReporter {
    public static void reportAppInfo() {
        AppSession appSession = AppSession.getInstance();
        String phone = appSession.getUserInfo().getUserName();
        String imei = DeviceInfo.getImei();
        String uid = appSession.getUid();
        String clientId = appSession.getClientId();
        String virtualId = appSession.getVirtualId();
        String version = ThisApplication.getInstance().getVersion();
        String channel = ThisApplication.getInstance().getChannel();
        // The field names here use their own spelling, such as "phone" and "client_id", not the
        // keys that RequestParams.commonParams() uses.
        FormBody.Builder builder = new FormBody.Builder()
                .add("version", version)
                .add("channel", channel)
                .add("phone", phone)
                .add("imei", imei)
                .add("uid", uid)
                .add("client_id", clientId)
                .add("virtual_id", virtualId);
        FormBody formBody = builder.build();
        Request request = new Request.Builder()
                .url(ApiUrls.getAppInfoUrl())
                .post(formBody)
                .build();
        // enqueue returns at once. OkHttp runs the callbacks later on one of its own threads.
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read. Closing the response releases its connection back to the
                // client.
                response.close();
            }
        });
    }
}
