/*
 * Wraps the device list of a reply. The list starts empty rather than null, so callers can iterate
 * it directly.
 */
package com.garretix.cphone.core.model;

import java.util.ArrayList;
import java.util.List;

/** The user's cloud devices. */
public class DeviceListResponse {
    private List<DeviceInfo> devices = new ArrayList<>();

    public List<DeviceInfo> getDevices() {
        return devices;
    }
}
