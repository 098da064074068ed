package com.garretix.cphone.core;

import com.garretix.apputil.NetworkStatus;

/** The network the stream will use and how fast it may be, judged by its kind. */
public class NetworkMonitor {
    public enum SpeedLevel {
        S_Gold,
        S_Mid,
        S_Low
    }

    private static final NetworkMonitor instance = new NetworkMonitor();

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public NetworkStatus.NetworkInfo getNetworkInfo() {
        return NetworkStatus.getInstance().getNetworkInfo();
    }

    /** Wi-Fi and wired networks are fast, mobile ones middling, none slow. */
    public SpeedLevel getSpeedLevel() {
        NetworkStatus status = NetworkStatus.getInstance();
        if (status.isUnavailable()) {
            return SpeedLevel.S_Low;
        }
        return status.isMobile() ? SpeedLevel.S_Mid : SpeedLevel.S_Gold;
    }
}
