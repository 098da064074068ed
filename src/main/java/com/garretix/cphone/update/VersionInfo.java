package com.garretix.cphone.update;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * The startup notice of the version check: a toast line or a dialog, how often and how long, and
 * the filter (channel, versions, user type) of the apps that show it.
 */
public class VersionInfo extends AppFilter {
    private String key;
    private String title;
    private String text;
    @SerializedName("msg_id")
    private String messageId;
    private String style;
    private boolean forced;
    @SerializedName("max_show")
    private int maxShowCount;
    private int duration;

    public boolean isValid() {
        return !TextUtils.isEmpty(key) && !TextUtils.isEmpty(text) && isEnable();
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getMessageId() {
        return messageId;
    }

    public boolean hasDetail() {
        return !TextUtils.isEmpty(messageId);
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isToastStyle() {
        return "toast".equals(style);
    }

    public int getMaxShowCount() {
        return maxShowCount;
    }

    /** How long the toast line stays, in ms. */
    public int getDisplayDuration() {
        return duration;
    }
}
