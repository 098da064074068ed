package com.garretix.cphone.core.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of ConfigItems: the settings a user keeps for the cloud devices (and how many a device may
 * hold, with the fee notices of play), the apps of a desktop or the running tasks.
 */
public class ConfigList implements Iterable<ConfigItem> {
    private List<ConfigItem> items = new ArrayList<>();
    private int maxCount;
    private List<FeeTip> feeTips = new ArrayList<>();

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

    public List<FeeTip> getFeeTips() {
        return feeTips;
    }

    /** P value the tasks take. */
    public int getUsedPValue() {
        int used = 0;
        for (ConfigItem item : items) {
            used += item.getPValue();
        }
        return used;
    }

    public ConfigItem findByPackage(String packName) {
        for (ConfigItem item : items) {
            if (packName != null && packName.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    /** A task that has just started, until the task list is reloaded. */
    public void addTask(String packName, String appName, int pValue) {
        if (findByPackage(packName) == null) {
            items.add(new ConfigItem(packName, appName, pValue));
        }
    }

    @Override
    public Iterator<ConfigItem> iterator() {
        return items.iterator();
    }
}
