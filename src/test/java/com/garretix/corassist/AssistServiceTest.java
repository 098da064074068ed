/*
 * Robolectric tests of AssistService, started from the notification button, and of AlamReceiver,
 * run against AssistApiStub through AssistTestSupport. The service and receiver finish their work
 * asynchronously, so each test waits with SdkTestSupport.waitFor instead of asserting at once.
 * Each test checks the effect on the stub or AlarmManager and also checks that every wake lock
 * taken is released. ShadowPowerManager.getLatestWakeLock returns only the newest lock, so each
 * lock is captured right after the start that took it.
 */
package com.garretix.corassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garretix.corassist.App.AlamReceiver;
import com.garretix.corassist.App.AssistManager;
import com.garretix.corassist.App.AssistService;
import com.garretix.corassist.model.ApiModels;
import com.garretix.stubs.AssistApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AssistServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The assist list puts up the status notification; its button runs AssistService, which freezes the assist. */
    @Test
    public void notificationButtonFreezesAssist() throws Exception {
        AssistApiStub api = AssistTestSupport.setUp();
        AssistApiStub.Assist assist = AssistTestSupport.loggedInAssist(api);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same number is used to find the notification and to ask AssistManager for the
        // button's intent. The test relies on the two matching.
        Notification notification = shadowOf(nm).getNotification(0x1340);
        assertNotNull(notification);
        PendingIntent button = AssistManager.getInstance().getServiceIntent(app, 0x1340);
        // The saved intent is the one the PendingIntent wraps, so starting the service with it
        // reproduces a button press.
        Intent intent = shadowOf(button).getSavedIntent();
        assertEquals(AssistService.class.getName(), intent.getComponent().getClassName());

        // Flags 0 and start id 1, as a single system start would pass.
        Robolectric.buildService(AssistService.class, intent).create().startCommand(0, 1);
        // The status is written by the stub when the service's freeze request reaches it.
        SdkTestSupport.waitFor("frozen", () -> assist.status == ApiModels.AssistStatus.S_FREEZED);
        SdkTestSupport.waitFor("wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Started twice with nothing requested: each start's wake lock is released. */
    @Test
    public void serviceStartedTwiceWithNothingRequestedReleasesBothLocks() throws Exception {
        AssistTestSupport.setUp();
        ServiceController<AssistService> service = Robolectric.buildService(AssistService.class).create();
        service.startCommand(0, 1);
        // Captured before the second start, because after that start getLatestWakeLock returns
        // only the second lock.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        // Both locks must end up released, which shows that the second start does not drop the
        // first start's release.
        SdkTestSupport.waitFor("wake locks released", () -> !first.isHeld() && !second.isHeld());
    }

    /** Two alarms close together: each refreshes, and neither leaves its wake lock held. */
    @Test
    public void alarmRefreshesAssistAndSchedulesNext() throws Exception {
        AssistApiStub api = AssistTestSupport.setUp();
        AssistTestSupport.loggedInAssist(api);
        // Taken before the first alarm, so the lower bound on the next trigger time holds
        // whichever alarm scheduled it.
        long before = System.currentTimeMillis();
        new AlamReceiver().onReceive(app, new Intent(app, AlamReceiver.class));
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        new AlamReceiver().onReceive(app, new Intent(app, AlamReceiver.class));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        SdkTestSupport.waitFor("alarm", () -> shadowOf(am).peekNextScheduledAlarm() != null);
        assertTrue(AssistManager.getInstance().isLoginSucceeded());
        // At least one minute out. Example: before = 1,000,000 requires a trigger of 1,060,000 or
        // later.
        assertTrue(shadowOf(am).peekNextScheduledAlarm().triggerAtTime >= before + 60_000);
        // The newest lock after both alarms, checked together with the first alarm's lock.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        SdkTestSupport.waitFor("wake locks released", () -> !first.isHeld() && !lock.isHeld());
    }
}
