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

/**
 * Help page in a WebView. When offline it shows an error layout, and tapping that layout starts a
 * retry loop.
 */
public class UserHelpActivity extends Activity {
	private ImageButton backButton;
    private WebView webView;
    private LinearLayout errorLayout;
    private TextView statusText;
    private TextView hintText;

    private boolean retrying = false;
    private Handler handler = new Handler();
    private Runnable retryRunnable;
    private int dotCount = 0;

    /**
     * While offline, ticks every 800 ms after a first 1300 ms wait. dotCount cycles 0→1→2→0 to
     * show one, two, then three dots. Once the network returns, rescheduling stops and refreshView
     * loads the page.
     */
    private void startRetryLoop() {
        // One loop at a time: an earlier tap's loop is dropped before the new one starts.
        handler.removeCallbacks(retryRunnable);
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtils.isNetworkAvailable(UserHelpActivity.this)) {
                    retrying = false;
                    if (dotCount == 0) {
                        dotCount = 1;
                        statusText.setText("正在重试.");
                        handler.postDelayed(retryRunnable, 800);
                    } else if (dotCount == 1) {
                        dotCount = 2;
                        statusText.setText("正在重试..");
                        handler.postDelayed(retryRunnable, 800);
                    } else if (dotCount == 2) {
                        dotCount = 0;
                        statusText.setText("正在重试...");
                        handler.postDelayed(retryRunnable, 800);
                    }
                } else {
                    retrying = true;
                }
                refreshView();
            }
        };
        handler.postDelayed(retryRunnable, 1300);
    }

	/**
	 * Runs at creation and on every tick; each time it is online it loads the page again.
	 */
	private void refreshView() {
        if (NetworkUtils.isNetworkAvailable(this)) {
        	errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            loadPage("http://blog.vendor.example/faq/");
        } else {
        	webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

	private void initViews() {
		backButton = findViewById(R.id.back);
		webView = findViewById(R.id.user_help_webView);
		errorLayout = findViewById(R.id.error_page_show_ll);
		statusText = findViewById(R.id.tv_text_one);
		hintText = findViewById(R.id.tv_text_two);
	}

	public void loadPage(String url) {     
        webView.loadUrl(url);     
        WebSettings webSettings = webView.getSettings();     
        webSettings.setJavaScriptEnabled(true);
		// A cached copy is used whenever one exists, even if stale, before going to the network.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    } 

    public void back(View v) {
    	finish();
    }

    /**
     * Click handler for the error layout; the loop starts only while still offline.
     */
    public void error_page_show_ll(View v) {
    	hintText.setVisibility(View.GONE);
        if (!NetworkUtils.isNetworkAvailable(this)) {
            startRetryLoop();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_help);
		initViews();
		refreshView();
	}
	
	@Override
	protected void onDestroy() {
		// Drops the pending tick so it cannot touch the views after destroy.
		handler.removeCallbacks(retryRunnable);
	    super.onDestroy();
	}
}
