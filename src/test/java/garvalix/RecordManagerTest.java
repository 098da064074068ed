/*
 * Robolectric tests of RecordManager's recording flow against SdkApiStub. Before each test, setUp
 * starts recording with the application and waits until the init callback has given a client id,
 * which each test passes to startRecordingSession. One test runs a session until the player's view
 * appears, checks the target and quality SdkApiStub received, then stops and checks the close
 * stat. The other test makes the start request fail, passes no callback, and asserts that no
 * thread died meanwhile.
 */
package garvalix;

import static garvalix.SdkTestSupport.createSurface;
import static garvalix.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import android.app.Activity;

import com.garretix.stubs.SdkApiStub;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordManagerTest {

    private SdkApiStub api;
    private final RecordManager manager = RecordManager.getInstance();
    /**
     * Gets the startRecording callbacks; its clientId, set on QCIErr_INIT_SUCCESS, is what both
     * tests pass to startRecordingSession.
     */
    private final SdkTestSupport.Recorder init = new SdkTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        api = SdkTestSupport.setUp();
        manager.startRecording("assist-key", "GARRETIX", RuntimeEnvironment.getApplication(), init);
        // Any callback ends the wait, so when init ends without a client id the next assertion
        // prints the events that came instead.
        waitFor("init", () -> !init.events.isEmpty());
        assertTrue(init.events.toString(), init.clientId != null);
    }

    @Test
    public void recordingSessionStreamsAndStopsWithStat() throws Exception {
        // Without the phone-state right the start request still carries the quality.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setReadPhoneStatePermission(false);
        // setup() takes the Activity through create, start and resume, so it has the content view
        // that createSurface searches.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.Recorder rec = new SdkTestSupport.Recorder();
        manager.startRecordingSession("com.card.game", "medium", init.clientId, false, activity, rec);
        // The player's surface is created by hand; the wait after it holds until onViewAdded has
        // stored the view.
        createSurface(activity);
        waitFor("frames", () -> rec.view != null);
        assertTrue(rec.has("onErrorMessage:QCIErr_START_APP_SUCCESS"));
        // The first key of api.sessions is taken as this test's session.
        String sessionId = api.sessions.keySet().iterator().next();
        assertEquals("com.card.game", api.sessions.get(sessionId).target);
        assertEquals("medium", api.sessions.get(sessionId).quality);

        manager.stopRecording();
        waitFor("stop", () -> api.closed.contains(sessionId));
        // Moves the main looper one second on, so a network error posted shortly after the close
        // would be recorded before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("a stop is no network error", rec.has("onErrorCode:QCIErr_NETWORK"));
        waitFor("stat", () -> api.stats.stream().anyMatch(s -> s.has("statlist")));
        // The close stat is the first stat carrying a statlist; its first entry must name the
        // target and have the desc close.
        JsonObject stat = api.stats.stream().filter(s -> s.has("statlist")).findFirst().get();
        JsonObject entry = stat.getAsJsonArray("statlist").get(0).getAsJsonObject();
        assertEquals("com.card.game", entry.get("key").getAsString());
        assertEquals("close", entry.getAsJsonObject("json").get("desc").getAsString());
    }

    /** A start without a callback whose request fails (HTTP 404) ends there, and breaks nothing. */
    @Test
    public void failedStartWithoutCallbackBreaksNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean failed = new AtomicBoolean();
        // Every path not ending in /start goes to api.handle; the start request sets failed and
        // gets a null answer.
        List<Throwable> crashes = SdkTestSupport.crashesWhile((path, query, body) -> {
            if (!path.endsWith("/start")) {
                return api.handle(path, query, body);
            }
            failed.set(true);
            return null;
        }, () -> {
            manager.startRecordingSession("com.card.game", "medium", init.clientId, false, activity, null);
            waitFor("failure", failed::get);
        });
        // Comparing with an empty list makes a failure print the exceptions that were caught.
        assertEquals(Collections.emptyList(), crashes);
    }
}
