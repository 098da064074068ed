package com.garretix.corassist.model;

/** One pack of the catalogue: the game package, its channel, name and icon, and whether it is a favourite. */
public class AssistItem {
    private final String packageName;
    private final int channel;
    private final String name;
    private final String iconUrl;
    private final boolean favorite;

    public AssistItem(String packageName, int channel, String name, String iconUrl, boolean favorite) {
        this.packageName = packageName;
        this.channel = channel;
        this.name = name;
        this.iconUrl = iconUrl;
        this.favorite = favorite;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getChannel() {
        return channel;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
