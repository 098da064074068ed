/*
 * Holds a pushed command as read from JSON. The kind is set only by the constructor or by JSON.
 * The id, title and content can also be set later through setters. hasId uses TextUtils.isEmpty,
 * so it is false for both a null and an empty id.
 */
package com.garretix.cphone.update;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/** A command the cloud pushes: its kind (e.g. "Cmd_ShowMsg"), id and the message it carries. */
public class CloudCmd {
    @SerializedName("cmd")
    private String cmd;
    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;

    public CloudCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getCmd() {
        return cmd;
    }

    public boolean hasId() {
        return !TextUtils.isEmpty(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCmdId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
