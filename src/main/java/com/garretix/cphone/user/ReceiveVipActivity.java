/*
 * Opens the VIP-claim page in the shared web view screen and exposes a JavaScript bridge named
 * cphoneReceiveVip. When the page calls fireReceiveSucceed, VIP info is fetched again with force
 * refresh set.
 */
package com.garretix.cphone.user;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.garretix.cphone.WebViewActivity;
import com.garretix.cphone.core.ApiUrls;
import com.garretix.cphone.core.api.ApiService;
import com.garretix.cphone.base.BaseActivity;

public class ReceiveVipActivity extends WebViewActivity {
    /**
     * 启动方法
     *
     * @param activity activity
     */
    public static void start(BaseActivity activity) {
        Intent intent = new Intent(activity, ReceiveVipActivity.class);
        open(activity, intent, ApiUrls.getReceiveVipUrl());
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        // Registered after super.initWebView, which prepares the web view first.
        webView.addJavascriptInterface(new ReceiveVipJsBridge(), "cphoneReceiveVip");
    }

    @Override
    protected void onDataLoaded() {
    }


    private static class ReceiveVipJsBridge {
        @JavascriptInterface
        public void fireReceiveSucceed() {
            ApiService.getInstance().fetchVipInfo().setForceRefresh(true).enqueue(null);
        }
    }
}
