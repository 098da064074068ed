/*
 * Reads and writes the SDK's settings by key; each call fetches the preferences anew from the
 * given context.
 */
package com.garretix.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's settings, in the "garretix_sdk" preferences. */
public class Prefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("garretix_sdk", Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply saves in the background, and a read right after already sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        // Returns def when the key is unset.
        return prefs(context).getInt(key, def);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }
}
