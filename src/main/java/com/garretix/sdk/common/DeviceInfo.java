/*
 * Collects a one-time snapshot of the device, OS, app and network into public fields; create fills
 * every field and nothing updates them later.
 */
package com.garretix.sdk.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

/** The client_info of start requests: this device, this app and its network. */
public class DeviceInfo {
    public String imei;
    public String androidId;
    public String mac;
    public String platform;
    public String app;
    public String ver;
    public String model;
    public String os;
    public String osv;
    public String androidVer;
    public String net;
    public String resolution;

    public static DeviceInfo create(Context context, String app, String ver) {
        DeviceInfo info = new DeviceInfo();
        info.imei = AssistApi.getImei(context);
        info.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Always empty, because no MAC address is read.
        info.mac = "";
        info.platform = "android";
        info.app = app;
        info.ver = ver;
        info.model = Build.MODEL;
        info.os = "android";
        info.osv = Build.VERSION.RELEASE;
        // Holds the numeric API level as text, while osv holds the release name.
        info.androidVer = String.valueOf(Build.VERSION.SDK_INT);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        // Example: the type name "WIFI" becomes "wifi", and a missing connectivity service or
        // active network gives "none".
        info.net = network == null || network.getTypeName() == null ? "none" : network.getTypeName().toLowerCase();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 1080 by 1920 pixels gives "1080x1920"; the current orientation decides which
        // number comes first.
        info.resolution = metrics.widthPixels + "x" + metrics.heightPixels;
        return info;
    }
}
