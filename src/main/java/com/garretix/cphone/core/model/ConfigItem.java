package com.garretix.cphone.core.model;

/** One setting of a cloud device; used once a device holds it. */
public class ConfigItem {
    private String key;
    private String value;
    private boolean used;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isUsed() {
        return used;
    }
}
