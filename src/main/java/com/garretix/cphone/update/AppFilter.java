/*
 * Decides whether a remotely configured item applies to this install, using filter fields that
 * Gson fills from JSON keys through the annotations. isEnable runs three checks in order: user
 * type, then the channel list, then the version range. It logs each check and returns false at the
 * first one that fails. Versions given as "major.minor" strings are packed into one int by
 * parseVersion, so they compare as numbers next to the plain version codes.
 */
package com.garretix.cphone.update;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.garretix.apputil.log.Logger;
import com.garretix.cphone.core.AppConstants;
import com.garretix.cphone.core.model.DeviceInfo;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.base.ThisApplication;

public class AppFilter {
    protected static final String TAG = AppConstants.LOG_TAG_PREFIX + "Filter";

    /**
     * 渠道过滤，以";"分隔的渠道列表；为空时不过滤
     */
    @SerializedName("channel") @Expose protected String channel = "";

    /**
     * 最小版本号（主版本.次版本），低于此版本时不启用
     */
    @SerializedName("minVer") @Expose protected String minVersion;

    /**
     * 最大版本号（主版本.次版本），高于此版本时不启用
     */
    @SerializedName("maxVer") @Expose protected String maxVersion;

    /**
     * 最小版本号码，低于此版本号码时不启用
     */
    @SerializedName("minVerCode") @Expose protected int minVersionCode;

    /**
     * 最大版本号码，高于此版本号码时不启用；为 0 表示不限
     */
    @SerializedName("maxVerCode") @Expose protected int maxVersionCode;

    /**
     * 用户类型过滤，按 Bit 位定义
     * bit0： 普通用户
     * bit1： VIP用户
     * bit2： SVIP用户
     * 0x00 或 0x07 表示所有用户类型
     */
    @SerializedName("userType") @Expose protected int userType = 0x07;

    /**
     * Packs "major.minor" into major<<16 | minor, so "2.11" gives 131083 and "3.0" gives 196608,
     * which is above any 2.x. Returns defaultVer when ver is null or empty, has no dot, or either
     * part fails to parse, e.g. "3", "2.x" or "2.11.1" (its tail "11.1" is not an int). The
     * exception is swallowed, so a malformed bound falls back to the caller's default.
     */
    private int parseVersion(String ver, int defaultVer) {
        if (!TextUtils.isEmpty(ver)) {
            int pos = ver.indexOf('.');
            if (pos >= 0) {
                try {
                    int ver1 = Integer.valueOf(ver.substring(0, pos));
                    int ver2 = Integer.valueOf(ver.substring(pos+1, ver.length()));
                    defaultVer = (ver1 << 16) | ver2;
                } catch (Exception ex) {
                }
            }
        }
        return defaultVer;
    }

    /**
     * Builds log text only. Both 0x00 and 0x07 read as "All"; otherwise there is one token per set
     * bit, e.g. 0x03 gives "ordinary;vip;".
     */
    private String describeUserType() {
        StringBuilder sb = new StringBuilder();
        if (userType == 0x00 || userType == 0x07) {
            sb.append("All");
        } else {
            if ((userType & 0x01) != 0) {
                sb.append("ordinary;");
            }
            if ((userType & 0x02) != 0) {
                sb.append("vip;");
            }
            if ((userType & 0x04) != 0) {
                sb.append("svip;");
            }
        }
        return sb.toString();
    }

    public boolean isEnable() {
        Logger.debug(TAG, "-------- AppFilter  --------");
        // 用户类型过滤
        Logger.debug(TAG, "userType -> " + describeUserType());
        // Each flag the device reports is checked on its own. With userType 0x05, a device that
        // reports VIP is disabled because bit1 is clear, even though bit0 is set.
        if (userType != 0x00 && userType != 0x07) {
            DeviceInfo info = AppSession.getInstance().getDeviceInfo();
            if (info.isOrdinaryUser() && (userType & 0x01) == 0) {
                Logger.debug(TAG, "not ordinary user.  disable");
                return false;
            }
            if (info.isVipUser() && (userType & 0x02) == 0) {
                Logger.debug(TAG, "not vip user.  disable");
                return false;
            }
            if (info.isSvipUser() && (userType & 0x04) == 0) {
                Logger.debug(TAG, "not svip user.  disable");
                return false;
            }
        }
        // 检查渠道信息
        Logger.debug(TAG, "channle -> " + channel);
        if (!TextUtils.isEmpty(channel)) {
            // The appended ";" is written back to the field, so later calls find the list already
            // terminated.
            if (!channel.endsWith(";")) {
                channel += ";";
            }
            // With channel "a;bc" and current channel "b", the test searches ";a;bc;" for ";b;"
            // and fails, where a plain substring test would have matched inside "bc".
            String curChannel = ThisApplication.getInstance().getChannel() + ";";
            // Whole entries only: the list's ";" separators bound the current channel.
            if ((";" + channel).indexOf(";" + curChannel) < 0) {
                Logger.debug(TAG, " channel not match . " + curChannel);
                return false;
            }
        }
        // 版本过滤
        String curAppVersion = "2.11";
        int curAppVersionCode = 127;
        // The current "2.11" packs to 131083. An absent maxVer becomes Integer.MAX_VALUE and an
        // absent minVer becomes 0, so missing string bounds never exclude.
        int curDisVersionCode = parseVersion(curAppVersion, 0);
        int maxDisVersionCode = parseVersion(maxVersion, Integer.MAX_VALUE);
        int minDisVersionCode = parseVersion(minVersion, 0);
        // A maxVerCode of 0 means no upper limit, while a minVerCode of 0 already admits every
        // code. For example, minVerCode 120 with maxVerCode 0 accepts code 127.
        int maxDisVerCode = (maxVersionCode != 0) ? maxVersionCode : Integer.MAX_VALUE;
        int minDisVerCode = minVersionCode;
        Logger.debugFormat(TAG, "", curAppVersion, curAppVersionCode);
        Logger.debugFormat(TAG, "", minVersion, maxVersion);
        Logger.debugFormat(TAG, "", minVersionCode, maxVersionCode);
        // All four bounds are inclusive and must hold together. For example, maxVer "2.10"
        // (131082) rejects 2.11 even when the version codes fit.
        if (curDisVersionCode >= minDisVersionCode && curDisVersionCode <= maxDisVersionCode
                && curAppVersionCode >= minDisVerCode && curAppVersionCode <= maxDisVerCode) {
            Logger.debug(TAG, "isEnable() == true");
            return true;
        }
        Logger.debug(TAG, "version not match");
        return false;
    }

}
