/*
 * Posts the app key, product, mode, android id and model through HttpClient's init request. On a
 * reply with rtn 0 it stores the client id, device id and server time in AssistManager before
 * reporting success. Two volatile flags track progress: init sets initializing and clears
 * initialized, every callback path clears initializing, and initialized is set only after the ids
 * are stored. Callers poll both flags before starting a session.
 */
package garvalix;

import android.content.Context;

import com.garretix.sdk.common.AssistManager;
import com.garretix.sdk.common.DeviceInfo;
import com.garretix.sdk.common.HttpClient;

import org.json.JSONObject;

/**
 * SDK init: registers this device with the SDK's HTTP API and keeps the client id it hands out.
 * The listener gets onError(QCIErr_INIT_SUCCESS, clientId, clientKey) or QCIErr_INITFAILED.
 */
public class CloudInit {
    private volatile boolean initializing = false;
    private volatile boolean initialized = false;

    public boolean isInitializing() {
        return initializing;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init(int mode, String appId, String productId, Context context, final ErrorListener listener) {
        // Clearing initialized means a repeated init is not reported as done until its own reply
        // succeeds.
        initializing = true;
        initialized = false;
        JSONObject params = new JSONObject();
        try {
            params.put("app_key", appId);
            params.put("product", productId);
            params.put("mode", mode);
            DeviceInfo device = DeviceInfo.create(context, context.getPackageName(), "");
            params.put("android_id", device.androidId);
            params.put("model", device.model);
        } catch (Exception e) {
            // A failure while building the body is only printed, and the request still goes out
            // with the fields already set.
            e.printStackTrace();
        }
        HttpClient.getInstance().requestInit(HttpClient.getInstance().getInitUrl(), productId, params, new HttpClient.Callback() {
            @Override
            public void onFailure(int code, String message) {
                initializing = false;
                listener.onError(ErrorCode.QCIErr_INITFAILED, "code:" + code + " message:" + message, "");
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A reply without rtn or client_id throws JSONException and ends in the catch
                    // below as QCIErr_INITFAILED, not as a server error.
                    if (json.getInt("rtn") != 0) {
                        initializing = false;
                        listener.onError(ErrorCode.QCIErr_REGISTER_SERVER_ERROR, "rtn:" + json.getInt("rtn"), "");
                        return;
                    }
                    String clientId = json.getString("client_id");
                    AssistManager.getInstance().setClientId(clientId);
                    AssistManager.getInstance().setDeviceId(json.optString("device_id"));
                    // When the reply has no server_time, the local clock is used instead.
                    AssistManager.getInstance().setServerTime(json.optLong("server_time", System.currentTimeMillis()));
                    // initialized is set before initializing is cleared, so a caller that sees
                    // initializing false also sees initialized true.
                    initialized = true;
                    initializing = false;
                    listener.onError(ErrorCode.QCIErr_INIT_SUCCESS, clientId, json.optString("client_key"));
                } catch (Exception e) {
                    initializing = false;
                    listener.onError(ErrorCode.QCIErr_INITFAILED, String.valueOf(e.getMessage()), "");
                }
            }
        });
    }
}
