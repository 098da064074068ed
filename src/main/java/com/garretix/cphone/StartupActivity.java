/*
 * Drives the startup screen: it requests permissions, checks connectivity, then waits for base
 * data, a minimum delay and the server's startup message while a two-part loading video plays.
 * Four flags record these gates, and navigateIfReady moves on to the user guide or the desktop
 * only when all of them hold, so each async callback sets its flag and then calls it. The call
 * order is onCreate, requestPermissions, onPermissionGranted, checkNetworkAndStart, then
 * checkAppInit and fetchConfig. onDataLoaded, an overridden base-class hook, is what sets
 * initDone.
 */
package com.garretix.cphone;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.garretix.apputil.FileUtils;
import com.garretix.apputil.NetworkStatus;
import com.garretix.apputil.ToastUtils;
import com.garretix.apputil.ViewUtils;
import com.garretix.apputil.log.Logger;
import com.garretix.cphone.core.ApiUrls;
import com.garretix.cphone.core.DeviceMode;
import com.garretix.cphone.core.StoragePaths;
import com.garretix.cphone.core.api.ApiService;
import com.garretix.cphone.core.callback.ApiCallback;
import com.garretix.cphone.b.config.AppSettings;
import com.garretix.cphone.core.model.ApiResponse;
import com.garretix.cphone.core.model.ConfigItem;
import com.garretix.cphone.core.model.ConfigList;
import com.garretix.cphone.core.model.DeviceInfo;
import com.garretix.cphone.upload.AppInfoReporter;
import com.garretix.cphone.update.UpdatePrompt;
import com.garretix.cphone.update.VersionInfo;
import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphone.base.CloudMsgActivity;
import com.garretix.cphone.desktop.DesktopActivity;
import com.garretix.cphone.user.UserGuideActivity;
import com.garretix.cphone.widget.DialogCallback;
import com.garretix.cphone.widget.MessageDialogBuilder;
import com.garretix.cphonepro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StartupActivity extends BaseActivity {
    private static String TAG = "CPhoneLoading";

    /**
     * Startup continues only on grant. On denial it shows a toast naming the first one or two
     * denied permissions and goes no further.
     */
    private class LocalPermissionListener implements PermissionListener {

        @Override
        public void onPermissionGranted() {

            // The minimum-delay timer starts here, in parallel with the network check and the
            // requests it triggers.
            startDelayTimer();
            checkNetworkAndStart();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> arrayList) {

            if (!arrayList.isEmpty()) {
                for (int i = 0; i < arrayList.size(); ++i) {

                    // Each permission string is replaced in place with its readable label, so the
                    // labels can be joined directly.
                    arrayList.set(i, permissionLabel(arrayList.get(i)));
                }

                String txt = arrayList.get(0);

                // Only the first two labels are named, joined with a Chinese "and"; for example,
                // three denials yield "A和B" followed by the warning text.
                if (arrayList.size() > 1) txt += "和" + arrayList.get(1);
                txt += "授权被拒绝,会导致云手机不能正常工作";

                ToastUtils.showLongToast(txt);
            }
        }
    }

    private String permissionLabel(String permission) {
        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {

            return "读取手机信息";
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            return "读写手机外部存储";
        } else if (permission.equals(Manifest.permission.INTERNET)) {

            return "访问网络";
        }

        // Any permission not matched above maps to an empty label.
        return "";
    }

    /**
     * Set by onDataLoaded once base data is loaded.
     */
    private boolean initDone = false;
    /**
     * Set when the 3.6 s startup timer fires.
     */
    private boolean delayElapsed = false;
    /**
     * Set when the startup message check ends, or when the toast-style message times out.
     */
    private boolean splashDone = false;
    /**
     * Cleared by a forced message; while false, navigateIfReady cannot proceed. The value is also
     * passed to the message and update screens.
     */
    private boolean backAllowed = true;

    /**
     * Holds the toast-style timeout while it is pending; null means it has fired or been
     * cancelled, so the timeout and the click handler act at most once between them.
     */
    private Runnable pendingTimeout = null;

    /**
     * Shows the server message in the toast frame. When the message has detail, the frame becomes
     * clickable and opens the detail screen instead of waiting for the timeout.
     */
    private void showErrorMessage(VersionInfo version) {

        View toastFrame = findViewById(R.id.toast_frame);
        toastFrame.setVisibility(View.VISIBLE);
        final String msgId = version.getMessageId();
        if (version.hasDetail()) {
            findViewById(R.id.show_detail).setVisibility(View.VISIBLE);
            toastFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Cancel the pending timeout so it cannot also try to navigate after this
                    // screen hands off to the message screen.
                    if (pendingTimeout != null) {
                        mainHandler.removeCallbacks(pendingTimeout);
                        pendingTimeout = null;
                    }
                    CloudMsgActivity.start(StartupActivity.this, msgId, backAllowed);
                    finish();
                }
            });
        }
        ViewUtils.setText(this, R.id.toast_text, version.getText());
    }

    private VideoView videoView = null;
    private boolean videoPlayedOnce = false;

    /**
     * Copies the two loading clips from assets into the data directory, then plays clip 1 once and
     * switches to clip 2, which repeats.
     */
    private void initLoadingVideo() {

        videoView = findViewById(R.id.vv_loading);

        String videoPath = StoragePaths.getDataDir() + "/startup_loading_1.mp4";
        File f = new File(videoPath);
        // The copy is skipped when the file already exists; a failed copy is only logged and
        // startup carries on.
        if (!f.exists()) {
            try {
                FileUtils.saveToFile(videoPath, getAssets().open("startup_loading_1.mp4"));
            } catch (IOException e) {
                Logger.error(e);
            }
        }

        final String videoPath2 = StoragePaths.getDataDir() + "/startup_loading_2.mp4";
        f = new File(videoPath2);
        if (!f.exists()) {
            try {
                FileUtils.saveToFile(videoPath2, getAssets().open("startup_loading_2.mp4"));
            } catch (IOException e) {
                Logger.error(e);
            }
        }

        MediaController mediaController = new MediaController(this);
        mediaController.setVisibility(View.GONE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // Looping is off for the first clip so that completion fires and the switch to
                // clip 2 can happen.
                if (!videoPlayedOnce) {

                    mp.setLooping(false);
                }
                mp.start();

                // 延迟200ms后，隐藏占位view
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.v_placeholder).setVisibility(View.GONE);
                    }
                }, 200);
            }
        });

        // Later completions restart the current clip with looping turned on.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                if (mediaPlayer != null) {
                    mediaPlayer.setLooping(true);
                }

                // 播放第1段视频完毕后，切换到第2段视频路径
                if (!videoPlayedOnce) videoView.setVideoPath(videoPath2);
                // The flag is set after the path check, so the switch to clip 2 happens only on
                // the first completion.
                videoPlayedOnce = true;
                videoView.start();
            }
        });
        videoView.setVideoPath(videoPath);
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
    }

    /**
     * Asks the server for the startup message and decides how splashDone is reached. It is set at
     * once on failure or when the show limit is used up, after a timeout for the toast style, and
     * not at all for the dialog style, whose close finishes the activity.
     */
    private void fetchConfig() {
        ApiService.getInstance().checkVersion().enqueue(new ApiCallback<VersionInfo>() {
            @Override
            public void onResult(ApiResponse response, VersionInfo version) {

                // A failed request or an invalid message clears the stored startup message and
                // lets navigation proceed.
                if (!response.isSuccess() || version == null || !version.isValid()) {

                    AppSettings.getInstance().resetStartupMsg();

                    splashDone = true;
                    navigateIfReady();
                } else {

                    String versionKey = version.getKey();
                    int maxTimes = version.getMaxShowCount();

                    // A positive max count limits how often one message key is shown; for example,
                    // with max 3, three past shows skip it, while two past shows record a third
                    // and display it. Zero or less means no limit, and nothing is recorded.
                    if (maxTimes > 0) {

                        int pastTimes = AppSettings.getInstance().getShowTimesForContent(versionKey);
                        if (pastTimes >= maxTimes) {

                            splashDone = true;
                            navigateIfReady();
                            return;
                        } else {
                            AppSettings.getInstance().recordStartupMsg(versionKey);
                        }
                    }

                    // A forced message clears backAllowed, which blocks navigateIfReady and makes
                    // the next screens non-dismissable.
                    if (version.isForced()) {
                        backAllowed = false;
                    }

                    if (version.isToastStyle()) {

                        final int delayMillis = version.getDisplayDuration();
                        pendingTimeout = new Runnable() {
                            @Override
                            public void run() {

                                // The null check makes this a no-op if the click handler has
                                // already cancelled the timeout.
                                if (pendingTimeout != null) {
                                    pendingTimeout = null;
                                    splashDone = true;

                                    navigateIfReady();
                                }
                            }
                        };
                        // The server-supplied duration decides how long the toast message holds
                        // the splash before navigation.
                        mainHandler.postDelayed(pendingTimeout, delayMillis);

                        showErrorMessage(version);
                    } else {
                        UpdatePrompt.show(version, StartupActivity.this, backAllowed, new UpdatePrompt.OnCloseListener() {
                            @Override
                            public void onClose() {
                                finish();
                            }
                        });
                    }
                }
            }
        });

        // The video starts right away, without waiting for the version response.
        initLoadingVideo();
    }

    /**
     * Minimum splash time of 3.6 s, independent of data loading and the startup message.
     */
    private void startDelayTimer() {

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                delayElapsed = true;
                navigateIfReady();
            }
        }, 3600);
    }

    /**
     * Each gate callback calls this method, and it acts only when all four flags are set. finish()
     * then removes the startup screen from the back stack.
     */
    private synchronized void navigateIfReady() {

        if (initDone && delayElapsed && splashDone && backAllowed) {

            // 跳转到下一个界面
            if (!DeviceMode.isProEdition() && AppSettings.getInstance().isFirstStartup()) {

                // The first start of the non-pro edition goes to the user guide; otherwise the
                // desktop opens with a fade transition.
                startActivity(new Intent(this, UserGuideActivity.class));
            } else {

                Logger.info(TAG, "show main activity");
                DesktopActivity.start(this);
                overridePendingTransition(R.anim.startup_fade_in, R.anim.startup_fade_out);
            }
            finish();
        }
    }

    /**
     * When offline, a non-cancelable dialog offers retry, which re-runs this check, or exit. When
     * online, it starts app data initialisation and the startup message request.
     */
    private void checkNetworkAndStart() {

        if (NetworkStatus.getInstance().isUnavailable()) {

            MessageDialogBuilder.create().setTitle("网络不畅")
                    .setMessage("请检查网络设置后重试").addButton("重试").addButton("退出").setCallback(
                    new DialogCallback() {
                        @Override
                        public void onPositive() {

                            checkNetworkAndStart();
                        }

                        @Override
                        public void onNegative() {

                            finish();
                        }
                    }).build().setCancelable(false).show(getSupportFragmentManager());
        } else {

            checkAppInit();

            fetchConfig();
        }
    }

    /**
     * Requests phone state, storage and internet permissions; the listener resumes startup once
     * they are granted.
     */
    private void requestPermissions() {

        PermissionListener listener = new LocalPermissionListener();

        new TedPermission(this).setPermissionListener(listener)
                .setDeniedMessage("为了保证云手机的正常工作\n\n请在[系统设置]->[权限管理]里面给云手机授权")
                .setDeniedCloseButtonText("拒绝").setGotoSettingButtonText("去授权")
                .setPermissions(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET)
                .check();

    }

    /**
     * Marks base data as ready, then fires refresh and report requests with null callbacks, so
     * none of them delay navigation.
     */
    @Override
    protected void onDataLoaded() {

        initDone = true;

        if (dataManager.isLoggedIn()) AppInfoReporter.reportAppInfo();

        ApiService apiService = ApiService.getInstance();

        // The cached store is invalidated and a force-refresh request is queued, so later screens
        // reload this data.
        dataManager.getActivityStore().invalidate();
        apiService.getActivityList().setForceRefresh(true).enqueue(null);

        DeviceInfo deviceInfo = dataManager.getDeviceInfo();
        ConfigList configList = dataManager.getConfigList();
        // serverCount is the list's maximum and serverReady is how many configs the device already
        // has; for example, a maximum of 2 with 1 ready submits one item.
        int serverCount = configList.getMaxCount();
        int serverReady = deviceInfo.getConfigCount();
        String deviceId = deviceInfo.getDeviceId();

        // 已登录且配置数量不足时，提交一个配置：优先第一个未使用的，否则最后一个
        if (dataManager.isLoggedIn() && !configList.isEmpty() && serverCount > serverReady) {
            // Submits the first unused item. needCreate stays true only if every item is used, in
            // which case the last item is sent; the non-empty check above keeps that index valid.
            boolean needCreate = true;
            for (ConfigItem configItem : configList) {
                if (configItem.isUsed()) continue;
                needCreate = false;
                apiService.updateConfig(deviceId, configItem.getKey(), configItem.getValue()).enqueue(null);
                break;
            }

            if (needCreate) {
                ConfigItem configItem = configList.get(configList.size() - 1);
                apiService.updateConfig(deviceId, configItem.getKey(),
                        configItem.getValue()).enqueue(null);
            }
        }

        // Device data gets the same invalidate-and-force-refresh treatment as the activity list.
        dataManager.getDeviceStore().invalidate();

        apiService.getDeviceProperties().setForceRefresh(true).enqueue(null);

        // Client status is reported only for logged-in users of the non-pro edition.
        if (dataManager.isLoggedIn() && !DeviceMode.isProEdition()) {
            apiService.reportClientStatus().enqueue(null);
        }

        // 导航到下一个界面
        navigateIfReady();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These inherited fields are assigned before super.onCreate runs, so they are already set
        // during base-class creation.
        initOnCreate = false;
        forceUpdate = true;

        super.onCreate(savedInstanceState);

        // Selects the non-development API environment before any request is made.
        ApiUrls.setDevEnvironment(false);

        setContentView(R.layout.activity_startup);

        if (DeviceMode.isIntranet()) {
            ToastUtils.showLongToast("当前连接内网环境");
        }

        // The edition decides which name image the startup screen shows.
        if (DeviceMode.isProEdition()) {

            ((ImageView) findViewById(R.id.basic_edition_name)).setImageResource(R.drawable.pro_icon);
        } else {

            ((ImageView) findViewById(R.id.basic_edition_name)).setImageResource(R.drawable.personal_icon);
        }

        // The rest of startup waits on the permission result.
        requestPermissions();
    }
}
