package com.garretix.cphone.user;

import android.os.Bundle;
import android.view.View;

import com.garretix.cphone.b.config.AppSettings;
import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphone.desktop.DesktopActivity;
import com.garretix.cphonepro.R;

/**
 * Shows the static guide layout and holds no state. Its one control ends the first start and
 * opens the desktop.
 */
public class UserGuideActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
    }

    public void onClickStart(View view) {
        AppSettings.getInstance().setFirstStartup(false);
        DesktopActivity.start(this);
        finish();
    }
}
