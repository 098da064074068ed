package com.garretix.corassist.Activity;

import android.app.Activity;
import android.content.Intent;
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
 * Generic page viewer. The title and url come from the extras written by launch. The offline loop
 * works as in the help screen.
 */
public class WebViewActivity extends Activity {
	private ImageButton backButton;
	private WebView webView;
	private LinearLayout errorLayout;
	private String url;
	private TextView statusText;
	private TextView hintText;

	private boolean retrying = false;
	private Handler handler = new Handler();
	private Runnable retryRunnable;
	private int dotCount = 0;

	/**
	 * While offline, ticks every 800 ms after a first 1300 ms wait, showing one to three dots in
	 * turn. It stops rescheduling once the network returns, and refreshView then loads url.
	 */
	private void startRetryLoop() {
		retryRunnable = new Runnable() {
			@Override
			public void run() {
				if (!NetworkUtils.isNetworkAvailable(WebViewActivity.this)) {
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
	 * "title" and "url" are the keys onCreate reads back.
	 */
	public static void launch(Activity activity,String title,String url){
		Intent intent = new Intent(activity,WebViewActivity.class);
		intent.putExtra("title",title);
		intent.putExtra("url",url);
		activity.startActivity(intent);
	}

	/**
	 * Runs at creation and on every tick; each time it is online it reloads url.
	 */
	private void refreshView() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			errorLayout.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			loadPage(url);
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
		// A cached copy is served whenever one exists, even if stale.
		webSettings.setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAllowFileAccess(true);
	}

	public void back(View v) {
		finish();
	}

	public void error_page_show_ll(View v) {
		hintText.setVisibility(View.GONE);
		if (!NetworkUtils.isNetworkAvailable(this)) {
			startRetryLoop();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		TextView titleTextView = findViewById(R.id.main_title);
		// The layout may lack main_title, and findViewById then returns null, so the title is
		// skipped.
		if( titleTextView != null ){
			titleTextView.setText(title);
		}

		// Must be read before refreshView, which loads it.
		url = intent.getStringExtra("url");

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
