package com.garretix.corassist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garretix.stubs.AssistApiStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import garvalix.SdkTestSupport;

/** The assistant's stand-ins, and the activity a screen starts, opened as the device would. */
public final class AssistTestSupport {
    private AssistTestSupport() {
    }

    public static AssistApiStub setUp() throws Exception {
        SdkTestSupport.setUp();
        AssistApiStub api = AssistApiStub.start();
        api.reset();
        // Frames only as the clock moves, as on a device: the loading animations restart each
        // other, and unpaused frames would run that loop without end.
        ShadowChoreographer.setPaused(true);
        com.garretix.corassist.App.AssistManager.getInstance().resetState();
        return api;
    }

    /** Inits the SDK as the assistant does, so that requests carry its device id. */
    public static void initSdk() throws Exception {
        boolean[] done = new boolean[1];
        com.garretix.corassist.App.AssistManager.getInstance().initSdk(RuntimeEnvironment.getApplication(), code -> done[0] = true);
        SdkTestSupport.waitFor("sdk init", () -> done[0]);
    }

    /** An assist of this device whose game login the cloud device has seen, loaded into the manager. */
    public static AssistApiStub.Assist loggedInAssist(AssistApiStub api) throws Exception {
        initSdk();
        boolean[] done = new boolean[1];
        com.garretix.corassist.App.AssistManager.getInstance().createAssist(RuntimeEnvironment.getApplication(),
                "com.supercell.clashroyale.mi", (id, result) -> done[0] = true);
        SdkTestSupport.waitFor("assist", () -> done[0]);
        AssistApiStub.Assist assist = api.assists.values().iterator().next();
        assist.loggedIn = true;
        boolean[] listed = new boolean[1];
        com.garretix.corassist.App.AssistManager.getInstance().getAssistList(RuntimeEnvironment.getApplication(),
                (id, result) -> listed[0] = true);
        SdkTestSupport.waitFor("assist list", () -> listed[0]);
        return assist;
    }

    /** The next activity that from (or the application) started, or null. */
    public static Intent nextStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for from to start an activity of the given class and opens it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> type, long step) throws Exception {
        Intent[] started = new Intent[1];
        SdkTestSupport.waitFor(type.getSimpleName(), step, () -> {
            Intent next = nextStarted(from);
            if (next != null && next.getComponent().getClassName().equals(type.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Every text the view tree shows. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
