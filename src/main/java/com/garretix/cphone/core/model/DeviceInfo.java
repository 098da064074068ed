package com.garretix.cphone.core.model;

import com.google.gson.annotations.SerializedName;

/** One cloud device of the user. */
public class DeviceInfo {
    @SerializedName("device_id")
    private String deviceId = "";
    private String name = "";
    @SerializedName("need_sync")
    private boolean needSync;
    private ConfigList configs = new ConfigList();

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public boolean needSync() {
        return needSync;
    }

    public ConfigList getConfigs() {
        return configs;
    }

    public int getConfigCount() {
        return configs.size();
    }
}
