/*
 * Two cloud-login flows run against stubs. In the first, the pack picker dialog of LoginActivity
 * starts PlayActivity with the chosen pack name as an extra. In the second, PlayActivity opens a
 * stream session on SdkApiStub, with the assist's id as client and the pack as target. A tap on
 * the top layer then ends in MainActivity with FirstCreate set, login succeeded and the assist
 * active. Finally the stub records the session as closed.
 */
package com.garretix.corassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.garretix.corassist.Activity.LoginActivity;
import com.garretix.corassist.Activity.MainActivity;
import com.garretix.corassist.Activity.PlayActivity;
import com.garretix.corassist.App.AssistManager;
import com.garretix.stubs.AssistApiStub;
import com.garretix.stubs.SdkApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudLoginTest {

    @Test
    public void packPickerOpensCloudLoginForPack() throws Exception {
        AssistTestSupport.setUp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SdkTestSupport.waitFor("catalogue", () -> AssistManager.getInstance().getAssistCount() > 0);
        // button_yunLogin is called again on each poll until a dialog shows, so the test does not
        // depend on when the first call succeeds.
        SdkTestSupport.waitFor("picker", () -> {
            login.button_yunLogin(null);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        GridView favorites = ShadowDialog.getLatestDialog().findViewById(R.id.gv_yun_login_pop);
        // Position 1 is the second favorite, which the assert below expects to map to the "uc-2"
        // pack.
        favorites.performItemClick(null, 1, 1);
        Intent play = AssistTestSupport.nextStarted(login);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("com.supercell.clashroyale.uc-2", play.getStringExtra(PlayActivity.packNameExtra));
    }

    @Test
    public void cloudGameLoginStreamsGameAndEndsOnDashboard() throws Exception {
        AssistApiStub api = AssistTestSupport.setUp();
        AssistTestSupport.initSdk();
        Intent intent = new Intent().putExtra(PlayActivity.packNameExtra, "com.supercell.clashroyale.mi-1");
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        // Gives the player a surface to draw on; without one the stream path has nowhere to go.
        SdkTestSupport.createSurface(play);
        // Started after PlayActivity, so the session appears only through the wait below.
        SdkApiStub sdk = SdkApiStub.start();
        SdkTestSupport.waitFor("stream", () -> !sdk.sessions.isEmpty());
        SdkApiStub.Session session = sdk.sessions.values().iterator().next();
        AssistApiStub.Assist assist = api.assists.values().iterator().next();
        // Links the stream to the assist that the assistant created on AssistApiStub.
        assertEquals(assist.id, session.clientId);
        assertEquals("com.supercell.clashroyale.mi-1", session.target);

        ViewGroup content = play.findViewById(android.R.id.content);
        SdkTestSupport.waitFor("progress", () -> play.findViewById(R.id.processText) != null);
        // The last child of the content view is taken as the touch layer. A down and an up at
        // (100, 200) make one tap.
        ViewGroup touchLayer = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        SdkTestSupport.touch(touchLayer, MotionEvent.ACTION_DOWN, 100, 200);
        SdkTestSupport.touch(touchLayer, MotionEvent.ACTION_UP, 100, 200);

        // Poll step 500, longer than elsewhere, giving the flow time to reach MainActivity.
        MainActivity main = AssistTestSupport.follow(play, MainActivity.class, 500);
        assertTrue(main.getIntent().getBooleanExtra("FirstCreate", false));
        assertTrue(AssistManager.getInstance().isLoginSucceeded());
        assertTrue(AssistManager.getInstance().isActive());
        // The stream session has to be stopped on the stub once the dashboard is open.
        SdkTestSupport.waitFor("session stopped", () -> sdk.closed.contains(session.id));
    }
}
