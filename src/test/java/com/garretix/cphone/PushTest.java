/*
 * Sends push messages of four types through JPushInterface.deliver and checks what the app does
 * with each: toasts, the signed-in state, a dialog fragment tagged "StartupMsg", a status-bar
 * notification, and which API paths the app requests afterwards. Each test starts from
 * CloudTestSupport.setUp's stub server, and most also sign a user in and put a DesktopActivity in
 * front so a screen is there to react. The app reacts to a push after delivery returns, so each
 * result is waited for with SdkTestSupport.waitFor before it is asserted.
 */
package com.garretix.cphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.garretix.corassist.AssistTestSupport;
import com.garretix.cphone.base.ThisApplication;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.desktop.DesktopActivity;
import com.garretix.cphonepro.R;
import com.garretix.stubs.CloudApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Application context for the whole test class, used for string resources and the notification
     * service.
     */
    private final Context app = ThisApplication.getInstance();

    @Test
    public void kickedOutDeviceRestartedShowsLogoutNoticeAndStaysSignedOut() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        CloudApiStub.User user = CloudTestSupport.loggedIn(api);
        // The desktop is built before any push, so the kick-out is handled while a signed-in
        // screen is showing.
        Robolectric.buildActivity(DesktopActivity.class).setup();
        // The user signs in on another device; the server tells this one.
        api.handle("/cloud/register_device", "uid=" + user.uid + "&device=other", new byte[0]);
        JPushInterface.deliver(app, "{\"type\":\"KickOut\"}");
        SdkTestSupport.waitFor("notice", () -> app.getString(R.string.logout_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppSession.getInstance().isLoggedIn());

        // Without clearing, the assert after the restart would pass on the toast left over from
        // the push itself.
        ShadowToast.reset();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The restart goes through StartupActivity, and the test follows it to the desktop with a
        // limit of 100, so the logout notice has to be shown again on the new start.
        DesktopActivity desktop = AssistTestSupport.follow(startup, DesktopActivity.class, 100);
        assertEquals(app.getString(R.string.logout_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSession.getInstance().isLoggedIn());
        // A visible login view is how the desktop shows that no user is signed in.
        assertEquals(android.view.View.VISIBLE, desktop.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void desktopAndTaskPushesReloadAndTellTheUser() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        CloudTestSupport.loggedIn(api);
        Robolectric.buildActivity(DesktopActivity.class).setup();
        // Dropping the requests made while the desktop started means the later anyMatch checks see
        // only requests caused by the pushes.
        api.requests.clear();
        JPushInterface.deliver(app, "{\"type\":\"UpdateDesktop\"}");
        SdkTestSupport.waitFor("desktop reload", () -> api.requests.stream().anyMatch(r -> r.get("path").endsWith("/desktop")));
        // The expected toast embeds the appname from the push data inside a fixed message.
        JPushInterface.deliver(app, "{\"type\":\"TaskUpdate\",\"data\":{\"reason\":\"Cloud App Out\",\"appname\":\"云游戏\"}}");
        SdkTestSupport.waitFor("task out", () -> "云端应用云游戏已经退出".equals(ShadowToast.getTextOfLatestToast()));
        // This is checked once, right after the toast, with no wait, so the tasks reload must
        // already have been requested when the toast appears.
        assertTrue(api.requests.stream().anyMatch(r -> r.get("path").endsWith("/tasks")));
    }

    @Test
    public void vipPushShowsReasonOverScreenAndReloadsDevices() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        CloudTestSupport.loggedIn(api);
        DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        api.requests.clear();
        JPushInterface.deliver(app, "{\"type\":\"UpdateVip\",\"data\":{\"reason\":\"会员已开通\"}}");
        SdkTestSupport.waitFor("popup", () -> desktop.getSupportFragmentManager().findFragmentByTag("StartupMsg") != null);
        DialogFragment popup = (DialogFragment) desktop.getSupportFragmentManager().findFragmentByTag("StartupMsg");
        assertEquals("会员已开通", ((TextView) popup.getDialog().findViewById(R.id.content)).getText().toString());
        // The devices reload is awaited separately, because it may arrive after the popup.
        SdkTestSupport.waitFor("devices reload", () -> api.requests.stream().anyMatch(r -> r.get("path").endsWith("/devices")));
    }

    /** With no screen in front the message waits in the status bar; the next screen shows it. */
    @Test
    public void cloudMessageNotifiesThenShowsOnNextScreen() throws Exception {
        // No user is signed in and no activity has been built, so nothing is in front when the
        // message arrives.
        CloudTestSupport.setUp();
        JPushInterface.deliver(app, "{\"type\":\"CloudCmd\",\"data\":{\"cmd\":\"Cmd_ShowMsg\",\"id\":\"m1\",\"title\":\"公告\",\"content\":\"今晚维护\"}}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SdkTestSupport.waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        // The desktop is built only once the notification exists, so the popup below must come
        // from the stored message and not from the push itself.
        DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        SdkTestSupport.waitFor("popup", () -> desktop.getSupportFragmentManager().findFragmentByTag("StartupMsg") != null);
        DialogFragment popup = (DialogFragment) desktop.getSupportFragmentManager().findFragmentByTag("StartupMsg");
        assertEquals("今晚维护", ((TextView) popup.getDialog().findViewById(R.id.content)).getText().toString());
    }
}
