/*
 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the default time zone; now() uses the
 * current clock, and values at or below zero give an all-zero placeholder.
 */
package com.garretix.corassist.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormat {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String now() {
        return formatMillis(System.currentTimeMillis());
    }

    public static String formatMillis(long millis) {
        return millis <= 0 ? "0000-00-00 00:00:00" : dateFormat.format(new Date(millis));
    }
}
