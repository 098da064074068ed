/*
 * Tests PlayerManager, a singleton, against the SdkApiStub server from SdkTestSupport. setUp logs
 * in with an app key and keeps the clientId that the login callback reports, and every start or
 * attach call in the tests uses it. startApp starts a cloud app, creates the video surface and
 * waits for frames. The tests then check the sessions the stub holds, the messages that a
 * session's CloudDeviceStub receives, and the callback events recorded on a
 * SdkTestSupport.Recorder as "name:value" strings. Calls are asynchronous, so each result is
 * awaited with waitFor before it is asserted.
 */
package garvalix;

import static garvalix.SdkTestSupport.createSurface;
import static garvalix.SdkTestSupport.touch;
import static garvalix.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.garretix.stubs.CloudDeviceStub;
import com.garretix.stubs.SdkApiStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlayerManagerTest {
    private SdkApiStub api;
    private PlayerManager manager;
    private Activity activity;
    private String clientId;

    @Before
    public void setUp() throws Exception {
        api = SdkTestSupport.setUp();
        manager = PlayerManager.getInstance();
        SdkTestSupport.Recorder init = new SdkTestSupport.Recorder();
        manager.login("app-key", "GARRETIX", RuntimeEnvironment.getApplication(), init);
        // The first recorded event ends login; the event list is the failure message if no
        // clientId came with it.
        waitFor("init", () -> !init.events.isEmpty());
        assertTrue(init.events.toString(), init.clientId != null);
        clientId = init.clientId;
        // A bare Activity hosts the player, with no layout of its own.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts a cloud app and waits until its stream has given two frames. */
    private SdkTestSupport.Recorder startApp() throws Exception {
        SdkTestSupport.Recorder rec = new SdkTestSupport.Recorder();
        manager.startVideo(false, "com.cloud.app", VideoDefinition.QCIDefinition_High, clientId,
                false, false, activity, rec);
        // The surface is created after startVideo, on the same activity that was passed to it.
        createSurface(activity);
        waitFor("stream frames", () -> rec.view != null);
        // Touches pass from the second frame on; the third shows the second was handled.
        waitFor("control", () -> rec.frames >= 3);
        return rec;
    }

    private SdkApiStub.Session onlySession() {
        assertEquals(1, api.sessions.size());
        // Fails unless the stub holds exactly one session, then returns that session.
        return api.sessions.values().iterator().next();
    }

    @Test
    public void loginHandsOutClientId() {
        assertTrue(api.clients.containsKey(clientId));
        // The stub maps each client id to the app key that logged it in.
        assertEquals("app-key", api.clients.get(clientId));
    }

    @Test
    public void startedAppStreamsAndTouchesReachDevice() throws Exception {
        SdkTestSupport.Recorder rec = startApp();
        assertTrue(rec.has("onErrorMessage:QCIErr_START_APP_SUCCESS"));
        assertTrue("the stream's size", rec.has("onSize:1920x1080"));
        SdkApiStub.Session session = onlySession();
        assertEquals("com.cloud.app", session.target);
        // VideoDefinition.QCIDefinition_High reaches the server as the quality "high".
        assertEquals("high", session.quality);

        touch(rec.view, MotionEvent.ACTION_DOWN, 10, 20);
        touch(rec.view, MotionEvent.ACTION_UP, 10, 20);
        CloudDeviceStub device = session.device;
        // One touch message for each of the down and up events.
        waitFor("touches", () -> device.messages("touch").size() == 2);
        assertEquals(MotionEvent.ACTION_DOWN, device.messages("touch").get(0).get("action").getAsInt());
    }

    /** A start without a callback, on a phone without the phone-state right: the request keeps its quality, touches pass. */
    @Test
    public void startWithoutCallbackOrPhoneStateRightStreamsAndTakesTouches() throws Exception {
        // The phone-state permission is taken away before the start, to show the start does not
        // depend on it.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        manager.startVideo(false, "com.cloud.app", VideoDefinition.QCIDefinition_High, clientId,
                false, false, activity, null);
        waitFor("session", () -> api.sessions.size() == 1);
        assertEquals("high", onlySession().quality);
        SurfacePlayer player = createSurface(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The touch layer is the view placed directly after the player in the activity's content
        // view.
        View touchLayer = content.getChildAt(content.indexOfChild(player) + 1);
        // There is no assertion after this; the test passes if the touch is accepted without an
        // exception.
        touch(touchLayer, MotionEvent.ACTION_DOWN, 10, 20);
    }

    /** An attach answer without a control address is reported, and nothing breaks on it. */
    @Test
    public void attachWithoutAgentAddressReportsIt() throws Exception {
        SdkTestSupport.Recorder attach = new SdkTestSupport.Recorder();
        // For /attach, the handler answers with rtn 0 and a streamer_addr but no agent address;
        // every other path goes to the normal stub.
        List<Throwable> crashes = SdkTestSupport.crashesWhile((path, query, body) -> path.endsWith("/attach")
                ? "{\"rtn\":0,\"streamer_addr\":[\"127.0.0.1:9\"]}".getBytes("UTF-8") : api.handle(path, query, body), () -> {
            manager.startStream(clientId, "session-1", VideoDefinition.QCIDefinition_Fluent, "com.cloud.app", activity, attach);
            waitFor("warning", () -> attach.has("onWarning:QCIErr_ATTACH_AGENT_ERROR"));
        });
        // No throwable may be collected on any thread while the attach is handled.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void qualityChangeAndPendingCommandReachDeviceWhichAnswers() throws Exception {
        SdkTestSupport.Recorder rec = startApp();
        CloudDeviceStub device = onlySession().device;
        assertTrue(manager.isDefinitionSupported(VideoDefinition.QCIDefinition_Standard));
        waitFor("quality", () -> !device.messages("quality").isEmpty());
        // The first quality message says medium, although the app was started at High.
        assertEquals("medium", device.messages("quality").get(0).get("quality").getAsString());
        assertTrue(manager.isConnected());
        waitFor("command", () -> !device.messages("start_pending").isEmpty());
        // The recorder must receive both answers from the device: medium and background.
        waitFor("answers", () -> rec.has("onResult:medium") && rec.has("onResult:background"));
    }

    @Test
    public void detachKeepsSessionForTtlAndAttachResumes() throws Exception {
        startApp();
        SdkApiStub.Session session = onlySession();
        SdkTestSupport.Recorder detach = new SdkTestSupport.Recorder();
        manager.setTimeout(300, detach);
        // setTimeout with 300 detaches the stream, and the session's maxTtl on the server must
        // become 300.
        waitFor("detach", () -> detach.has("onFailure:QCIErr_DETACHED:success"));
        assertEquals(300, session.maxTtl);

        Activity again = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.Recorder attach = new SdkTestSupport.Recorder();
        // Attaching uses the kept session id from a new activity, and the reply must be a resume,
        // not a new start.
        manager.startStream(clientId, session.id, VideoDefinition.QCIDefinition_Fluent, "com.cloud.app", again, attach);
        waitFor("resume", () -> attach.has("onWarning:QCIErr_RESUME_SUCCESS"));
        createSurface(again);
        waitFor("frames after attach", () -> attach.view != null);
        // Fluent on the attach sets the session's quality to low.
        assertEquals("low", session.quality);
    }

    @Test
    public void closeEndsSessionOnServer() throws Exception {
        startApp();
        String sessionId = onlySession().id;
        SdkTestSupport.Recorder close = new SdkTestSupport.Recorder();
        // startPlayback is given the session id, and its recorder expects the close-success event.
        manager.startPlayback(sessionId, clientId, null, close);
        waitFor("close", () -> close.has("onInfo:QCIErr_CLOSE_APP_SUCCESS"));
        assertTrue(api.closed.contains(sessionId));
        // After the close the stub holds no sessions, and the id is in its closed list.
        assertTrue(api.sessions.isEmpty());
        // A stats report with the reason close must follow the close.
        waitFor("close report", () -> api.stats.stream().anyMatch(r -> r.has("reason") && "close".equals(r.get("reason").getAsString())));
    }

    @Test
    public void refusedStartReportsMappedError() throws Exception {
        // Every device in the stub's pool is taken first, each start confirmed before the next
        // one, so the extra start below finds no idle device.
        for (int i = 0; i < SdkApiStub.DEVICE_POOL; i++) {
            SdkTestSupport.Recorder started = new SdkTestSupport.Recorder();
            manager.startVideo(false, "com.cloud.app", VideoDefinition.QCIDefinition_High, clientId,
                    false, false, activity, started);
            waitFor("started", () -> started.has("onErrorMessage:QCIErr_START_APP_SUCCESS"));
        }
        SdkTestSupport.Recorder rec = new SdkTestSupport.Recorder();
        manager.startVideo(false, "com.cloud.app", VideoDefinition.QCIDefinition_High, clientId,
                false, false, activity, rec);
        waitFor("refusal", () -> rec.has("onErrorMessage:QCIErr_NO_IDLE_DEVICE"));
    }
}
