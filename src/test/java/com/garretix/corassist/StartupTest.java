package com.garretix.corassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garretix.corassist.Activity.LoginActivity;
import com.garretix.corassist.Activity.StartupActivity;
import com.garretix.corassist.App.AssistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StartupTest {

    @Test
    public void splashInitsSdkLoadsCatalogueAndOpensLogin() throws Exception {
        AssistTestSupport.setUp();
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class).setup().get();
        LoginActivity login = AssistTestSupport.follow(splash, LoginActivity.class, 100);
        assertTrue(splash.isFinishing());
        assertEquals(4, AssistManager.getInstance().getAssistCount());
        assertTrue(login != null);
    }
}
