package com.garretix.cphone.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a ConfigList: a setting of a cloud device (key, value, used), an app of the desktop
 * or a running task (key = package, app name, host, session, P value, icon).
 */
public class ConfigItem {
    private String key;
    private String value;
    private boolean used;
    @SerializedName("app_name")
    private String appName;
    @SerializedName("host_name")
    private String hostName;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("p_value")
    private int pValue;
    @SerializedName("icon_url")
    private String iconUrl;
    private boolean available;

    public ConfigItem() {
    }

    ConfigItem(String key, String appName, int pValue) {
        this.key = key;
        this.appName = appName;
        this.pValue = pValue;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isUsed() {
        return used;
    }

    public String getAppName() {
        return appName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getPValue() {
        return pValue;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isAvailable() {
        return available;
    }
}
