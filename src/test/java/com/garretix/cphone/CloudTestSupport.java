package com.garretix.cphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.garretix.cphone.b.config.AppSettings;
import com.garretix.cphone.base.ThisApplication;
import com.garretix.cphone.core.ApiUrls;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.update.UpdateChecker;
import com.garretix.cphone.update.UpdateType;
import com.garretix.stubs.CloudApiStub;

import garvalix.SdkTestSupport;

/** The cloud phone's stand-ins and a device that nobody has signed in on yet. */
public final class CloudTestSupport {
    private CloudTestSupport() {
    }

    public static CloudApiStub setUp() throws Exception {
        SdkTestSupport.setUp();
        CloudApiStub api = CloudApiStub.start();
        java.lang.reflect.Field client = com.garretix.cphone.core.net.HttpClient.class.getDeclaredField("client");
        client.setAccessible(true);
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) client.get(com.garretix.cphone.core.net.HttpClient.getInstance())).dispatcher();
        // The app's own version check at launch may find what an earlier test left on offer: it answers first.
        SdkTestSupport.waitFor("launch calls", () -> calls.runningCallsCount() == 0);
        api.reset();
        AppSession.getInstance().logout();
        // No update on offer, whatever an earlier test's version check found.
        UpdateChecker checker = UpdateChecker.getInstance();
        checker.setUrl(ApiUrls.buildUrl("dev", "", "garretix", "2.11.127"));
        SdkTestSupport.waitFor("version check", () -> checker.getUpdateType() == UpdateType.None && calls.runningCallsCount() == 0);
        shadowOf(ThisApplication.getInstance()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.RECEIVE_SMS);
        return api;
    }

    /** Signs this device in to a new user, as the login screen would, and forgets the session. */
    public static CloudApiStub.User registeredUser(CloudApiStub api) throws Exception {
        CloudApiStub.User user = api.addUser("tester01", "secret1");
        boolean[] done = new boolean[1];
        com.garretix.cphone.core.api.ApiService.getInstance().registerDevice("dev", user.uid, "garretix", "1")
                .enqueue((response, result) -> done[0] = true);
        SdkTestSupport.waitFor("registered", () -> done[0]);
        AppSession.getInstance().clearSession();
        return user;
    }

    /** A signed-in session, as the startup chain leaves it. */
    public static CloudApiStub.User loggedIn(CloudApiStub api) throws Exception {
        CloudApiStub.User user = registeredUser(api);
        boolean[] done = new boolean[1];
        com.garretix.cphone.core.api.ApiService.getInstance().login().enqueue((response, result) -> done[0] = true);
        SdkTestSupport.waitFor("session", () -> done[0]);
        return user;
    }

    /** Runs the startup chain of a signed-in device up to its desktop. */
    public static com.garretix.cphone.desktop.DesktopActivity openDesktop(CloudApiStub api) throws Exception {
        registeredUser(api);
        StartupActivity startup = org.robolectric.Robolectric.buildActivity(StartupActivity.class).setup().get();
        return com.garretix.corassist.AssistTestSupport.follow(startup, com.garretix.cphone.desktop.DesktopActivity.class, 100);
    }

    /** Signs in on the login screen with account and password, agreement ticked. */
    public static void signIn(com.garretix.cphone.user.LoginActivity login, String account, String password) throws Exception {
        android.widget.EditText secret = login.findViewById(com.garretix.cphonepro.R.id.et_verify_code);
        SdkTestSupport.waitFor("login views", () -> "请输入密码".contentEquals(secret.getHint()));
        ((android.widget.EditText) login.findViewById(com.garretix.cphonepro.R.id.et_access)).setText(account);
        secret.setText(password);
        ((android.widget.CheckBox) login.findViewById(com.garretix.cphonepro.R.id.cb)).setChecked(true);
        login.onClickLogin(null);
        SdkTestSupport.waitFor("signed in", login::isFinishing);
    }

    /** Starts target on the SDK stand-in for clientId, as another app on the pool would. */
    public static void startOnSdk(String clientId, String target) throws Exception {
        String start = "{\"client_id\":\"" + clientId + "\",\"target\":\"" + target + "\"}";
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url("http://cloud.sdk.example/api/start")
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), start)).build()).execute().close();
    }

    /** The screen in front again, as when the one over it goes. */
    public static void resume(android.app.Activity activity) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    /** The SMS broadcast the phone makes for a text that came in parts (3GPP deliver PDUs, UCS-2). */
    public static void receiveSms(android.content.Context context, String... parts) throws Exception {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            byte[] text = parts[i].getBytes("UTF-16BE");
            java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
            // no SMSC; deliver; sender 10086; PID 0; UCS-2; 2026-12-16 00:00:00; text length
            pdu.write(new byte[]{0x00, 0x04, 0x05, (byte) 0x81, 0x01, 0x68, (byte) 0xF6, 0x00, 0x08,
                    0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00, (byte) text.length});
            pdu.write(text);
            pdus[i] = pdu.toByteArray();
        }
        android.content.Intent sms = new android.content.Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", pdus);
        context.sendBroadcast(sms);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static boolean registered() {
        return !AppSettings.getInstance().getAutoLoginKey().isEmpty();
    }
}
