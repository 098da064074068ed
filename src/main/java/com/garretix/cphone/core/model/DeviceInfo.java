/*
 * Holds one cloud device as read from JSON. Its id and name start as empty strings. The level
 * field matches at most one of the three level checks, and a value outside 0 to 2 matches none of
 * them.
 */
package com.garretix.cphone.core.model;

import com.google.gson.annotations.SerializedName;

/** One cloud device of the user. */
public class DeviceInfo {
    @SerializedName("device_id")
    private String deviceId = "";
    private String name = "";
    @SerializedName("need_sync")
    private boolean needSync;
    /** The service level the device is rented at: 0 ordinary, 1 VIP, 2 SVIP. */
    private int level;
    /**
     * Starts as an empty list, so getConfigCount gives 0 for a device with no settings.
     */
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

    public boolean isOrdinaryUser() {
        return level == 0;
    }

    public boolean isVipUser() {
        return level == 1;
    }

    public boolean isSvipUser() {
        return level == 2;
    }

    public int getConfigCount() {
        return configs.size();
    }
}
