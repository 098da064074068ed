package com.garretix.cphone.desktop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretix.cphone.GarreTix.PlayActivity;
import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphone.core.DeviceMode;
import com.garretix.cphone.core.api.ApiService;
import com.garretix.cphone.core.model.ConfigItem;
import com.garretix.cphonepro.R;

/**
 * The desktop of the current cloud device: its apps, a running one resumed, others started (tried
 * where the free mode applies), and the way to switch device.
 */
public class DesktopActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, DesktopActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initOnCreate = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desktop);
        findViewById(R.id.switch_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DesktopActivity.this, SwitchDeviceActivity.class));
            }
        });
        showApps();
        if (dataManager.isLoggedIn()) {
            ApiService.getInstance().desktopRequest().enqueue((response, desktop) -> showApps());
            ApiService.getInstance().fetchTaskList().enqueue((response, tasks) -> showApps());
            ApiService.getInstance().fetchProfile().enqueue(null);
        }
    }

    private void showApps() {
        ((TextView) findViewById(R.id.device_name)).setText(dataManager.getCurrentDevice().getName());
        LinearLayout list = findViewById(R.id.app_list);
        list.removeAllViews();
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
