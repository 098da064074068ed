/*
 * Holds the state the app keeps for its user in one shared instance: SDK client ids, app info, the
 * account session, and the server replies that ApiService hands to the keep methods. Each keep
 * method parses a reply and swaps in a new object, and clearSession puts back empty ones, so
 * before any reply readers get empty values rather than null. The current device is chosen by id.
 * init reads that id from AppSettings, setCurrentDeviceId writes it back, and getCurrentDevice
 * falls back when the id matches no device.
 */
package com.garretix.cphone.core.data;

import android.content.Context;
import android.text.TextUtils;

import com.garretix.cphone.b.config.AppSettings;
import com.garretix.cphone.core.model.ConfigList;
import com.garretix.cphone.core.model.DeviceInfo;
import com.garretix.cphone.core.model.UserInfo;
import com.garretix.cphone.core.net.ApiRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app knows of its user: the SDK client, the account session, the user's cloud devices
 * and the current one, the desktop, tasks and settings the server gave.
 */
public class AppSession {
    private static final AppSession instance = new AppSession();

    /** A group of cached replies that a screen can ask to reload. */
    public static class Store {
        /**
         * The request path this group stands for; invalidate passes it to ApiRequest, so it must
         * match the ApiService path, as activities and device_properties do.
         */
        private final String path;

        Store(String path) {
            this.path = path;
        }

        public void invalidate() {
            ApiRequest.invalidate(path);
        }
    }

    private final Gson gson = new Gson();
    private final Store activityStore = new Store("activities");
    private final Store deviceStore = new Store("device_properties");
    private String clientId = "";
    private String sessionInfo = "";
    private String channel = "";
    private String version = "";
    private String signature = "";
    /**
     * These fields are volatile, so a reply kept on one thread is seen by readers on another; each
     * keep replaces the whole reference rather than editing the old object.
     */
    private volatile String sessionId = "";
    private volatile String uid = "";
    private volatile UserInfo userInfo = new UserInfo();
    private volatile List<DeviceInfo> devices = new ArrayList<>();
    private volatile ConfigList configList = new ConfigList();
    private volatile ConfigList taskList = new ConfigList();
    private volatile ConfigList desktop = new ConfigList();
    /**
     * Empty until init reads the saved choice; while it matches no device, getCurrentDevice
     * returns the first device.
     */
    private String currentDeviceId = "";

    public static AppSession getInstance() {
        return instance;
    }

    public void init(Context context) {
        currentDeviceId = AppSettings.getInstance().getCurrentVirtualDeviceId();
    }

    /**
     * Only the client ids are cleared; the account session and cached replies remain until
     * clearSession or logout.
     */
    public void release() {
        clientId = "";
        sessionInfo = "";
    }

    public void setClientInfo(String clientId, String sessionInfo) {
        this.clientId = clientId;
        this.sessionInfo = sessionInfo;
    }

