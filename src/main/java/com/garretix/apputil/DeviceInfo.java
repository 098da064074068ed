package com.garretix.apputil;

/** This device as the account server knows it. */
public class DeviceInfo {

    public static String getDeviceId() {
        return DeviceUtils.getUniqueId();
    }

    /** The phone's IMEI where the app may read it, else "". */
    public static String getImei() {
        try {
            String imei = ((android.telephony.TelephonyManager) AppGlobals.context
                    .getSystemService(android.content.Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
