/*
 * Robolectric tests of the account screens against the cloud API stub: password login,
 * registration by mail code, password reset, and password change. Each test calls
 * CloudTestSupport.setUp first to get a fresh stub and a signed-out session. Users are added to
 * the stub, text is typed into the screen's fields, and the screen's click handler is called
 * directly. The tests then check the stub's recorded requests, users and codes, the shared
 * AppSession, and the latest toast.
 */
package com.garretix.cphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.garretix.corassist.AssistTestSupport;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.user.ForgetPwdActivity;
import com.garretix.cphone.user.LoginActivity;
import com.garretix.cphone.user.RegisterActivity;
import com.garretix.cphone.user.ResetPwdActivity;
import com.garretix.cphonepro.R;
import com.garretix.stubs.CloudApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Returns the login screen only after its code field shows the password hint, so typed text
     * goes into a screen already in password mode.
     */
    private LoginActivity openLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.et_verify_code);
        SdkTestSupport.waitFor("login views", () -> "请输入密码".contentEquals(password.getHint()));
        return login;
    }

    /**
     * Casts the view to EditText, so the id must name an EditText on that activity.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void passwordLoginNeedsAgreementThenRegistersDevice() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        CloudApiStub.User user = api.addUser("tester01", "secret1");
        LoginActivity login = openLogin();
        type(login, R.id.et_access, "tester01");
        type(login, R.id.et_verify_code, "secret1");
        // The agreement box is still unticked here, so this first attempt must not reach the
        // server.
        login.onClickLogin(null);
        // The sleep gives any request started by the click time to reach the stub before the check
        // below.
        Thread.sleep(200);
        SdkTestSupport.waitFor("idle", () -> true);
        // Every recorded request carries a "path" entry; none may end in password_login before the
        // agreement is ticked.
        assertFalse(api.requests.stream().anyMatch(r -> r.get("path").endsWith("password_login")));

        ((CheckBox) login.findViewById(R.id.cb)).setChecked(true);
        login.onClickLogin(null);
        SdkTestSupport.waitFor("logged in", login::isFinishing);
        assertTrue(AppSession.getInstance().isLoggedIn());
        assertEquals(user.uid, AppSession.getInstance().getUid());
        // registered() is true only when the auto-login key is non-empty, so login must also have
        // stored that key.
        assertTrue(CloudTestSupport.registered());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        api.addUser("tester01", "secret1");
        LoginActivity login = openLogin();
        type(login, R.id.et_access, "tester01");
        type(login, R.id.et_verify_code, "wrong12");
        ((CheckBox) login.findViewById(R.id.cb)).setChecked(true);
        login.onClickLogin(null);
        // Waits on the latest toast text, the only sign of refusal the screen gives; the screen
        // must stay open and signed out.
        SdkTestSupport.waitFor("refusal", () -> "登录失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(AppSession.getInstance().isLoggedIn());
    }

    @Test
    public void registerWithMailCodeAndWrongCodeIsRefused() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_mail, "newuser1");
        type(register, R.id.et_phone, "13800138000");
        register.onClickObtainCode(null);
        SdkTestSupport.waitFor("code sent", () -> api.codes.containsKey("newuser1"));
        type(register, R.id.et_pwd, "secret1");
        type(register, R.id.et_confirm_pwd, "secret1");

        // Types a code that is sure to be wrong: if the sent code is "000000" it types "111111",
        // otherwise it types "000000" (for a code of "482913", "000000").
        type(register, R.id.et_mail_verify, "000000".equals(api.codes.get("newuser1")) ? "111111" : "000000");
        register.onClickRegister(null);
        SdkTestSupport.waitFor("wrong code", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must not create the account in the stub.
        assertFalse(api.users.containsKey("newuser1"));

        // A long text in two parts, its full stop in the second: the first part alone fills nothing.
        CloudTestSupport.receiveSms(register, "【示例科技】云手机验证码是：" + api.codes.get("newuser1"), "。有效期十分钟");
        // Even after both parts arrive the field still holds the wrong code, so the right one is
        // typed by hand next.
        assertFalse(api.codes.get("newuser1").contentEquals(((EditText) register.findViewById(R.id.et_mail_verify)).getText()));
        type(register, R.id.et_mail_verify, api.codes.get("newuser1"));
        register.onClickRegister(null);
        SdkTestSupport.waitFor("registered", register::isFinishing);
        // The stub keeps the password registration sent, which must match what was typed in both
        // password fields.
        assertEquals("secret1", api.users.get("newuser1").password);
    }

    @Test
    public void forgottenPasswordIsResetByMailCodeThenSignsIn() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        CloudApiStub.User user = api.addUser("tester01", "secret1");
        LoginActivity login = openLogin();
        login.onClickForgetPwd(null);
        // Clicking forget-password starts the reset screen; the helper builds that screen from the
        // intent the login screen started.
        ForgetPwdActivity forget = AssistTestSupport.follow(login, ForgetPwdActivity.class, 20);
        type(forget, R.id.et_mail, "tester01");
        forget.onClickObtainCode(null);
        SdkTestSupport.waitFor("code sent", () -> api.codes.containsKey("tester01"));
        type(forget, R.id.et_new_pwd, "secret2");
        type(forget, R.id.et_confirm_pwd, "secret2");

        // Uses the same choice as in registration: whichever of "000000" and "111111" differs from
        // the code sent.
        type(forget, R.id.et_mail_verify, "000000".equals(api.codes.get("tester01")) ? "111111" : "000000");
        forget.onClickOK(null);
        SdkTestSupport.waitFor("wrong code", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The stub user's password stays unchanged after the wrong code.
        assertEquals("secret1", user.password);

        type(forget, R.id.et_mail_verify, api.codes.get("tester01"));
        forget.onClickOK(null);
        SdkTestSupport.waitFor("reset", forget::isFinishing);
        // Signing in with the new password on the still-open login screen proves the reset reached
        // the stub.
        CloudTestSupport.signIn(login, "tester01", "secret2");
        assertEquals(user.uid, AppSession.getInstance().getUid());
    }

    @Test
    public void changePasswordLogsOut() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        // loggedIn registers this device for a new stub user and then logs in, so the screen below
        // starts signed in.
        CloudApiStub.User user = CloudTestSupport.loggedIn(api);
        ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();
        type(reset, R.id.et_old_pwd, "secret1");
        type(reset, R.id.et_new_pwd, "secret2");
        type(reset, R.id.et_confirm_pwd, "secret2");
        reset.onClickOK(null);
        SdkTestSupport.waitFor("changed", reset::isFinishing);
        assertEquals("secret2", user.password);
        // Changing the password must also clear the auto-login key, leaving the device
        // unregistered.
        assertFalse(CloudTestSupport.registered());
    }
}
