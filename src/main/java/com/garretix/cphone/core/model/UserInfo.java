package com.garretix.cphone.core.model;

import com.google.gson.annotations.SerializedName;

/** The signed-in user: name and VIP state. */
public class UserInfo {
    @SerializedName("user_name")
    private String userName = "";
    private boolean vip;
    @SerializedName("vip_expire")
    private long vipExpire;

    public String getUserName() {
        return userName;
    }

    public boolean isFreeUser() {
        return !vip;
    }

    public long getVipExpire() {
        return vipExpire;
    }
}
