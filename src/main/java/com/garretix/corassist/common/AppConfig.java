package com.garretix.corassist.common;

/** Build switches of the assistant. */
public class AppConfig {
    /** Debug builds leave recording off. */
    public static boolean debugMode = false;
    /** The public network; false means the intranet test environment. */
    public static boolean isIntranet = true;
}
