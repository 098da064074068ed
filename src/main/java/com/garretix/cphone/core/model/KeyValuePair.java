package com.garretix.cphone.core.model;

/** One extra of a notification's intent. */
public class KeyValuePair {
    public final String key;
    public final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
