package com.garretix.cphone.desktop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphonepro.R;

/** The desktop of the current cloud device. */
public class DesktopActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, DesktopActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initOnCreate = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desktop);
        ((TextView) findViewById(R.id.device_name)).setText(dataManager.getCurrentDevice().getName());
    }
}
