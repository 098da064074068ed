/*
 * Shows and updates a single progress notification for an app upload run by AssistApi. The service
 * registers uploadCallback when created and removes it when destroyed. Its first start builds the
 * notification from the current upload status. Later progress and completion calls rewrite the
 * same builder and re-post it under notification id 0. A later start with the action
 * "INTENT_TYPE_CANCEL" removes the notification and stops the service, and a successful upload
 * also stops it.
 */
package com.garretix.cphone.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import com.umeng.analytics.MobclickAgent;
import com.garretix.apputil.log.Logger;
import com.garretix.cphone.app.upload.UploadManagerActivity;
import com.garretix.cphone.core.AssistApi;
import com.garretix.cphone.core.model.ApiResponse;
import com.garretix.cphonepro.R;

public class UploadService extends Service {
    private NotificationManager notificationManager;

    private NotificationCompat.Builder builder;

    /**
     * Scale of the notification's progress bar, so progress is passed as a percentage.
     */
    private final int progressMax = 100;

    /**
     * The null checks only send reports to Umeng analytics and do not stop the method. The
     * callbacks use builder, which exists only after onStartCommand has built the notification.
     */
    AssistApi.UploadCallback uploadCallback = new AssistApi.UploadCallback() {
        @Override
        public void onProgress( String apkPath, long uploaded, long total) {
            if (apkPath == null) {
                MobclickAgent.reportError(getApplicationContext(), "UploadService-mUploadCallback-onUploadComplete filePath is null");
            }
            if (builder == null) {
                MobclickAgent.reportError(getApplicationContext(), "UploadService-mUploadCallback-onUploadComplete mBuilder is null");
            }
            // Example: 512 of 2048 bytes gives p = 25.0, a bar at 25 of 100, and the text
            // "正在上传25.00%".
            float p = 100 * ((float) uploaded / total);
            builder.setProgress(progressMax, (int) p, false);
            builder.setContentText(String.format("正在上传%.2f%%", p)); // 进度百分比
            updateNotification();
        }

        @Override
        public void onComplete( String apkPath, ApiResponse result) {
            if (apkPath == null) {
                MobclickAgent.reportError(getApplicationContext(), "UploadService-mUploadCallback-onUploadComplete filePath is null");
            }
            if (result == null) {
                MobclickAgent.reportError(getApplicationContext(), "UploadService-mUploadCallback-onUploadComplete result is null");
            }
            if (builder == null) {
                MobclickAgent.reportError(getApplicationContext(), "UploadService-mUploadCallback-onUploadComplete mBuilder is null");
            }

            Logger.info(null, "UploadService complete callback");
            // On success, the notification stops being ongoing and cancels on tap, with an empty
            // Intent replacing the upload-manager target, and the service stops itself. On
            // failure, only the text changes and the service keeps running.
            if(result.isSuccess()){
                builder.setProgress(0, 0, false);
                builder.setContentText("上传成功");
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                builder.setContentIntent(PendingIntent.getActivity(UploadService.this, 1, new Intent(),
                        PendingIntent.FLAG_CANCEL_CURRENT));
                updateNotification();
                stopSelf();
            }else{
                builder.setProgress(0, 0, false);
                builder.setContentText("上传失败");
                updateNotification();
            }
        }
    };

    private void registerUploadCallback() {
        AssistApi.getInstance().addUploadCallback(uploadCallback);
    }

    /**
     * 本地通知
     *
     * @param titleInfo  标题
     * @param tickerInfo 提示
     */
    private void showNotification(@NonNull String titleInfo, @NonNull String tickerInfo) {
        // Creates a fresh builder on each call, starting with an indeterminate bar; tapping opens
        // UploadManagerActivity. This must run before updateNotification, which reads builder and
        // notificationManager.
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // 跳转uploadmanager
        PendingIntent mainPendIntent = PendingIntent.getActivity(this, 0, new Intent(this, UploadManagerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new NotificationCompat.Builder(this);
        builder //
                .setContentTitle(AssistApi.getInstance().getAppName()) //
                .setContentIntent(mainPendIntent) //
                .setContentText(titleInfo) //
                .setTicker(tickerInfo) //
                .setPriority(NotificationCompat.PRIORITY_DEFAULT) //
                .setAutoCancel(true) //
                .setColor(ContextCompat.getColor(this, R.color.common_main)) //
                .setOngoing(false) //
                .setProgress(progressMax, 0, true) //
                .setSmallIcon(R.drawable.notification_logo);
    }

    private void updateNotification() {
        Notification notification = builder.build();
        // The fixed id 0 makes each update replace the one notification, and it is also the id the
        // cancel action removes.
        notificationManager.notify(0, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration here pairs with removal in onDestroy, so the callback is attached only
        // while this service instance exists.
        registerUploadCallback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AssistApi.getInstance().removeUploadCallback(uploadCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startId 1 is the first start since this instance was created. Only then is the
        // notification built, from whatever status AssistApi reports, and a status outside the
        // three cases builds nothing.
        if (startId == 1) {
            switch (AssistApi.getInstance().getUploadStatus()) {
                case S_Uploading:
                    showNotification("正在上传", "开始上传应用");
                    updateNotification();
                    break;
                case S_Fail:
                    showNotification("上传失败", "上传失败");
                    updateNotification();
                    break;
                case S_Succeed:
                    showNotification("上传成功", "上传成功");
                    updateNotification();
                    break;
            }
        } else {
            if(intent != null && intent.getAction() != null) {
                // 判断意图是否为取消
                switch (intent.getAction()) {
                    // A later start without this action does nothing beyond the default handling.
                    case "INTENT_TYPE_CANCEL":
                        // 支线 取消
                        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
                        stopSelf();
                        break;
                }
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }
}
