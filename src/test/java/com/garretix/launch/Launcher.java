/*
 * Runs the chosen app's first activity in a loop that moves the main looper's clock forward 100 ms
 * per step and follows each activity that the front activity starts. Once the time set by the
 * seconds property has passed, it prints the front activity and its texts, and the texts of a
 * dialog if one is showing, then draws the front window into a PNG. SdkApiStub, AssistApiStub and
 * CloudApiStub are started first, because the app begins calling them during its first setup.
 */
package com.garretix.launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;

import com.garretix.corassist.AssistTestSupport;
import com.garretix.stubs.AssistApiStub;
import com.garretix.stubs.CloudApiStub;
import com.garretix.stubs.SdkApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): runs one launcher of the APK under Robolectric against the stand-ins, as the
 * device would: grants the permissions, has a video decoder, opens each activity the app starts,
 * then prints the activity in front with its texts and writes its screen to target/<app>-screen.png.
 * -Dlauncher.app=cphone|corassist, -Dlauncher.seconds=N (device time the start runs, default 12).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Both values come from -D system properties; launcher.seconds must be a whole number or
        // parseLong throws.
        String app = System.getProperty("launcher.app", "cphone");
        long seconds = Long.parseLong(System.getProperty("launcher.seconds", "12"));
        SdkApiStub.start();
        AssistApiStub.start();
        CloudApiStub.start();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.RECEIVE_SMS);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        // With the choreographer paused, frame callbacks run only as the looper's clock is moved
        // forward below, which keeps drawing in step with the loop.
        ShadowChoreographer.setPaused(true);

        Class<? extends Activity> launcher = app.equals("corassist")
                ? com.garretix.corassist.Activity.StartupActivity.class
                : com.garretix.cphone.StartupActivity.class;
        Activity front = Robolectric.buildActivity(launcher).setup().get();
        System.out.println("[start] " + front.getClass().getName());
        // Steps of 100 ms up to seconds times 1000: the default of 12 gives 120 steps.
        for (long t = 0; t < seconds * 1000; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A short real-time sleep after each step lets work on other threads, such as the stub
            // servers, move forward too.
            Thread.sleep(10);
            // Only intents started by the current front activity are followed, and an intent with
            // no component is skipped, since it names no class to build.
            Intent next = AssistTestSupport.nextStarted(front);
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                front = Robolectric.buildActivity(type, next).setup().get();
                System.out.println("[start] " + front.getClass().getName());
            }
        }
        View screen = front.getWindow().getDecorView();
        System.out.println("[front] " + front.getClass().getName() + (front.isFinishing() ? " (finishing)" : ""));
        System.out.println("[texts]\n" + AssistTestSupport.texts(screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]\n" + AssistTestSupport.texts(dialog.getWindow().getDecorView()));
        }
        // The width and height are raised to at least 1, because createBitmap rejects a zero size
        // when the window was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the PNG goes into that directory's
        // target folder.
        File png = new File("target", app + "-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] " + png.getAbsolutePath());
    }
}
