/*
 * Robolectric tests of application start-up. They cover SDK initialisation through ThisApplication
 * and the push alias it sets, and a reply that comes after the SDK timeout. They also run the
 * startup activity for a registered device until the desktop opens. Each test first calls
 * CloudTestSupport.setUp, and SdkApiStub.start provides the SDK side.
 */
package com.garretix.cphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garretix.corassist.AssistTestSupport;
import com.garretix.cphone.base.ThisApplication;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.desktop.DesktopActivity;
import com.garretix.stubs.CloudApiStub;
import com.garretix.stubs.SdkApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.jpush.android.api.JPushInterface;
import garvalix.ErrorCode;
import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationLogsIntoSdkAndSetsPushAlias() throws Exception {
        CloudTestSupport.setUp();
        // A one-element array lets the callback lambda store the code the test reads afterwards.
        ErrorCode[] result = new ErrorCode[1];
        ThisApplication.getInstance().initialize(code -> result[0] = code);
        SdkTestSupport.waitFor("sdk init", () -> result[0] != null);
        assertEquals(ErrorCode.QCIErr_INIT_SUCCESS, result[0]);
        String clientId = AppSession.getInstance().getClientId();
        // The client id in the session must be one the SDK stub registered during initialisation.
        assertTrue(SdkApiStub.start().clients.containsKey(clientId));
        // The push alias is set after initialisation, so the test waits for it instead of reading
        // it at once.
        SdkTestSupport.waitFor("alias", () -> clientId.equals(JPushInterface.getAlias()));
        assertTrue(JPushInterface.getTags().contains("garretix"));
    }

    /** An SDK reply that comes after the six-second timeout was reported is not reported again. */
    @Test
    public void lateSdkReplyAfterTimeoutIsNotReportedTwice() throws Exception {
        CloudTestSupport.setUp();
        SdkApiStub sdk = SdkApiStub.start();
        // The latch holds every SDK stub reply until the timeout has already been reported.
        java.util.concurrent.CountDownLatch reply = new java.util.concurrent.CountDownLatch(1);
        // A copy-on-write list, so callbacks added from any thread are seen when the test reads
        // it.
        List<ErrorCode> results = new CopyOnWriteArrayList<>();
        // Each request to the SDK stub waits for the latch and is then handled by the real stub;
        // crashesWhile returns the failures collected while the block runs.
        List<Throwable> crashes = SdkTestSupport.crashesWhile((path, query, body) -> {
            reply.await();
            return sdk.handle(path, query, body);
        }, () -> {
            ThisApplication.getInstance().initialize(results::add);
            // Seven seconds of main-looper time pass the six-second timeout while the reply is
            // still held back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            assertEquals(Arrays.asList(ErrorCode.QCIErr_TIMEOUT), results);
            reply.countDown();
            // hasInit turning true shows the late reply was processed, so the checks below test
            // what it did.
            SdkTestSupport.waitFor("late reply", () -> ThisApplication.getInstance().hasInit());
        });
        assertEquals(Arrays.asList(ErrorCode.QCIErr_TIMEOUT), results);
        // An empty crash list means handling the late reply threw nothing.
        assertEquals(java.util.Collections.emptyList(), crashes);
    }

    @Test
    public void startupLogsRegisteredDeviceInAndLoadsDevicesBeforeDesktop() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        // registeredUser leaves the device registered but the session cleared, so startup must
        // sign in by itself.
        CloudApiStub.User user = CloudTestSupport.registeredUser(api);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The helper follows the chain of started activities from startup until the desktop,
        // allowing more steps than single-screen follows do.
        DesktopActivity desktop = AssistTestSupport.follow(startup, DesktopActivity.class, 100);
        AppSession session = AppSession.getInstance();
        assertTrue(session.isLoggedIn());
        assertEquals(user.uid, session.getUid());
        // The stub gives a new user two devices; both must be loaded before the desktop shows.
        assertEquals(2, session.getDevices().size());
        // The desktop shows the first device's name.
        assertEquals("云手机1", ((android.widget.TextView) desktop.findViewById(com.garretix.cphonepro.R.id.device_name)).getText());
    }
}
