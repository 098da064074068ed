package com.garretix.cphone.desktop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretix.cphone.GarreTix.PlayActivity;
import com.garretix.cphone.app.upload.UploadManagerActivity;
import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphone.core.DeviceMode;
import com.garretix.cphone.core.api.ApiService;
import com.garretix.cphone.core.model.ConfigItem;
import com.garretix.cphone.user.LoginActivity;
import com.garretix.cphone.user.ResetPwdActivity;
import com.garretix.cphonepro.R;

/**
 * The desktop of the current cloud device: its apps, a running one resumed, others started (tried
 * where the free mode applies), the way to switch device and, signed out, to sign in; signed in,
 * to change the password and to upload apps.
 */
public class DesktopActivity extends BaseActivity {
    /** The device whose desktop the running load asks for. */
    private String desktopDeviceId;

    public static void start(Context context) {
        context.startActivity(new Intent(context, DesktopActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initOnCreate = false;
        // Each load of the desktop asks the server again rather than a cached reply.
        forceUpdate = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desktop);
    }

    /** A signed-in desktop reloads the device list, desktop and tasks each time it shows. */
    @Override
    protected void onResume() {
        super.onResume();
        showApps();
        if (dataManager.isLoggedIn()) {
            reload();
            ApiService.getInstance().fetchProfile().enqueue(null);
        }
    }

    /** Right after a sign-in the device list comes with this load, so the desktop is asked again for the device it names. */
    @Override
    protected void onDataLoaded() {
        if (!dataManager.getVirtualId().equals(desktopDeviceId)) {
            reload();
        }
        showApps();
    }

    private void reload() {
        desktopDeviceId = dataManager.getVirtualId();
        taskList = null;
        runTasks();
    }

    public void onClickSwitchDevice(View view) {
        startActivity(new Intent(this, SwitchDeviceActivity.class));
    }

    public void onClickLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void onClickChangePwd(View view) {
        ResetPwdActivity.launch(this);
    }

    public void onClickUploads(View view) {
        startActivity(new Intent(this, UploadManagerActivity.class));
    }

    private void showApps() {
        ((TextView) findViewById(R.id.device_name)).setText(dataManager.getCurrentDevice().getName());
        LinearLayout list = findViewById(R.id.app_list);
        list.removeAllViews();
        boolean loggedIn = dataManager.isLoggedIn();
        findViewById(R.id.login).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.change_pwd).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.uploads).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        for (final ConfigItem app : dataManager.getDesktop()) {
            final ConfigItem task = dataManager.getTaskList().findByPackage(app.getKey());
            Button button = new Button(this);
            button.setText(task == null ? app.getAppName() : app.getAppName() + "(运行中)");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(app, task);
                }
            });
            list.addView(button);
        }
    }

    private void open(ConfigItem app, ConfigItem task) {
        String virtualId = dataManager.getVirtualId();
        if (task != null) {
            PlayActivity.attachStart(this, virtualId, app.getKey(), task.getHostName(), task.getSessionId());
        } else if (DeviceMode.isFreeMode() && dataManager.getUserInfo().isFreeUser()) {
            PlayActivity.tryStart(this, app.getKey(), 0);
        } else {
            PlayActivity.normalStart(this, virtualId, app.getKey(), app.getAppName(), app.getPValue(),
                    dataManager.getUserInfo().isVip(), 0);
        }
    }
}
