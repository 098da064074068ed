package com.garretix.corassist.util;

import android.content.Context;

import java.util.Locale;

public class DeviceInfo {

    /** The region of the device's locale, e.g. "CN". */
    public static String getRegion(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getCountry();
    }
}
