/*
 * Stores and reads app preferences through SpUtil, using one shared instance reached by
 * getInstance(). The user name, channel, auto-login key, device index and the two virtual device
 * ids go through getKeyPrefix(), so the pro edition and the standard edition keep separate copies.
 * All other keys are the same in both editions. The startup announcement is tracked as one saved
 * text and its show count: recordStartupMsg() updates both, getShowTimesForContent() reads the
 * count only for matching text, and resetStartupMsg() clears both. Each getter returns a fixed
 * default when nothing has been saved.
 */
package com.garretix.cphone.b.config;

import android.content.Context;
import android.text.TextUtils;

import com.garretix.apputil.SpUtil;
import com.garretix.cphone.core.DeviceMode;
import com.garretix.cphone.update.PopupChecker;

/**
 * APP设置
 */

public class AppSettings {
    /**
     * Created when the class loads. Values live in SpUtil rather than in fields, so every caller
     * sees the same stored data.
     */
    private static AppSettings instance = new AppSettings();
    
    public static AppSettings getInstance() {
        return instance;
    }

    // 记录的最近一条显示启动公告的内容
    private void setStartupMsgContent(String content) {
        SpUtil.putString("StartupMsgContent", content);
    }

    // 记录的最近一条显示启动公告的次数
    private void setStartupMsgShowTimes(int times) {
        // The key is spelled "StartUpMsgShowTimes", with a capital U, and getStartupMsgShowTimes()
        // reads that exact spelling. Renaming one without the other would make the count always
        // read 0.
        SpUtil.putInt("StartUpMsgShowTimes", times);
    }

    /**
     * Per-user keys get a "d_" prefix while DeviceMode.isProEdition() is true, so each mode keeps
     * its own values. For example, "UserName" becomes "d_UserName". Values saved in one mode are
     * not visible in the other.
     */
    private String getKeyPrefix() {
        return DeviceMode.isProEdition() ? "d_" : "";
    }

    public void setUserName(String userName) {
        SpUtil.putString(getKeyPrefix() + "UserName", userName);
    }

    public String getUserName() {
        // Returns "" when the current edition has no saved name, even if the other edition has
        // one.
        return SpUtil.getString(getKeyPrefix() + "UserName", "");
    }

    public void setChannel(String channel) {
        SpUtil.putString(getKeyPrefix() + "Channel", channel);
    }

    public String getChannel() {
        return SpUtil.getString(getKeyPrefix() + "Channel", "");
    }

    public void setAutoLoginKey(String key) {
        SpUtil.putString(getKeyPrefix() + "AutoLoginKey", key);
    }

    public String getAutoLoginKey() {
        return SpUtil.getString(getKeyPrefix() + "AutoLoginKey", "");
    }

    // 返回上一次切换的设备编号
    public int getCurrentDeviceIndex() {
        // Defaults to 0 when nothing has been stored for the current edition.
        return SpUtil.getInt(getKeyPrefix() + "CurrentDeviceIndex", 0);
    }

    public void setCurrentDeviceIndex(int index) {
        SpUtil.putInt(getKeyPrefix() + "CurrentDeviceIndex", index);
    }

    public void setCurrentVirtualDeviceId(String id) {
        SpUtil.putString(getKeyPrefix() + "CurrentVirtualDeviceId", id);
    }

    public String getCurrentVirtualDeviceId() {
        return SpUtil.getString(getKeyPrefix() + "CurrentVirtualDeviceId", "");
    }

    public void setVirtualDeviceId(String id) {
        SpUtil.putString(getKeyPrefix() + "VirtualDeviceId", id);
    }

    public String getVirtualDeviceId() {
        return SpUtil.getString(getKeyPrefix() + "VirtualDeviceId", "");
    }

    /**
     * The caller's key is used exactly as given, with no edition prefix, so values stored here are
     * shared by both editions.
     */
    public void setString(String key, String value) {
        SpUtil.putString(key, value);
    }

    public String getString(String key) {
        return SpUtil.getString(key, "");
    }

    public void setFirstStartup(boolean first) {
        SpUtil.putBoolean("FirstStartup", first);
    }

    public boolean isFirstStartup() {
        // Defaults to true, so a fresh install reports a first startup until
        // setFirstStartup(false) is called.
        return SpUtil.getBoolean("FirstStartup", true);
    }

    public void setSuperMode(boolean superMode) {
        SpUtil.putBoolean("SuperMode", superMode);
    }

    public boolean isSuperMode() {
        return SpUtil.getBoolean("SuperMode", false);
    }

    public void setSuperCode(String code) {
        SpUtil.putString("SuperCode", code);
    }

    public String getSuperCode() {
        return SpUtil.getString("SuperCode", "");
    }

    public void setAppShareFriendUrl(String url) {
        SpUtil.putString("AppShareFriendUrl", url);
    }

    public String getAppShareFriendUrl() {
        return SpUtil.getString("AppShareFriendUrl", "");
    }

    public void setShowStartAppWith4GTipsWarning(boolean isShow) {
        SpUtil.putBoolean("IsShowStartAppWith4GTipsWarning", isShow);
    }

    /** True until the 4G prompt's "don't remind me" box was ticked. */
    public boolean isShowStartAppWith4GTipsWarning() {
        return SpUtil.getBoolean("IsShowStartAppWith4GTipsWarning", true);
    }

