/*
 * Reads and writes the assistant's settings in a private "assist" preferences file, taking the
 * context on each call.
 */
package com.garretix.corassist.common;

import android.content.Context;
import android.content.SharedPreferences;

/** The assistant's stored settings. */
public class AssistPrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("assist", Context.MODE_PRIVATE);
    }

    public static long getServerTime(Context context) {
        // 0 means no server time has been stored yet.
        return prefs(context).getLong("server_time", 0L);
    }

    public static void setServerTime(Context context, long time) {
        prefs(context).edit().putLong("server_time", time).apply();
    }

    public static boolean isAssistEnabled(Context context) {
        // When nothing is stored, the assistant counts as enabled.
        return prefs(context).getBoolean("assist_enabled", true);
    }

    public static boolean isGameChecked(Context context) {
        return prefs(context).getBoolean("game_checked", false);
    }

    /**
     * Nothing here sets the flag back to false, so once marked it stays checked until the app's
     * data is cleared.
     */
    public static void markGameChecked(Context context) {
        prefs(context).edit().putBoolean("game_checked", true).apply();
    }
}
