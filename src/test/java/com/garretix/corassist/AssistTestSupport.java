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

import garvalix.SdkTestSupport;

/** The assistant's stand-ins, and the activity a screen starts, opened as the device would. */
public final class AssistTestSupport {
    private AssistTestSupport() {
    }

    public static AssistApiStub setUp() throws Exception {
        SdkTestSupport.setUp();
        AssistApiStub api = AssistApiStub.start();
        api.reset();
        com.garretix.corassist.App.AssistManager.getInstance().resetState();
        return api;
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
