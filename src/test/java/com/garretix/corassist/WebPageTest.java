package com.garretix.corassist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.garretix.corassist.Activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebPageTest {

    @Test
    public void launchOpensPageInWebView() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.launch(from, "", "http://blog.cardgame.example/jbs/");
        WebViewActivity page = AssistTestSupport.follow(from, WebViewActivity.class, 20);
        WebView web = page.findViewById(R.id.user_help_webView);
        assertEquals("http://blog.cardgame.example/jbs/", shadowOf(web).getLastLoadedUrl());
    }
}
