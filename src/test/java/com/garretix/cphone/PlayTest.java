/*
 * Robolectric tests of the cloud app player and the device switcher, driven from the desktop
 * against the cloud and SDK stubs. openApp clicks an app on the desktop and builds the
 * PlayActivity from the intent the desktop started. It stores the controller in the player field
 * so the @After method can destroy it. awaitStream creates the stream surface and waits for the
 * float panel. The tests then drive the stub's session and device and check what the player shows
 * and what the stubs record: touches, quality changes, closes, crash reports, reconnects, busy
 * refusals and device switches.
 */
package com.garretix.cphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretix.corassist.AssistTestSupport;
import com.garretix.cphone.GarreTix.GarreTixManager;
import com.garretix.cphone.GarreTix.PlayActivity;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.desktop.DesktopActivity;
import com.garretix.cphone.desktop.SwitchDeviceActivity;
import com.garretix.cphonepro.R;
import com.garretix.stubs.CloudApiStub;
import com.garretix.stubs.CloudDeviceStub;
import com.garretix.stubs.SdkApiStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /**
     * Holds only the latest player opened; a test that opens a second one overwrites it, so the
     * first must be closed by the test itself.
     */
    private ActivityController<PlayActivity> player;

    /** The player goes, as when the user leaves it, so the next start finds no player in front. */
    @After
    public void closePlayer() {
        // Null when the test never opened a player.
        if (player != null) {
            player.pause().stop().destroy();
        }
    }

    /** Taps the desktop's app, once the user's profile is in, and opens the player it starts. */
    private PlayActivity openApp(DesktopActivity desktop, String name) throws Exception {
        LinearLayout apps = desktop.findViewById(R.id.app_list);
        // Waits for the named app to be listed before looking for its button.
        SdkTestSupport.waitFor("apps", () -> AssistTestSupport.texts(apps).contains(name));
        // The P value the desktop's profile load gives, which a start needs.
        SdkTestSupport.waitFor("profile", () -> AppSession.getInstance().getUserInfo().getTotalPValue() > 0);
        // Matches by prefix so a name with a running mark appended still counts; every matching
        // button is clicked.
        for (int i = 0; i < apps.getChildCount(); i++) {
            if (((Button) apps.getChildAt(i)).getText().toString().startsWith(name)) {
                apps.getChildAt(i).performClick();
            }
        }
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the first non-null intent the desktop started.
        SdkTestSupport.waitFor("player", () -> (started[0] = AssistTestSupport.nextStarted(desktop)) != null);
        // The started intent is only recorded, so the player is built from it here.
        player = Robolectric.buildActivity(PlayActivity.class, started[0]).setup();
        return player.get();
    }

    /** Waits for the stream, as the device shows it, and the float panel over it. */
    private static View awaitStream(PlayActivity play) throws Exception {
        // Creating the surface lets the stream start, after which the float panel is added.
        SdkTestSupport.createSurface(play);
        SdkTestSupport.waitFor("float panel", () -> play.findViewById(R.id.float_panel_toggle) != null);
        ViewGroup content = play.findViewById(android.R.id.content);
        // Returns the last child added to the content view, which the first test uses as the touch
        // layer.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * Depth-first search that returns the view itself or the first matching descendant in child
     * order, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static SdkApiStub.Session only(SdkApiStub sdk) {
        // Fails unless exactly one session exists, so the session returned is the one this test
        // started.
        assertEquals(1, sdk.sessions.size());
        return sdk.sessions.values().iterator().next();
    }

    private static View dialogButton(PlayActivity play, int id) throws Exception {
        // Waits for the dialog fragment tagged "StartupMsg", then looks the id up in its dialog's
        // views.
        SdkTestSupport.waitFor("dialog", () -> play.getSupportFragmentManager().findFragmentByTag("StartupMsg") != null);
        DialogFragment dialog = (DialogFragment) play.getSupportFragmentManager().findFragmentByTag("StartupMsg");
        return dialog.getDialog().findViewById(id);
    }

    @Test
    public void appStreamsTakesTouchesChangesQualityAndClosesFromPanel() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        SdkApiStub sdk = SdkApiStub.start();
        PlayActivity play = openApp(CloudTestSupport.openDesktop(api), "云游戏");
        View touchLayer = awaitStream(play);
        SdkApiStub.Session session = only(sdk);
        assertEquals(CloudApiStub.GAME, session.target);
        assertEquals(AppSession.getInstance().getVirtualId(), session.clientId);

        // Taken before the touches, so the idle clock must read at least this value afterwards.
        long before = System.currentTimeMillis();
        // Touched until the session passes touches on, from its second frame.
        SdkTestSupport.waitFor("touch", () -> {
            // The touch is sent again on each poll, since the session may drop touches that come
            // before it passes them on.
            SdkTestSupport.touch(touchLayer, MotionEvent.ACTION_DOWN, 50, 60);
            return !session.device.messages("touch").isEmpty();
        });
        assertTrue("a touch moves the idle clock", GarreTixManager.getInstance().getElapsed() >= before);

        play.findViewById(R.id.float_panel_toggle).performClick();
        View close = play.findViewById(R.id.float_panel_close);
        SdkTestSupport.waitFor("panel laid out", () -> close.getWidth() > 0);
        int[] at = new int[2];
        close.getLocationOnScreen(at);
        // Fails if the close button's right edge, its screen x plus width, goes past the decor
        // view's width.
        assertTrue("close button on a 320 dp screen", at[0] + close.getWidth() <= play.getWindow().getDecorView().getWidth());
        play.findViewById(R.id.float_panel_fluent).performClick();
        SdkTestSupport.waitFor("quality", () -> !session.device.messages("quality").isEmpty());
        // The first quality message sent after choosing the fluent option must carry "low".
        assertEquals("low", session.device.messages("quality").get(0).get("quality").getAsString());

        play.findViewById(R.id.float_panel_close).performClick();
        // Closing from the panel must close the session on the SDK stub, not just finish the
        // player.
        SdkTestSupport.waitFor("closed", () -> sdk.closed.contains(session.id));
        assertTrue(play.isFinishing());
    }

    @Test
    public void fourGReminderTickedIsNotShownOnNextMobileStart() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        DesktopActivity desktop = CloudTestSupport.openDesktop(api);
        PlayActivity play = openApp(desktop, "云游戏");
        ViewGroup content = play.findViewById(android.R.id.content);
        // No SDK stub is started here, and the player first shows a mobile-network prompt with a
        // checkbox.
        SdkTestSupport.waitFor("4G prompt", () -> AssistTestSupport.texts(content).contains("当前处于4G环境"));
        // The prompt's checkbox is the first CheckBox found under the content view.
        CheckBox box = find(content, CheckBox.class);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setChecked(true);
        awaitStream(play);
        play.findViewById(R.id.float_panel_close).performClick();
        // The first player is destroyed here because openApp below replaces the field the @After
        // method uses.
        player.pause().stop().destroy();

        PlayActivity again = openApp(desktop, "云游戏");
        ViewGroup next = again.findViewById(android.R.id.content);
        SdkTestSupport.waitFor("loading text", () -> AssistTestSupport.texts(next).contains("正在云端载入..."));
        // The loading view's checkbox stays hidden once the reminder was ticked.
        assertEquals(View.GONE, find(next, CheckBox.class).getVisibility());
        // The start ends here too, so no start is left pending for the next test.
        awaitStream(again);
        again.findViewById(R.id.float_panel_close).performClick();
    }

    @Test
    public void feeTipShowsOnceFirstFrameTookLongerThanItsThreshold() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        // Raises the first tip's threshold to 600000 so a quick first frame does not reach it.
        api.feeTips.get(0).getAsJsonObject().addProperty("threshold", 600000);
        com.google.gson.JsonObject passed = new com.google.gson.JsonObject();
        // A threshold of 0 is reached by any first frame, so only this added tip should show.
        passed.addProperty("threshold", 0);
        passed.addProperty("message", "已超过阈值的收费提示");
        api.feeTips.add(passed);
        DesktopActivity desktop = CloudTestSupport.openDesktop(api);
        // The play config, as the personal edition's start loads it.
        com.garretix.cphone.core.api.ApiService.getInstance().userConfigRequest().enqueue(null);
        // Two tips mean the config holds both the changed tip and the added one before the app
        // starts.
        SdkTestSupport.waitFor("play config", () -> AppSession.getInstance().getPlayConfig().getFeeTips().size() == 2);
        awaitStream(openApp(desktop, "云游戏"));
        assertTrue(ShadowToast.showedToast("已超过阈值的收费提示"));
        // The tip with the high threshold must not be shown.
        assertFalse(ShadowToast.showedToast(api.feeTips.get(0).getAsJsonObject().get("message").getAsString()));
    }

    @Test
    public void cloudAppExitOnDeviceShowsErrorAndCloses() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        SdkApiStub sdk = SdkApiStub.start();
        PlayActivity play = openApp(CloudTestSupport.openDesktop(api), "云游戏");
        awaitStream(play);
        SdkApiStub.Session session = only(sdk);
        session.device.appCrash();
        // A crash on the stub device must bring up the dialog, found here through its large
        // button.
        View close = dialogButton(play, R.id.button_large);
        assertTrue(AssistTestSupport.texts(close.getRootView()).contains("云端应用错误"));
        close.performClick();
        assertTrue(play.isFinishing());
        // The close must also be reported to the SDK stub's stats with the reason "appCrash".
        SdkTestSupport.waitFor("close report", () -> sdk.stats.stream().anyMatch(r -> r.has("reason")
                && "appCrash".equals(r.get("reason").getAsString())));
    }

    @Test
    public void vipHangUpLeavesAppRunningOnDesktop() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        SdkApiStub sdk = SdkApiStub.start();
        DesktopActivity desktop = CloudTestSupport.openDesktop(api);
        // Makes the stub user a VIP, then refetches the profile so the session sees it.
        api.users.get("tester01").vip = true;
        com.garretix.cphone.core.api.ApiService.getInstance().fetchProfile().enqueue(null);
        SdkTestSupport.waitFor("vip", () -> AppSession.getInstance().getUserInfo().isVip());
        PlayActivity play = openApp(desktop, "云游戏");
        awaitStream(play);
        SdkApiStub.Session session = only(sdk);
        play.findViewById(R.id.float_panel_close).performClick();
        assertTrue(play.isFinishing());

        CloudTestSupport.resume(desktop);
        LinearLayout apps = desktop.findViewById(R.id.app_list);
        SdkTestSupport.waitFor("running app", () -> AssistTestSupport.texts(apps).contains("云游戏(运行中)"));
        // For a VIP, closing the player leaves the session open on the SDK stub.
        assertFalse(sdk.closed.contains(session.id));
    }

    @Test
    public void disconnectShowsDialogAndReconnects() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        SdkApiStub sdk = SdkApiStub.start();
        PlayActivity play = openApp(CloudTestSupport.openDesktop(api), "云游戏");
        awaitStream(play);
        SdkApiStub.Session first = only(sdk);
        first.device.drop();
        // Dropping the device's connection brings up the dialog, whose small second button
        // reconnects.
        TextView reconnect = (TextView) dialogButton(play, R.id.button_small_2);
        assertEquals("重新连接", reconnect.getText().toString());
        reconnect.performClick();
        // A session whose id differs from the first shows that reconnecting started a new session.
        SdkTestSupport.waitFor("new session", () -> sdk.sessions.values().stream().anyMatch(s -> !s.id.equals(first.id)));
        // The new session needs a surface again before the float panel returns.
        SdkTestSupport.createSurface(play);
        SdkTestSupport.waitFor("stream again", () -> play.findViewById(R.id.float_panel_toggle) != null);
    }

    @Test
    public void startRefusedWithoutIdleDeviceShowsBusyDialog() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        SdkApiStub sdk = SdkApiStub.start();
        // Fills every device in the SDK stub's pool with other clients, so no idle device is left.
        for (int i = 0; i < SdkApiStub.DEVICE_POOL; i++) {
            CloudTestSupport.startOnSdk("other-" + i, "com.other");
        }
        PlayActivity play = openApp(CloudTestSupport.openDesktop(api), "云游戏");
        View title = dialogButton(play, R.id.title);
        assertEquals("小白现在有点忙哦~", ((TextView) title).getText().toString());
        // The session count still equals the pool size, so the refused start added no session.
        assertEquals(SdkApiStub.DEVICE_POOL, sdk.sessions.size());
    }

    @Test
    public void switchDeviceMakesItCurrentAndShowsItsDesktop() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        DesktopActivity desktop = CloudTestSupport.openDesktop(api);
        String firstId = AppSession.getInstance().getVirtualId();
        desktop.findViewById(R.id.switch_device).performClick();
        SwitchDeviceActivity chooser = AssistTestSupport.follow(desktop, SwitchDeviceActivity.class, 20);
        RecyclerView list = chooser.findViewById(R.id.rv_devices);
        // Waits until both of the user's devices are listed.
        SdkTestSupport.waitFor("devices", () -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser just finishes on a choice and starts no other screen.
        assertEquals(null, AssistTestSupport.nextStarted(chooser));
        // Choosing the second device must change the current virtual id.
        assertNotEquals(firstId, AppSession.getInstance().getVirtualId());
        CloudTestSupport.resume(desktop);
        assertEquals("云手机2", ((TextView) desktop.findViewById(R.id.device_name)).getText().toString());
        LinearLayout apps = desktop.findViewById(R.id.app_list);
        // The second device has only one app, and the first device's second app must not be among
        // them.
        SdkTestSupport.waitFor("desktop of device 2", () -> apps.getChildCount() == 1);
        assertFalse(AssistTestSupport.texts(apps).contains("云聊天"));
    }
}
