/*
 * Checks the app's web pages against the stub server from CloudTestSupport. The first test opens
 * the VIP page from the desktop and calls its JavaScript bridge by reflection, the way the page
 * script would, and then checks that the app reloads the user's VIP state. The other two tests put
 * a notice object on the stub and start StartupActivity: tapping a notice with a msg_id opens
 * CloudMsgActivity on that message's page, which leads back to the desktop, and the notice's
 * channel and userType fields decide whether it is shown at all.
 */
package com.garretix.cphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.garretix.corassist.AssistTestSupport;
import com.garretix.cphone.base.CloudMsgActivity;
import com.garretix.cphone.core.ApiUrls;
import com.garretix.cphone.desktop.DesktopActivity;
import com.garretix.cphone.user.ReceiveVipActivity;
import com.garretix.cphonepro.R;
import com.garretix.stubs.CloudApiStub;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /** The VIP page's script reports a received VIP, and the app reloads the VIP state. */
    @Test
    public void vipPageBridgeReloadsVipInfo() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        CloudApiStub.User user = CloudTestSupport.loggedIn(api);
        DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        ReceiveVipActivity.start(desktop);
        // The page is reached by following the activity the desktop starts, with a limit of 20,
        // not by building it directly.
        ReceiveVipActivity page = AssistTestSupport.follow(desktop, ReceiveVipActivity.class, 20);
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(ApiUrls.getReceiveVipUrl(), shadowOf(web).getLastLoadedUrl());
        // The stub's user becomes VIP before the bridge fires, so the reload that the bridge
        // triggers returns the new state.
        user.vip = true;
        // The bridge object is the one the page registered with the WebView under this name.
        Object bridge = shadowOf(web).getJavascriptInterface("cphoneReceiveVip");
        java.lang.reflect.Method fire = bridge.getClass().getMethod("fireReceiveSucceed");
        // getMethod finds only public methods, but the bridge's class may not be public, and
        // calling through a non-public class needs setAccessible.
        fire.setAccessible(true);
        fire.invoke(bridge);
        // isFreeUser turning false shows that the session's user info was loaded again after the
        // bridge call.
        SdkTestSupport.waitFor("vip", () -> !com.garretix.cphone.core.data.AppSession.getInstance().getUserInfo().isFreeUser());
    }

    /** A startup notice with a detail page: tapping its line opens the message page. */
    @Test
    public void startupNoticeOpensCloudMessage() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        JsonObject notice = new JsonObject();
        notice.addProperty("key", "n1");
        notice.addProperty("text", "新活动上线");
        // The msg_id of 42 is the id carried in the message page's URL checked below.
        notice.addProperty("msg_id", "42");
        notice.addProperty("style", "toast");
        notice.addProperty("duration", 5000);
        api.notice = notice;
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        SdkTestSupport.waitFor("notice", () -> AssistTestSupport.texts(startup.findViewById(R.id.toast_frame)).contains("新活动上线"));
        startup.findViewById(R.id.toast_frame).performClick();
        Intent message = shadowOf(startup).getNextStartedActivity();
        assertEquals(CloudMsgActivity.class.getName(), message.getComponent().getClassName());
        // The message page is built from the intent the tap started, so any extras it carries are
        // delivered as they were sent.
        CloudMsgActivity page = Robolectric.buildActivity(CloudMsgActivity.class, message).setup().get();
        assertTrue(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("message?id=42"));
        // Going back from the message page must continue on to the desktop, not end the app.
        page.onBackPressed();
        AssistTestSupport.follow(page, DesktopActivity.class, 20);
    }

    /** The notice's filter: a channel or user type that excludes this app hides it. */
    @Test
    public void startupNoticeShownOnlyWhereItsFilterIncludesTheApp() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        // Each pair is a channel list ending in semicolons and a userType. Only the last pair
        // lists this app's channel, and only it is expected to show the notice.
        String[][] filters = {{"other;", "7"}, {"", "2"}, {"other;garretix;", "1"}};
        for (String[] filter : filters) {
            JsonObject notice = new JsonObject();
            // A different key for each notice, so no notice is taken for one already handled.
            notice.addProperty("key", "n" + filter[1]);
            notice.addProperty("text", "新活动上线");
            notice.addProperty("style", "toast");
            notice.addProperty("duration", 5000);
            notice.addProperty("channel", filter[0]);
            notice.addProperty("userType", Integer.parseInt(filter[1]));
            api.notice = notice;
            // A new StartupActivity for each notice, since the filter is applied when the start
            // reads the notice.
            StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
            if (filter[1].equals("1")) {
                SdkTestSupport.waitFor("notice", () -> startup.findViewById(R.id.toast_frame).getVisibility() == View.VISIBLE);
            } else {
                // A hidden notice must not stop the start: it still reaches the desktop, with the
                // notice frame gone.
                AssistTestSupport.follow(startup, DesktopActivity.class, 100);
                assertEquals(View.GONE, startup.findViewById(R.id.toast_frame).getVisibility());
            }
        }
    }
}