    public void setUploadAppStartVideo(boolean isUpload) {
        SpUtil.putBoolean("IsUploadAppStartVideo", isUpload);
    }

    public boolean isUploadAppStartVideo() {
        return SpUtil.getBoolean("IsUploadAppStartVideo", false);
    }

    public void setUploadAppStartRecordTime(int time) {
        SpUtil.putInt("UploadAppStartRecordTime", time);
    }

    public int getUploadAppStartRecordTime() {
        return SpUtil.getInt("UploadAppStartRecordTime", 0);
    }

    public void setAppInfoPageUrl(String url) {
        SpUtil.putString("AppInfoPageUrl", url);
    }

    public String getAppInfoPageUrl() {
        return SpUtil.getString("AppInfoPageUrl", "");
    }

    public void setShowCommunityGuide(boolean isShow) {
        SpUtil.putBoolean("IsShowCommunityGuide", isShow);
    }

    public boolean isShowCommunityGuide() {
        return SpUtil.getBoolean("IsShowCommunityGuide", true);
    }

    public void setDefinition(int definition) {
        SpUtil.putInt("Definition", definition);
    }

    public int getDefinition() {
        return SpUtil.getInt("Definition", 0);
    }

    public void setEnableNotify(boolean enable) {
        SpUtil.putBoolean("EnableNotify", enable);
    }

    public boolean getEnableNotify() {
        return SpUtil.getBoolean("EnableNotify", true);
    }

    public int getPlayPagePorFloatBtnHeight() {
        return SpUtil.getInt("PlayPagePorFloatBtnHeight", 0);
    }

    public void setPlayPagePorFloatBtnHeight(int height) {
        SpUtil.putInt("PlayPagePorFloatBtnHeight", height);

    }

    public int getPlayPagePorFloatBtnWidth() {
        return SpUtil.getInt("PlayPagePorFloatBtnWidth", 0);
    }

    public void setPlayPagePorFloatBtnWidth(int width) {
        SpUtil.putInt("PlayPagePorFloatBtnWidth", width);
    }

    public int getPlayPageLanFloatBtnHeight() {
        return SpUtil.getInt("PlayPageLanFloatBtnHeight", 0);
    }

    public void setPlayPageLanFloatBtnHeight(int height) {
        SpUtil.putInt("PlayPageLanFloatBtnHeight", height);
    }

    public int getPlayPageLanFloatBtnWidth() {
        return SpUtil.getInt("PlayPageLanFloatBtnWidth", 0);
    }

    public void setPlayPageLanFloatBtnWidth(int width) {
        SpUtil.putInt("PlayPageLanFloatBtnWidth", width);
    }

    public void setCloudMsgShowId(String id) {
        SpUtil.putString("CloudMsgShowId", id);
    }

    public boolean isCurrentCloudMsg(String id) {
        // A null or empty id returns false without reading storage, so an empty saved id can never
        // count as a match.
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        String savedId = SpUtil.getString("CloudMsgShowId", "");
        // For example, with "m1" saved, isCurrentCloudMsg("m1") is true and
        // isCurrentCloudMsg("m2") is false.
        return id.equals(savedId);
    }

    /**
     * Every call creates a new PopupChecker and replaces msgChecker, so the field only ever holds the
     * latest one.
     */
    public boolean shouldShowStartupMsg(Context context) {
        msgChecker = new PopupChecker();
        return msgChecker.shouldShow(context);
    }

    private PopupChecker msgChecker = null;

    // 重置检测数据
    public void resetStartupMsg() {
        // Afterwards the saved text is empty, so getShowTimesForContent() returns 0 for any
        // non-empty text.
        setStartupMsgContent("");
        setStartupMsgShowTimes(0);
    }

    /**
     * @return 某个公告内容已经被显示出来过几次。
     */
    public int getShowTimesForContent(String content) {
        // Only the single most recent text has a count. If "A" was shown twice and then "B" once,
        // asking about "A" returns 0 and asking about "B" returns 1.
        if (!TextUtils.isEmpty(content)) {
            if (content.equals(getStartupMsgContent())) {
                return getStartupMsgShowTimes();
            }
        }
        return 0;
    }

    private int getStartupMsgShowTimes() {
        return SpUtil.getInt("StartUpMsgShowTimes", 0);
    }

    private String getStartupMsgContent() {
        return SpUtil.getString("StartupMsgContent", "");
    }

    public void setShowCommunityNewTips(boolean isShow) {
        SpUtil.putBoolean("ShowCommunityNewTips", isShow);
    }

    public boolean isShowCommunityNewTips() {
        return SpUtil.getBoolean("ShowCommunityNewTips", true);
    }

    public void setShowMainNewTips(boolean isShow) {
        SpUtil.putBoolean("ShowMainNewTips", isShow);
    }

    public boolean getShowMainNewTips() {
        return SpUtil.getBoolean("ShowMainNewTips", true);
    }

    // 记录公告的显示
    public void recordStartupMsg(String content) {
        // Null or empty text is ignored. Recording the saved text again adds 1 to its count, and
        // any other text replaces it with a count of 1. For example, recording "A", "A", then "B"
        // leaves "B" with a count of 1.
        if (!TextUtils.isEmpty(content)) {
            if (content.equals(getStartupMsgContent())) {
                setStartupMsgShowTimes(getStartupMsgShowTimes() + 1);
            } else {
                setStartupMsgContent(content);
                setStartupMsgShowTimes(1);
            }
        }
    }
}