    public void setAppInfo(String channel, String version, String signature) {
        this.channel = channel;
        this.version = version;
        this.signature = signature;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** This device was signed in once and keeps the key for automatic logins. */
    public boolean isRegistered() {
        return !TextUtils.isEmpty(AppSettings.getInstance().getAutoLoginKey());
    }

    public boolean isLoggedIn() {
        // Logged in means a session id is held, while isRegistered checks the saved key, so after
        // clearSession the device is still registered but not logged in.
        return !TextUtils.isEmpty(sessionId);
    }

    /** Keeps a login reply: session, and user id and key where the reply has them. */
    public void keepLogin(JsonElement data) {
        JsonObject login = data.getAsJsonObject();
        // session is required, and a reply without it throws. uid and key are kept only when
        // present, so an earlier uid survives a reply without one.
        sessionId = login.get("session").getAsString();
        if (login.has("uid")) {
            uid = login.get("uid").getAsString();
        }
        if (login.has("key")) {
            AppSettings.getInstance().setAutoLoginKey(login.get("key").getAsString());
        }
    }

    public void keepUid(JsonElement data) {
        uid = data.getAsJsonObject().get("uid").getAsString();
    }

    public void keepUserInfo(JsonElement data) {
        userInfo = gson.fromJson(data, UserInfo.class);
        // The user name is also copied into AppSettings.
        AppSettings.getInstance().setUserName(userInfo.getUserName());
    }

    public void keepDevices(JsonElement data) {
        List<DeviceInfo> list = gson.fromJson(data.getAsJsonObject().get("devices"),
                new TypeToken<List<DeviceInfo>>() { }.getType());
        // A missing or null devices field gives an empty list instead of null.
        devices = list == null ? new ArrayList<DeviceInfo>() : list;
    }

    public void keepConfigList(JsonElement data) {
        configList = gson.fromJson(data, ConfigList.class);
    }

    public void keepTaskList(JsonElement data) {
        taskList = gson.fromJson(data, ConfigList.class);
    }

    public void keepDesktop(JsonElement data) {
        desktop = gson.fromJson(data, ConfigList.class);
    }

    public ConfigList getTaskList() {
        return taskList;
    }

    /** The apps of the current device's desktop. */
    public ConfigList getDesktop() {
        return desktop;
    }

    /** The user's config, with the fee notices of play. */
    public ConfigList getPlayConfig() {
        return configList;
    }

    /** P value left for new tasks. */
    public int getRemainPValue() {
        // The profile's total minus what the task list uses: a total of 10 with 3 used gives 7,
        // and the result goes negative if use exceeds the total.
        return userInfo.getTotalPValue() - taskList.getUsedPValue();
    }

    public String getServiceHint() {
        return userInfo.getServiceHint();
    }

    public void logout() {
        clearSession();
        // Clearing the saved key means the next login has no key to send; clearSession alone keeps
        // the key.
        AppSettings.getInstance().setAutoLoginKey("");
    }

    public void clearSession() {
        sessionId = "";
        uid = "";
        userInfo = new UserInfo();
        devices = new ArrayList<>();
        configList = new ConfigList();
        taskList = new ConfigList();
        desktop = new ConfigList();
    }

    public String getUid() {
        return uid;
    }

    public String getUserId() {
        return uid;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public List<DeviceInfo> getDevices() {
        return devices;
    }

    public String getCurrentDeviceId() {
        return currentDeviceId;
    }

    public void setCurrentDeviceId(String deviceId) {
        currentDeviceId = deviceId;
        // The id is saved in AppSettings too, so init restores the choice on the next start.
        AppSettings.getInstance().setCurrentVirtualDeviceId(deviceId);
    }

    /** The current device; the first one while none was chosen; an empty one without devices. */
    public DeviceInfo getCurrentDevice() {
        // Matches by id first. With devices A and B, a current id of B returns B, an unknown id
        // returns A, and an empty list returns a new empty DeviceInfo.
        for (DeviceInfo device : devices) {
            if (device.getDeviceId().equals(currentDeviceId)) {
                return device;
            }
        }
        return devices.isEmpty() ? new DeviceInfo() : devices.get(0);
    }

    public DeviceInfo getDeviceInfo() {
        return getCurrentDevice();
    }

    public String getVirtualId() {
        return getCurrentDevice().getDeviceId();
    }

    public ConfigList getConfigList() {
        return configList;
    }

    public Store getActivityStore() {
        return activityStore;
    }

    public Store getDeviceStore() {
        return deviceStore;
    }

    public String describe() {
        return String.format("client(%s) registered(%b) loggedIn(%b) uid(%s) devices(%d) current(%s)",
                clientId, isRegistered(), isLoggedIn(), uid, devices.size(), currentDeviceId);
    }

    /** Parameters every request carries. */
    public String getChannel() {
        return channel;
    }

    public String getVersion() {
        return version;
    }
}
