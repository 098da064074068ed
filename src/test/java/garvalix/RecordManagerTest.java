package garvalix;

import static garvalix.SdkTestSupport.createSurface;
import static garvalix.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garretix.stubs.SdkApiStub;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordManagerTest {

    @Test
    public void recordingSessionStreamsAndStopsWithStat() throws Exception {
        SdkApiStub api = SdkTestSupport.setUp();
        RecordManager manager = RecordManager.getInstance();
        SdkTestSupport.Recorder init = new SdkTestSupport.Recorder();
        manager.startRecording("assist-key", "GARRETIX", RuntimeEnvironment.getApplication(), init);
        waitFor("init", () -> !init.events.isEmpty());
        assertTrue(init.events.toString(), init.clientId != null);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.Recorder rec = new SdkTestSupport.Recorder();
        manager.startRecordingSession("com.card.game", "medium", init.clientId, false, activity, rec);
        createSurface(activity);
        waitFor("frames", () -> rec.view != null);
        assertTrue(rec.has("onErrorMessage:QCIErr_START_APP_SUCCESS"));
        String sessionId = api.sessions.keySet().iterator().next();
        assertEquals("com.card.game", api.sessions.get(sessionId).target);

        manager.stopRecording();
        waitFor("stop", () -> api.closed.contains(sessionId));
        waitFor("stat", () -> api.stats.stream().anyMatch(s -> s.has("statlist")));
        JsonObject stat = api.stats.stream().filter(s -> s.has("statlist")).findFirst().get();
        JsonObject entry = stat.getAsJsonArray("statlist").get(0).getAsJsonObject();
        assertEquals("com.card.game", entry.get("key").getAsString());
        assertEquals("close", entry.getAsJsonObject("json").get("desc").getAsString());
    }
}
