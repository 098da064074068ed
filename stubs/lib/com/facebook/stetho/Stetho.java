package com.facebook.stetho;

import android.content.Context;

/** Stand-in for Stetho (not served): the debug bridge is not part of these builds; nothing to start. */
public class Stetho {
    public static void initializeWithDefaults(Context context) {
    }
}
