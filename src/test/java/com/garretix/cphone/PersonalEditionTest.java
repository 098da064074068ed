/*
 * Robolectric tests of the personal edition: the first-start guide before the desktop, and login
 * by SMS code. A @Before method runs CloudTestSupport.setUp and then clears the application's pro
 * flag by reflection. Because of that, the screens built afterwards take the personal paths. The
 * SMS test types and receives codes through the login screen and checks the session and the
 * profile it loads.
 */
package com.garretix.cphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.garretix.corassist.AssistTestSupport;
import com.garretix.cphone.b.config.AppSettings;
import com.garretix.cphone.base.ThisApplication;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.desktop.DesktopActivity;
import com.garretix.cphone.user.LoginActivity;
import com.garretix.cphone.user.UserGuideActivity;
import com.garretix.cphonepro.R;
import com.garretix.stubs.CloudApiStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import garvalix.SdkTestSupport;

/** The personal edition (AppType other than "pro"): first-start guide and login by SMS code. */
@RunWith(RobolectricTestRunner.class)
public class PersonalEditionTest {
    /**
     * The stub from setUp, read by the SMS test for the code it sent.
     */
    private CloudApiStub api;

    /** The edition is read from the build's meta-data when the app starts; this test runs the personal build. */
    @Before
    public void personalEdition() throws Exception {
        api = CloudTestSupport.setUp();
        Field pro = ThisApplication.class.getDeclaredField("m_isProEdition");
        pro.setAccessible(true);
        // The flag is set after setUp so that every activity built in the test sees the personal
        // edition.
        pro.setBoolean(ThisApplication.getInstance(), false);
    }

    @Test
    public void firstStartOpensGuideAndSecondStartTheDesktop() throws Exception {
        // Marks this as the first start, so startup must show the guide before the desktop.
        AppSettings.getInstance().setFirstStartup(true);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        UserGuideActivity guide = AssistTestSupport.follow(startup, UserGuideActivity.class, 100);
        guide.findViewById(R.id.btn_start).performClick();
        AssistTestSupport.follow(guide, DesktopActivity.class, 20);

        // A second startup goes straight to the desktop, so going through the guide must have
        // cleared the first-start flag.
        StartupActivity second = Robolectric.buildActivity(StartupActivity.class).setup().get();
        AssistTestSupport.follow(second, DesktopActivity.class, 100);
    }

    @Test
    public void smsLoginRefusesWrongCodeThenSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText code = login.findViewById(R.id.et_verify_code);
        // In the personal edition the code field shows the code hint instead of the password hint.
        SdkTestSupport.waitFor("login views", () -> "请输入验证码".contentEquals(code.getHint()));
        ((EditText) login.findViewById(R.id.et_access)).setText("13800138000");
        login.onClickObtainCode(null);
        // The phone number is the key the stub stores the sent code under.
        SdkTestSupport.waitFor("code sent", () -> api.codes.containsKey("13800138000"));
        String right = api.codes.get("13800138000");
        ((CheckBox) login.findViewById(R.id.cb)).setChecked(true);

        // Types whichever of "000000" and "111111" differs from the real code, so the login is
        // refused.
        code.setText("000000".equals(right) ? "111111" : "000000");
        login.onClickLogin(null);
        SdkTestSupport.waitFor("wrong code", () -> "验证码错误,请确认后重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppSession.getInstance().isLoggedIn());

        // A text cut off before its closing full stop fills nothing; the whole text fills the code.
        CloudTestSupport.receiveSms(login, "【蓝桥信息】云手机验证码是：" + right);
        // Still the wrong code typed earlier: a text without its closing full stop changes
        // nothing.
        assertEquals("000000".equals(right) ? "111111" : "000000", code.getText().toString());
        CloudTestSupport.receiveSms(login, "【蓝桥信息】云手机验证码是：" + right + "。");
        assertEquals(right, code.getText().toString());
        login.onClickLogin(null);
        SdkTestSupport.waitFor("signed in", login::isFinishing);
        assertTrue(AppSession.getInstance().isLoggedIn());
        // The profile loads after login, so the test waits until the username equals the phone
        // number used.
        SdkTestSupport.waitFor("profile", () -> "13800138000".equals(AppSession.getInstance().getUserInfo().getUserName()));
    }
}
