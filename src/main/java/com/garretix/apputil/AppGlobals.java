package com.garretix.apputil;

import android.content.Context;

/** The application context and debug flag that the helpers share. */
public class AppGlobals {
    public static Context context;
    public static boolean debug;

    public static void init(Context context, boolean debug) {
        AppGlobals.context = context;
        AppGlobals.debug = debug;
    }
}
