package com.garretix.cphone.core.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The settings a user keeps for the cloud devices, and how many a device may hold. */
public class ConfigList implements Iterable<ConfigItem> {
    private List<ConfigItem> items = new ArrayList<>();
    private int maxCount;

    public List<ConfigItem> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    public ConfigItem get(int index) {
        return items.get(index);
    }

    public int getMaxCount() {
        return maxCount;
    }

    @Override
    public Iterator<ConfigItem> iterator() {
        return items.iterator();
    }
}
