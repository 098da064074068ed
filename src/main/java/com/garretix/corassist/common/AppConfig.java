package com.garretix.corassist.common;

/** Build switches of the assistant. */
public class AppConfig {
    /** Debug builds leave recording off. */
    public static boolean debugMode = false;
    /** The intranet test environment; false on the public network. */
    public static boolean isIntranet = false;
}
