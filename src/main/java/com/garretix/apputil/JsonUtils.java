package com.garretix.apputil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonUtils {

    /** The string under key, or "" when it is missing or null. */
    public static String getString(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
