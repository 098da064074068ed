package com.garretix.sdk.common;

import org.json.JSONObject;

/**
 * SDK state shared by the sessions: client, device and app ids, the server time, the current
 * session, and the stream, latency, attach and close reports.
 */
public class AssistManager {
    private static AssistManager instance;

    /** Session of the last start or attach; quality updates, pending commands and close use it. */
    public String sessionId;

    private String clientId;
    private String deviceId;
    private String appId;
    private String appCode;
    private long serverTimeOffset;
    private long actionTime;
    private String closeReason;
    private SdkListener listener;

    public static synchronized AssistManager getInstance() {
        if (instance == null) {
            instance = new AssistManager();
        }
        return instance;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setListener(SdkListener listener) {
        this.listener = listener;
    }

    /** The server's clock, kept from the offset that init measured. */
    public long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    public void setServerTime(long serverTime) {
        serverTimeOffset = serverTime - System.currentTimeMillis();
    }

    public void updateActionTime(long time) {
        actionTime = time;
    }

    /** Milliseconds since the last start or attach began: at the first frame, how long it took. */
    public long getActionElapsed() {
        return System.currentTimeMillis() - actionTime;
    }

    public void putSession(String sessionId, String appCode) {
        this.sessionId = sessionId;
        this.appCode = appCode;
    }

    /** Reports the stream a start was given. */
    public void putStreamInfo(String sessionId, String host, int port, int status, int type) {
        send(put(put(put(event("stream", sessionId), "addr", host + ":" + port), "status", status), "type", type));
    }

    public void clearSession() {
        sessionId = null;
        appCode = null;
    }

    public void setCloseReason(String reason) {
        closeReason = reason;
    }

    public void reportLatency(long latency) {
        send(put(event("latency", sessionId), "value", latency));
    }

    public void reportAttachTime(String sessionId, long time) {
        send(put(event("attach_time", sessionId), "value", time - actionTime));
    }

    public void reportCloseTime(String sessionId, long time) {
        send(put(put(event("close_time", sessionId), "value", time), "reason", closeReason));
    }

    private JSONObject event(String type, String sessionId) {
        JSONObject json = new JSONObject();
        put(json, "type", type);
        put(json, "session_id", sessionId);
        put(json, "client_id", clientId);
        put(json, "app_id", appId);
        put(json, "app", appCode);
        return json;
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
        return json;
    }

    private void send(JSONObject report) {
        HttpClient.getInstance().sendStat(report, "GARRETIX", null);
    }
}
