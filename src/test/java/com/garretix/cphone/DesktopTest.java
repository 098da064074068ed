/*
 * Robolectric tests that drive the desktop activity against the cloud and SDK stubs. They open the
 * login, password-change and upload screens from its buttons. CloudTestSupport.resume brings the
 * desktop back to the front after a screen on top of it finishes, which is when it refreshes. Its
 * app list is read as text.
 */
package com.garretix.cphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garretix.corassist.AssistTestSupport;
import com.garretix.cphone.app.upload.UploadManagerActivity;
import com.garretix.cphone.desktop.DesktopActivity;
import com.garretix.cphone.user.LoginActivity;
import com.garretix.cphone.user.ResetPwdActivity;
import com.garretix.cphonepro.R;
import com.garretix.stubs.CloudApiStub;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import garvalix.SdkTestSupport;
/** The desktop's ways in and out: sign in, change password, uploads, and a new user after a logout. */
@RunWith(RobolectricTestRunner.class)
public class DesktopTest {

    /**
     * Joins the texts of the app list's children; the expected value at the first test shows each
     * name followed by a newline.
     */
    private static String apps(DesktopActivity desktop) {
        return AssistTestSupport.texts(desktop.findViewById(R.id.app_list));
    }

    @Test
    public void signedOutUserSignsInFromDesktopAndReachesAccountPages() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        api.addUser("tester01", "secret1");
        DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        // Signed out, the change-password button is hidden.
        assertEquals(View.GONE, desktop.findViewById(R.id.change_pwd).getVisibility());
        desktop.findViewById(R.id.login).performClick();
        CloudTestSupport.signIn(AssistTestSupport.follow(desktop, LoginActivity.class, 20), "tester01", "secret1");

        // The login screen finishing does not pause and resume the desktop here, so this call does
        // it to trigger the refresh.
        CloudTestSupport.resume(desktop);
        // Two apps in order, each with its trailing newline, mean the first device's list loaded
        // completely.
        SdkTestSupport.waitFor("first device's apps", () -> apps(desktop).equals("云游戏\n云聊天\n"));
        assertEquals("云手机1", ((TextView) desktop.findViewById(R.id.device_name)).getText().toString());
        assertEquals(View.GONE, desktop.findViewById(R.id.login).getVisibility());
        desktop.findViewById(R.id.change_pwd).performClick();
        AssistTestSupport.follow(desktop, ResetPwdActivity.class, 20);
        desktop.findViewById(R.id.uploads).performClick();
        AssistTestSupport.follow(desktop, UploadManagerActivity.class, 20);
    }

    @Test
    public void nextUserAfterLogoutSeesOnlyOwnApps() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        CloudApiStub.User first = CloudTestSupport.loggedIn(api);
        api.addUser("tester02", "secret2");
        // Starting the game on each of the first user's devices through the SDK stub makes it show
        // as running on the desktop.
        for (JsonObject device : first.devices) {
            CloudTestSupport.startOnSdk(device.get("device_id").getAsString(), CloudApiStub.GAME);
        }
        DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        SdkTestSupport.waitFor("running app", () -> apps(desktop).contains("云游戏(运行中)"));

        desktop.findViewById(R.id.change_pwd).performClick();
        ResetPwdActivity reset = AssistTestSupport.follow(desktop, ResetPwdActivity.class, 20);
        ((EditText) reset.findViewById(R.id.et_old_pwd)).setText("secret1");
        ((EditText) reset.findViewById(R.id.et_new_pwd)).setText("secret3");
        ((EditText) reset.findViewById(R.id.et_confirm_pwd)).setText("secret3");
        // Changing the password logs out, so the desktop must show no apps after it resumes.
        reset.onClickOK(null);
        SdkTestSupport.waitFor("logged out", reset::isFinishing);
        CloudTestSupport.resume(desktop);
        assertEquals("", apps(desktop));

        desktop.findViewById(R.id.login).performClick();
        CloudTestSupport.signIn(AssistTestSupport.follow(desktop, LoginActivity.class, 20), "tester02", "secret2");
        CloudTestSupport.resume(desktop);
        SdkTestSupport.waitFor("own apps", () -> apps(desktop).contains("云游戏"));
        // The second user sees the game without the running mark, so nothing from the first user's
        // devices remains.
        assertFalse(apps(desktop).contains("运行中"));
    }
}
