/*
 * Builds request addresses from CLOUD_URL, which starts at the release base. setDevEnvironment
 * switches it between the release and test bases and sets DeviceMode's intranet flag to match.
 * Each builder reads CLOUD_URL when called, so an address built before a switch keeps the old
 * base.
 */
package com.garretix.cphone.core;

/** The account and cloud server's addresses. */
public class ApiUrls {
    private static final String RELEASE_URL = "http://api.example/cloud/";
    private static final String DEV_URL = "http://dev.api.example/cloud/";

    public static String CLOUD_URL = RELEASE_URL;

    public static void setDevEnvironment(boolean dev) {
        CLOUD_URL = dev ? DEV_URL : RELEASE_URL;
        DeviceMode.setIntranet(dev);
    }

    /** The version check of this install. */
    public static String buildUrl(String deviceId, String sessionId, String channel, String version) {
        return CLOUD_URL + "version?device=" + deviceId + "&session=" + sessionId + "&channel=" + channel + "&version=" + version;
    }

    public static String getAppInfoUrl() {
        return CLOUD_URL + "app_info";
    }

    public static String getBackupUrl() {
        return CLOUD_URL + "backup";
    }

    public static String getReceiveVipUrl() {
        return CLOUD_URL + "vip";
    }
}
