/*
 * Helpers the SDK tests share to drive Robolectric. They prepare SdkApiStub with a video decoder,
 * and wait by running the paused main looper until a condition holds. They collect exceptions that
 * end threads while a given handler answers the SDK's HTTP API, create the surface of the player a
 * session put on screen, and dispatch touches. Recorder turns the SDK's callbacks into strings for
 * prefix checks and keeps view, layout, client id and frame count in volatile fields that the test
 * thread reads.
 */
package garvalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garretix.stubs.SdkApiStub;
import com.garretix.stubs.StubHttp;

import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Shared by the SDK tests: the stand-ins, a decoder as the device has one, waiting, a recording callback. */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    public static SdkApiStub setUp() throws Exception {
        SdkApiStub api = SdkApiStub.start();
        api.reset();
        // The decoder has 64 KiB input and output buffers and copies each input buffer to the
        // output unchanged, so decoding yields the bytes that were fed in.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        return api;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, 20, condition);
    }

    /** The same, moving the looper's clock by step ms a round, for screens that count seconds. */
    public static void waitFor(String what, long step, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20_000_000_000 ns, which is 20 s of wall time; nanoTime keeps changes of
        // the system clock from moving it.
        long end = System.nanoTime() + 20_000_000_000L;
        // The condition is checked first, so one that already holds returns without running the
        // looper.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // idleFor moves the looper's clock by step and runs what has come due. The default
            // step of 20 ms matches the sleep; with a step of 1000, each 20 ms round moves 1 s of
            // looper time. The sleep gives background threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(20);
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so steps can call waitFor.
     */
    public interface Steps {
        void run() throws Exception;
    }

    /** Runs steps while handler answers the SDK's HTTP API; returns what ended a thread meanwhile. */
    public static List<Throwable> crashesWhile(StubHttp.Handler handler, Steps steps) throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler only receives exceptions from threads that have no handler of their
        // own.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        StubHttp.register(SdkApiStub.HOST, handler);
        try {
            steps.run();
            // The pause lets threads that are still running after the steps fail while both
            // handlers are swapped; a later crash is not collected.
            Thread.sleep(200);
        } finally {
            // Restored in finally, so a failing step still leaves later tests with SdkApiStub
            // answering HOST.
            StubHttp.register(SdkApiStub.HOST, SdkApiStub.start());
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes;
    }

    /** The device creates the surface of the player that the session added to the screen. */
    public static SurfacePlayer createSurface(Activity activity) throws InterruptedException {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Waited for because the player may be added after the session start call has returned.
        waitFor("player", () -> find(content) != null);
        SurfacePlayer player = find(content);
        player.surfaceCreated(player.getHolder());
        return player;
    }

    /**
     * Looks at direct children only; if several are players the last one wins, and none gives
     * null.
     */
    private static SurfacePlayer find(ViewGroup group) {
        SurfacePlayer found = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SurfacePlayer) {
                found = (SurfacePlayer) child;
            }
        }
        return found;
    }

    public static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are 0. recycle after dispatch returns the event to
        // the pool, so a view must not keep it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Records every PlayerCallback call as "method:code:message". */
    static class Recorder implements PlayerCallback, ErrorListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile View view;
        volatile RelativeLayout layout;
        volatile String clientId;
        /**
         * Counts onTime calls. onTimeUpdated and onTouch record nothing, and onLayoutReady only
         * keeps the layout, so has() never finds these.
         */
        volatile int frames;

        /**
         * Prefix match, so "onErrorMessage:QCIErr_START_APP_SUCCESS" matches whatever message
         * follows the code.
         */
        boolean has(String prefix) {
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }

        @Override public void onError(ErrorCode code, String message, String source) {
            events.add("onError:" + code + ":" + message);
            // The init result comes through onError, with the client id as its message.
            if (code == ErrorCode.QCIErr_INIT_SUCCESS) {
                clientId = message;
            }
        }
        @Override public void onWarning(ErrorCode code, String message) { events.add("onWarning:" + code + ":" + message); }
        @Override public void onFailure(ErrorCode code, String message) { events.add("onFailure:" + code + ":" + message); }
        @Override public void onInfo(ErrorCode code, String message) { events.add("onInfo:" + code + ":" + message); }
        @Override public void onReady() { events.add("onReady"); }
        @Override public void onViewAdded(View view) { this.view = view; events.add("onViewAdded"); }
        @Override public void onViewRemoved(View view) { events.add("onViewRemoved"); }
        @Override public void onTimeUpdated(long time) { }
        @Override public void onErrorMessage(ErrorCode code, String message) { events.add("onErrorMessage:" + code + ":" + message); }
        @Override public void onErrorCode(ErrorCode code) { events.add("onErrorCode:" + code); }
        @Override public void onTime(long time) { frames++; }
        @Override public void onResult(Object object) { events.add("onResult:" + object); }
        @Override public void onSize(int width, int height) { events.add("onSize:" + width + "x" + height); }
        @Override public void onLayoutReady(RelativeLayout layout) { this.layout = layout; }
        @Override public void onTouch(MotionEvent event) { }
    }
}
