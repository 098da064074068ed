/*
 * Shows one web page whose address travels in the launching intent: open stores it as an extra and
 * starts the activity, and onCreate finds the view, lets initWebView set it up, then loads that
 * address. Subclasses that override initWebView should call super to keep scripts enabled.
 */
package com.garretix.cphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphonepro.R;

/** A web page of the service; subclasses add their script bridges in initWebView. */
public class WebViewActivity extends BaseActivity {
    private static final String EXTRA_URL = "url";
    protected WebView webView;

    public static void open(Activity from, Intent intent, String url) {
        from.startActivity(intent.putExtra(EXTRA_URL, url));
    }

    protected void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links loading inside this view rather than handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initOnCreate = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.web_view);
        // Setup runs before loadUrl so its settings and bridges already apply to the first page.
        initWebView();
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
