package com.garretix.apputil;

import android.provider.Settings;

public class DeviceUtils {

    /** A stable id of this device: its Android id. */
    public static String getUniqueId() {
        String id = Settings.Secure.getString(AppGlobals.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
