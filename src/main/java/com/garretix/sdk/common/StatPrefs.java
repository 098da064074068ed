package com.garretix.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Map;

/** Stamps of the current session (times, rtn, flags), collected for the stat report. */
public class StatPrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("garretix_stat", Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        prefs(context).edit().putString(key, String.valueOf(value)).apply();
    }

    /** All stamps as JSON; clear empties them for the next session. */
    public static JSONObject toJson(Context context, boolean clear) {
        JSONObject json = new JSONObject();
        SharedPreferences prefs = prefs(context);
        try {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
        }
        if (clear) {
            prefs.edit().clear().apply();
        }
        return json;
    }
}
