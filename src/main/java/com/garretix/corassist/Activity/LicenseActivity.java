/*
 * Shows a license page in a WebView when the network is up, and an error layout when it is not.
 * Tapping the error layout while offline starts a retry loop: the first pass runs after 1300 ms,
 * and while still offline each pass reposts itself every 800 ms. The tip text cycles through one,
 * two and three dots as retryCount goes 0, 1, 2 and back to 0. Every pass calls checkLicense, so
 * once the network returns the views swap and the page loads, and with no repost the loop stops.
 */
package com.garretix.corassist.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretix.corassist.R;
import com.garretix.corassist.util.NetworkUtils;

public class LicenseActivity extends Activity {
    private WebView webView;
    private LinearLayout errorLayout;
    private ImageButton backButton;
    private TextView tipTextOne;
    private TextView tipTextTwo;
    private boolean licenseAccepted = false;
    private Handler handler = new Handler();
    private Runnable retryRunnable;
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service_avtivity);
        initViews();
        checkLicense();
    }
    private void startRetryLoop() {
        // One loop at a time: an earlier tap's loop is dropped before the new one starts.
        handler.removeCallbacks(retryRunnable);
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtils.isNetworkAvailable(LicenseActivity.this)) {
                    licenseAccepted = false;
                    if (retryCount == 0) {
                        retryCount = 1;
                        tipTextOne.setText("正在重试.");
                        handler.postDelayed(retryRunnable, 800);
                    } else if (retryCount == 1) {
                        retryCount = 2;
                        tipTextOne.setText("正在重试..");
                        handler.postDelayed(retryRunnable, 800);
                    } else if (retryCount == 2) {
                        retryCount = 0;
                        tipTextOne.setText("正在重试...");
                        handler.postDelayed(retryRunnable, 800);
                    }
                } else {
                    licenseAccepted = true;
                }
                checkLicense();
            }
        };
        handler.postDelayed(retryRunnable, 1300);
    }

    private void checkLicense() {
        // Each call made while online loads the URL again, including the call from the retry pass
        // that finds the network back.
        if (NetworkUtils.isNetworkAvailable(this)) {
            errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            loadPage("http://blog.example/eula/");
        } else {
            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }
    private void initViews() {
        backButton = findViewById(R.id.back);
        webView = findViewById(R.id.terms_of_service_webView);

        errorLayout = findViewById(R.id.error_page_show_ll_service);
        tipTextOne = findViewById(R.id.tv_text_one);
        tipTextTwo = findViewById(R.id.tv_text_two);
    }

    public void loadPage(String first) {
        webView.loadUrl(first);
        WebSettings settings = webView.getSettings();
        // LOAD_CACHE_ELSE_NETWORK serves a cached copy even when expired, and goes to the network
        // only when no copy is cached.
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    public void back(View v) {
        finish();
    }
    /**
     * Tapping the error page while offline starts the loop again, in place of any earlier one.
     */
    public void error_page_show_ll(View v) {
        // The second tip is hidden for good once a retry is requested.
        tipTextTwo.setVisibility(View.GONE);
        if(!NetworkUtils.isNetworkAvailable(this)) {
            startRetryLoop();
        }

    }

    @Override
    protected void onDestroy() {
        // Removing the pending pass keeps the loop from touching views after the activity is gone.
        handler.removeCallbacks(retryRunnable);
        super.onDestroy();
    }
}
