/*
 * Answers questions about the active network through one eager singleton that queries
 * ConnectivityManager on each call.
 */
package com.garretix.apputil;

import android.content.Context;
import android.net.ConnectivityManager;

/** The device's active network. */
public class NetworkStatus {
    private static final NetworkStatus instance = new NetworkStatus();

    public static NetworkStatus getInstance() {
        return instance;
    }

    private android.net.NetworkInfo active() {
        ConnectivityManager cm = (ConnectivityManager) AppGlobals.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no manager or no active network this gives null, which the callers read as offline
        // and not mobile.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isUnavailable() {
        android.net.NetworkInfo info = active();
        return info == null || !info.isConnected();
    }

    /** The network in front now. */
    public class NetworkInfo {
        /**
         * The value is taken once, when the object is made, so a later switch of network does not
         * change it.
         */
        private final boolean mobile = NetworkStatus.this.isMobile();

        public boolean isMobile() {
            return mobile;
        }
    }

    public NetworkInfo getNetworkInfo() {
        // Each call gives a fresh snapshot.
        return new NetworkInfo();
    }

    public boolean isMobile() {
        android.net.NetworkInfo info = active();
        // Only a mobile connection counts, so Wi-Fi or no network both give false.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
