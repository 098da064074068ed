/*
 * Builds each server request as an ApiRequest bound to a path, a reply type and a parameter map
 * that starts with the session's common fields. Requests whose replies the session must remember
 * attach a Store hook, and each hook hands the reply's data to the matching AppSession keep
 * method. Requests without a hook leave the session unchanged. Nothing here sends a request.
 */
package com.garretix.cphone.core.api;

import com.garretix.apputil.DeviceInfo;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.core.model.ConfigList;
import com.garretix.cphone.core.model.DeviceListResponse;
import com.garretix.cphone.core.net.ApiRequest;
import com.garretix.cphone.core.response.ProfileResponse;
import com.garretix.cphone.core.api.model.UserInfoBody;
import com.garretix.cphone.net.api.UserApi;
import com.garretix.cphone.update.VersionInfo;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The requests of the account and cloud server; each names its path and parameters. */
public class ApiService {
    private static final ApiService instance = new ApiService();

    // What the session keeps of each kind of reply.
    private static final ApiRequest.Store KEEP_LOGIN = new ApiRequest.Store() {
        @Override
        public void keep(JsonElement data) {
            AppSession.getInstance().keepLogin(data);
        }
    };
    /**
     * keepUid reads only the uid, so a password login reply leaves the session id as it was.
     */
    private static final ApiRequest.Store KEEP_UID = new ApiRequest.Store() {
        @Override
        public void keep(JsonElement data) {
            AppSession.getInstance().keepUid(data);
        }
    };
    private static final ApiRequest.Store KEEP_USER_INFO = new ApiRequest.Store() {
        @Override
        public void keep(JsonElement data) {
            AppSession.getInstance().keepUserInfo(data);
        }
    };
    private static final ApiRequest.Store KEEP_DEVICES = new ApiRequest.Store() {
        @Override
        public void keep(JsonElement data) {
            AppSession.getInstance().keepDevices(data);
        }
    };
    private static final ApiRequest.Store KEEP_DESKTOP = new ApiRequest.Store() {
        @Override
        public void keep(JsonElement data) {
            AppSession.getInstance().keepDesktop(data);
        }
    };
    private static final ApiRequest.Store KEEP_TASK_LIST = new ApiRequest.Store() {
        @Override
        public void keep(JsonElement data) {
            AppSession.getInstance().keepTaskList(data);
        }
    };
    private static final ApiRequest.Store KEEP_CONFIG_LIST = new ApiRequest.Store() {
        @Override
        public void keep(JsonElement data) {
            AppSession.getInstance().keepConfigList(data);
        }
    };

    public static ApiService getInstance() {
        return instance;
    }

    /** A request with the session's common parameters and the given key/value pairs. */
    private <T> ApiRequest<T> request(String path, Type type, String... keyValues) {
        // Session values are read now, as the map is filled; AppSession starts with empty strings,
        // so a request built before login carries an empty session.
        AppSession session = AppSession.getInstance();
        // Insertion order keeps the common fields first and the call's pairs in the order given.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("session", session.getSessionId());
        params.put("client_id", session.getClientId());
        params.put("device", DeviceInfo.getDeviceId());
        params.put("channel", session.getChannel());
        params.put("version", session.getVersion());
        // Arguments are read as key, value pairs. An odd trailing key has no value and is dropped,
        // and a key that matches a common field replaces that field's value. With ("a", "1", "b")
        // the loop runs once, for i = 0, and adds only a=1.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new ApiRequest<>(path, type, params);
    }

    public ApiRequest<Void> login() {
        // Signs in with the auto-login key saved by an earlier login; keepLogin then stores the
        // new session and any new key in the reply.
        return this.<Void>request("login", Void.class, "key", com.garretix.cphone.b.config.AppSettings.getInstance().getAutoLoginKey())
                .keep(KEEP_LOGIN);
    }

    public ApiRequest<AccountApi.PasswordLoginResult> passwordLogin(String account, String password) {
        return this.<AccountApi.PasswordLoginResult>request("password_login", AccountApi.PasswordLoginResult.class,
                "account", account, "password", password).keep(KEEP_UID);
    }

    public ApiRequest<Void> sendVerifyCode(String phone) {
        return request("send_code", Void.class, "phone", phone);
    }

    public ApiRequest<Void> requestVerifyCode(int type, String mail, String phone, int purpose) {
        // type and purpose go out as decimal strings; this request and sendVerifyCode both use
        // send_code, with different parameters.
        return request("send_code", Void.class, "type", String.valueOf(type), "mail", mail, "phone", phone,
                "purpose", String.valueOf(purpose));
    }

