package com.garretix.cphone.app.upload;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphone.core.AssistApi;
import com.garretix.cphone.user.LoginActivity;
import com.garretix.cphonepro.R;

/**
 * The upload page: the state of the last upload and this phone's apps, one of which a tap uploads
 * to the current cloud device. A user who is not signed in is sent to the login first.
 */
public class UploadManagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initOnCreate = false;
        super.onCreate(savedInstanceState);
        if (!dataManager.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class).setAction("INTENT_ACTION_FROM_UPLOAD_APP_PAGE"));
            finish();
            return;
        }
        setContentView(R.layout.activity_upload_manager);
        AssistApi api = AssistApi.getInstance();
        ((TextView) findViewById(R.id.upload_status)).setText(api.getAppName() + " " + api.getUploadStatus());
        LinearLayout list = findViewById(R.id.app_list);
        for (final ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || app.sourceDir == null) {
                continue;
            }
            final String label = String.valueOf(app.loadLabel(getPackageManager()));
            Button button = new Button(this);
            button.setText(label);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssistApi.getInstance().upload(UploadManagerActivity.this, app.sourceDir, label);
                }
            });
            list.addView(button);
        }
    }
}
