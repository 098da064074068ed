/*
 * One shared instance builds a new US-locale SimpleDateFormat on every format call, so no
 * formatter state carries over between calls.
 */
package com.garretix.sdk.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formats the current time with a pattern. */
public class TimeFormatter {
    private static final TimeFormatter instance = new TimeFormatter();

    public static TimeFormatter getInstance() {
        return instance;
    }

    public String format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
