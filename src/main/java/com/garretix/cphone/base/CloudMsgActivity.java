package com.garretix.cphone.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garretix.cphone.WebViewActivity;
import com.garretix.cphone.core.ApiUrls;
import com.garretix.cphone.desktop.DesktopActivity;

/**
 * The page of one cloud message, opened by the start in its place; without backAllowed the back
 * key does not leave it, with it back goes on to the desktop, as the start would have.
 */
public class CloudMsgActivity extends WebViewActivity {
    private boolean backAllowed = true;

    public static void start(Activity from, String msgId, boolean backAllowed) {
        Intent intent = new Intent(from, CloudMsgActivity.class).putExtra("backAllowed", backAllowed);
        open(from, intent, ApiUrls.CLOUD_URL + "message?id=" + msgId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backAllowed = getIntent().getBooleanExtra("backAllowed", true);
    }

    @Override
    public void onBackPressed() {
        if (backAllowed) {
            DesktopActivity.start(this);
            super.onBackPressed();
        }
    }
}
