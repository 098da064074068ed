/*
 * Covers StartupActivity flows. A plain start inits the SDK, loads a four-entry catalogue,
 * finishes the splash and opens LoginActivity. A back press during the splash still loads the
 * catalogue, yet no screen is started within two seconds. A restart after cloud login, with the
 * manager reset and the SDK inited again, opens MainActivity for the same single assist.
 */
package com.garretix.corassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garretix.corassist.Activity.LoginActivity;
import com.garretix.corassist.Activity.MainActivity;
import com.garretix.corassist.Activity.StartupActivity;
import com.garretix.corassist.App.AssistManager;
import com.garretix.stubs.AssistApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StartupTest {

    @Test
    public void splashInitsSdkLoadsCatalogueAndOpensLogin() throws Exception {
        AssistTestSupport.setUp();
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class).setup().get();
        LoginActivity login = AssistTestSupport.follow(splash, LoginActivity.class, 100);
        // The splash must finish itself so that back from LoginActivity does not return to it.
        assertTrue(splash.isFinishing());
        assertEquals(4, AssistManager.getInstance().getAssistCount());
        assertTrue(login != null);
    }

    @Test
    public void backDuringSplashOpensNoScreenAfterwards() throws Exception {
        AssistTestSupport.setUp();
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class).setup().get();
        splash.onBackPressed();
        // Deadline two seconds ahead on the monotonic clock. waitFor polls every 100 until it
        // passes, leaving time for the catalogue load and the splash timer.
        long end = System.nanoTime() + 2_000_000_000L;
        SdkTestSupport.waitFor("catalogue and timer", 100, () -> System.nanoTime() > end);
        assertEquals(4, AssistManager.getInstance().getAssistCount());
        // Checks both the splash's and the application's started activities.
        assertNull(AssistTestSupport.nextStarted(splash));
    }

    /** A new SDK init, as a new process of the app makes. */
    private static void newSdkInit() throws Exception {
        boolean[] done = new boolean[1];
        AssistManager.getInstance().initSdkChecked(RuntimeEnvironment.getApplication(), code -> done[0] = true, true);
        SdkTestSupport.waitFor("sdk init", () -> done[0]);
    }

    @Test
    public void restartAfterCloudLoginOpensDashboardOfSameAssist() throws Exception {
        AssistApiStub api = AssistTestSupport.setUp();
        // Runs before loggedInAssist, which inits the SDK again itself.
        newSdkInit();
        AssistApiStub.Assist assist = AssistTestSupport.loggedInAssist(api);

        // After the reset, the assist has to be found again through the new init and the stub
        // alone.
        AssistManager.getInstance().resetState();
        newSdkInit();
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class).setup().get();
        AssistTestSupport.follow(splash, MainActivity.class, 100);
        assertTrue(AssistManager.getInstance().isActive());
        // Exactly one assist: the restart reused the existing assist and created no second one.
        assertEquals(1, api.assists.size());
        assertTrue(api.assists.containsValue(assist));
    }
}