    /** A right code signs the phone's user in. */
    public ApiRequest<Void> checkVerifyCode(String phone, String code) {
        return this.<Void>request("check_code", Void.class, "phone", phone, "code", code)
                .keep(KEEP_LOGIN);
    }

    public ApiRequest<UserInfoBody.LoginResult> registerDevice(String deviceId, String userId, String channel, String version) {
        // The channel and version given here replace the session's common ones. The reply is kept
        // as a login, so a key in it becomes the auto-login key that login sends later.
        return this.<UserInfoBody.LoginResult>request("register_device", UserInfoBody.LoginResult.class,
                "device_id", deviceId, "uid", userId, "channel", channel, "version", version)
                .keep(KEEP_LOGIN);
    }

    public ApiRequest<UserApi.AssistApi> register(String mail, String code, String password, String phone) {
        return request("register", UserApi.AssistApi.class, "mail", mail, "code", code, "password", password, "phone", phone);
    }

    public ApiRequest<Void> changePassword(String oldPassword, String newPassword) {
        return request("change_password", Void.class, "old_password", oldPassword, "new_password", newPassword);
    }

    /** A right mail code sets the account's new password. */
    public ApiRequest<Void> resetPassword(String mail, String code, String newPassword) {
        return request("reset_password", Void.class, "mail", mail, "code", code, "new_password", newPassword);
    }

    public ApiRequest<ProfileResponse> fetchProfile() {
        return this.<ProfileResponse>request("profile", ProfileResponse.class).keep(KEEP_USER_INFO);
    }

    public ApiRequest<ProfileResponse> fetchVipInfo() {
        // Both profile and vip_info replace the session's whole UserInfo, so whichever reply is
        // kept last wins.
        return this.<ProfileResponse>request("vip_info", ProfileResponse.class).keep(KEEP_USER_INFO);
    }

    public ApiRequest<DeviceListResponse> deviceListRequest() {
        return this.<DeviceListResponse>request("devices", DeviceListResponse.class).keep(KEEP_DEVICES);
    }

    public ApiRequest<DeviceListResponse> queryDevices(List<String> deviceIds) {
        // The ids go as one comma-joined value, and an empty list gives an empty string. The reply
        // replaces the whole cached device list, not only the queried entries.
        return this.<DeviceListResponse>request("devices", DeviceListResponse.class, "ids", android.text.TextUtils.join(",", deviceIds))
                .keep(KEEP_DEVICES);
    }

    public ApiRequest<ConfigList> desktopRequest() {
        // The device is the current one at build time, or the first device when the saved id
        // matches none.
        return this.<ConfigList>request("desktop", ConfigList.class, "device_id", AppSession.getInstance().getVirtualId())
                .keep(KEEP_DESKTOP);
    }

    public ApiRequest<ConfigList> fetchTaskList() {
        return this.<ConfigList>request("tasks", ConfigList.class).keep(KEEP_TASK_LIST);
    }

    public ApiRequest<Void> closeTask(String hostName, String sessionId) {
        return request("close_task", Void.class, "host_name", hostName, "session_id", sessionId);
    }

    public ApiRequest<ConfigList> userConfigRequest() {
        return this.<ConfigList>request("user_config", ConfigList.class).keep(KEEP_CONFIG_LIST);
    }

    public ApiRequest<ConfigList> queryConfig(String deviceId) {
        // Unlike userConfigRequest, this request has no Store, so the session's config list stays
        // as it is.
        return request("device_config", ConfigList.class, "device_id", deviceId);
    }

    public ApiRequest<Void> updateConfig(String deviceId, String key, String value) {
        return request("update_config", Void.class, "device_id", deviceId, "key", key, "value", value);
    }

    public ApiRequest<VersionInfo> checkVersion() {
        return request("notice", VersionInfo.class);
    }

    public ApiRequest<Object> getActivityList() {
        // The path matches AppSession's activity store, whose invalidate passes this same path to
        // ApiRequest.
        return request("activities", Object.class);
    }

    public ApiRequest<Object> getDeviceProperties() {
        return request("device_properties", Object.class, "device_id", AppSession.getInstance().getVirtualId());
    }

    public ApiRequest<Void> reportClientStatus() {
        // client_id is given again and replaces the common value with the same session value.
        return request("client_status", Void.class, "client_id", AppSession.getInstance().getClientId());
    }
}
