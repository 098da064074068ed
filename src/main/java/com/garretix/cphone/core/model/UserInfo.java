/*
 * Holds the signed-in user's profile as read from JSON. isFreeUser and isVip are exact opposites
 * of the one vip flag, and the text fields start as empty strings.
 */
package com.garretix.cphone.core.model;

import com.google.gson.annotations.SerializedName;

/** The signed-in user: name and VIP state. */
public class UserInfo {
    @SerializedName("user_name")
    private String userName = "";
    private boolean vip;
    @SerializedName("vip_expire")
    private long vipExpire;
    @SerializedName("total_p")
    private int totalPValue;
    @SerializedName("service_hint")
    private String serviceHint = "";

    public String getUserName() {
        return userName;
    }

    public boolean isFreeUser() {
        return !vip;
    }

    public boolean isVip() {
        return vip;
    }

    /** End of the VIP time, in seconds. */
    public long getVipEndTime() {
        // Returned exactly as it came in vip_expire, with no unit change. It is 0 when the reply
        // leaves it out.
        return vipExpire;
    }

    public int getTotalPValue() {
        return totalPValue;
    }

    public String getServiceHint() {
        return serviceHint;
    }
}
