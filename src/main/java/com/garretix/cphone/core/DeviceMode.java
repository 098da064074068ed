package com.garretix.cphone.core;

import com.garretix.cphone.base.ThisApplication;

/**
 * How this build runs: the pro edition signs devices in by account (account mode, device
 * settings); the personal edition signs users in by phone and SMS code. The intranet mode points
 * at the test servers.
 */
public class DeviceMode {
    private static boolean intranet = false;

    public static boolean isProEdition() {
        ThisApplication app = ThisApplication.getInstance();
        return app != null && app.isProEdition();
    }

    /** The personal edition, where a free user may try apps. */
    public static boolean isFreeMode() {
        return !isProEdition();
    }

    public static boolean isIntranet() {
        return intranet;
    }

    static void setIntranet(boolean value) {
        intranet = value;
    }
}
