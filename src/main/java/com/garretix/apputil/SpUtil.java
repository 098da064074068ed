/*
 * Thin typed wrappers over one private SharedPreferences file, looked up through
 * AppGlobals.context on every call.
 */
package com.garretix.apputil;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, in the "cphone" preferences. */
public class SpUtil {

    private static SharedPreferences prefs() {
        return AppGlobals.context.getSharedPreferences("cphone", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply updates memory at once and writes to disk later, so a getString right after this
        // sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String def) {
        // def comes back only when the key is absent; a key stored under another type makes
        // SharedPreferences throw ClassCastException.
        return prefs().getString(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }
}
