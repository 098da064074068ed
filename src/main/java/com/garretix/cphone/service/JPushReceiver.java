/*
 * Handles custom push messages from the JPush SDK: onReceive takes the message text, and
 * handlePushMessage parses it as a JSON object and dispatches on its "type" field. Most event
 * types act only while a user is logged in, triggering forced refreshes through ApiService or
 * showing user notices. Cloud commands are built by CloudCommandFactory, prepared, and queued on
 * SessionRefresher if still unprocessed. Exceptions during handling are caught and logged in
 * onReceive, so a bad message is dropped.
 */
package com.garretix.cphone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.garretix.apputil.JsonUtils;
import com.garretix.apputil.ToastUtils;
import com.garretix.apputil.log.Logger;
import com.garretix.cphone.core.AppConstants;
import com.garretix.cphone.core.api.ApiService;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphone.base.DialogUtils;
import com.garretix.cphone.base.ThisApplication;
import com.garretix.cphone.desktop.SwitchDeviceActivity;
import com.garretix.cphone.update.CloudCmd;
import com.garretix.cphone.update.CloudCommand;
import com.garretix.cphone.update.CloudCommandFactory;
import com.garretix.cphone.update.SessionRefresher;
import com.garretix.cphonepro.R;

/**
 * 极光推送消息处理
 */
public class JPushReceiver extends BroadcastReceiver {

    private static final String TAG = AppConstants.LOG_TAG_PREFIX + "Push";

    /**
     * Order matters: only commands still unprocessed after prepare() are queued.
     */
    private void handleCloudCmd(CloudCommand cmd) {
        cmd.prepare();
        if (!cmd.isProcessed()) {
            SessionRefresher.getInstance().enqueue(cmd);
        }
    }

    private void handlePushMessage(String strMessage) {
        if (!TextUtils.isEmpty(strMessage)) {
            final JsonParser parser = new JsonParser();
            // Non-object JSON throws here, and onReceive's general catch logs it.
            final JsonObject jsonObject = parser.parse(strMessage).getAsJsonObject();
            String eventType = JsonUtils.getString(jsonObject, "type");
            Logger.info(TAG, "EventType: " + eventType);

            final AppSession appSession = AppSession.getInstance();
            final ThisApplication app = ThisApplication.getInstance();
            final ApiService apiService = ApiService.getInstance();

            if (eventType.equals("UpdateDesktop")) {
                if (!appSession.isLoggedIn()) {
                    Logger.info("no login. skip");
                    return;
                }
                apiService.desktopRequest().setForceRefresh(true).enqueue(null);

            } else if (eventType.equals("KickOut")) {
                if (!appSession.isLoggedIn()) {
                    Logger.info(TAG, "no login. skip");
                    return;
                }
                // With no activity in front, the message goes to a dialog on the application
                // context; otherwise a SwitchDeviceActivity is closed and a long toast is shown.
                appSession.clearSession();
                String msg = app.getString(R.string.logout_msg);
                BaseActivity activity = app.getCurrentActivity();
                if (activity == null) {
                    DialogUtils.showDialog(app, msg, "");
                } else {
                    if (activity instanceof SwitchDeviceActivity) {
                        activity.finish();
                    }
                    ToastUtils.showLongToast(msg);
                }

            } else if (eventType.equals("TaskUpdate")) {
                if (!appSession.isLoggedIn()) {
                    Logger.info(TAG, "no login. skip");
                    return;
                }

                AppPayload payload = new Gson().fromJson(jsonObject.get("data"), AppPayload.class);
                if (payload == null || TextUtils.isEmpty(payload.reason)) {
                    return;
                }

                // Only the "Cloud App Out" reason is acted on; other reasons are ignored. The task
                // list is refreshed, and the notice names the app when "appname" is present.
                if (payload.reason.equals("Cloud App Out")) {
                    apiService.fetchTaskList().setForceRefresh(true).enqueue(null);

                    BaseActivity activity = app.getCurrentActivity();
                    String msg = TextUtils.isEmpty(payload.appName) ? "云端应用已经退出" : String.format("云端应用%s已经退出", payload.appName);
                    if (activity == null) {
                        DialogUtils.showDialog(app, msg, "");
                    } else {
                        ToastUtils.showLongToast(msg);
                    }
                }

            } else if (eventType.equals("UpdateVip") || eventType.equals("SubVip")) {
                Logger.info(TAG, "UpdateVip Event");
                if (!appSession.isLoggedIn()) {
                    Logger.info(TAG, "no login. skip");
                    return;
                }

                ReasonPayload reasonPayload = new Gson().fromJson(jsonObject.get("data"), ReasonPayload.class);
                // The device list refresh is issued before the payload checks, so it happens even
                // when the reason is missing or unparsable; only the message depends on the
                // reason.
                apiService.deviceListRequest().setForceRefresh(true).enqueue(null);
                if (reasonPayload == null) {
                    Logger.error(TAG, "parse event error");
                    return;
                }

                if (TextUtils.isEmpty(reasonPayload.reason)) {
                    Logger.warn(TAG, "event reason null");
                    return;
                }

                Logger.info(TAG, "event reason -> " + reasonPayload.reason);
                // Wraps the reason in a show-message command. A command without an id gets the
                // current time in milliseconds as its id, then goes through the same
                // prepare-and-queue path as pushed cloud commands.
                CloudCmd cmd = new CloudCmd("Cmd_ShowMsg");
                if (!cmd.hasId()) {
                    cmd.setId(String.valueOf(System.currentTimeMillis()));
                }
                cmd.setTitle("小白提醒你");
                cmd.setContent(reasonPayload.reason);
                handleCloudCmd(CloudCommandFactory.create(cmd));

            } else if (eventType.startsWith("CloudCmd")) {

                // Matches any type beginning with "CloudCmd" and, unlike the other branches, does
                // not require a login; the "data" object is deserialized straight into a CloudCmd.
                CloudCmd cmd = new Gson().fromJson(jsonObject.get("data"), CloudCmd.class);
                handleCloudCmd(CloudCommandFactory.create(cmd));

            } else if (eventType.equals("UpdateVirtual")) {
                if (!appSession.isLoggedIn()) {
                    Logger.info(TAG, "no login. skip");
                    return;
                }
                apiService.deviceListRequest().setForceRefresh(true).enqueue(null);
            }
        }
    }

    private static class ReasonPayload {
        @SerializedName("reason")
        String reason;
    }

    private static class AppPayload {
        @SerializedName("reason")
        String reason;
        /**
         * The JSON key is the lowercase "appname".
         */
        @SerializedName("appname")
        String appName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other JPush actions are ignored. JsonSyntaxException is caught before the general
        // Exception, so malformed JSON gets its own log line.
        if (intent.getAction().equals(JPushInterface.ACTION_MESSAGE_RECEIVED)) {
            String msg = intent.getExtras().getString(JPushInterface.EXTRA_MESSAGE);
            Logger.debug(TAG, "push message received. " + msg);
            try {
                handlePushMessage(msg);
            } catch (JsonSyntaxException e) {
                Logger.error(TAG, "fatal!  push message syntax error! -> " + e.toString());
            } catch (Exception e) {
                Logger.error(TAG, "fatal!  process push message fail! -> " + e.toString());
            }
        }
    }
}
