/*
 * Robolectric tests for two web page screens. One launches the web view screen with a URL and
 * checks the URL its WebView last loaded. The other takes the licence page offline, taps its error
 * view twice, then destroys the page and checks that its retry text stops updating.
 */
package com.garretix.corassist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import com.garretix.corassist.Activity.LicenseActivity;
import com.garretix.corassist.Activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebPageTest {

    @Test
    public void launchOpensPageInWebView() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The second argument is passed empty as it stands; the assertion below checks only the
        // URL.
        WebViewActivity.launch(from, "", "http://blog.cardgame.example/jbs/");
        // The plain Activity only records the start intent, so the helper builds the started
        // WebViewActivity from it.
        WebViewActivity page = AssistTestSupport.follow(from, WebViewActivity.class, 20);
        WebView web = page.findViewById(R.id.user_help_webView);
        assertEquals("http://blog.cardgame.example/jbs/", shadowOf(web).getLastLoadedUrl());
    }

    /** Offline, the licence page's error view retries with dots; tapped twice, then left, nothing ticks on. */
    @Test
    public void licenceRetryEndsWhenPageIsLeft() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the licence page opens on its error view, which the next
        // assertions rely on.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<LicenseActivity> page = Robolectric.buildActivity(LicenseActivity.class).setup();
        View error = page.get().findViewById(R.id.error_page_show_ll_service);
        TextView tip = page.get().findViewById(R.id.tv_text_one);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        SdkTestSupport.waitFor("retrying", 100, () -> tip.getText().toString().startsWith("正在重试"));
        error.performClick();
        page.pause().stop().destroy();
        // The tip is cleared after the page is destroyed, so any later write from a retry still
        // ticking would show up as non-empty text.
        tip.setText("");
        // Three seconds of main-looper time lets any delayed retry callbacks run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", tip.getText().toString());
    }
}
