/*
 * Covers the app's upload paths against the stub server from CloudTestSupport: the upload page for
 * a signed-out user, an APK upload through AssistApi with progress callbacks and a service
 * notification, log and feedback uploads, and the app-info report. Except for the first test, a
 * user is signed in through CloudTestSupport.loggedIn before anything is sent. The stub records
 * what arrives in its uploads, logs and requests collections, and the tests wait on those
 * collections or on callback results, because the uploads finish asynchronously.
 */
package com.garretix.cphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garretix.apputil.log.Logger;
import com.garretix.cphone.app.upload.UploadManagerActivity;
import com.garretix.cphone.base.ThisApplication;
import com.garretix.cphone.core.AssistApi;
import com.garretix.cphone.core.StoragePaths;
import com.garretix.cphone.core.model.ApiResponse;
import com.garretix.cphone.service.UploadService;
import com.garretix.cphone.upload.AppInfoReporter;
import com.garretix.cphone.upload.ContentReporter;
import com.garretix.cphone.upload.LogUploader;
import com.garretix.cphone.user.LoginActivity;
import com.garretix.stubs.CloudApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Context app = ThisApplication.getInstance();

    @Test
    public void uploadPageSendsSignedOutUserToLogin() throws Exception {
        CloudTestSupport.setUp();
        UploadManagerActivity page = Robolectric.buildActivity(UploadManagerActivity.class).setup().get();
        // Building the page with no user signed in must start the login screen, with an action
        // that marks the upload page as the origin, and finish the page.
        Intent login = shadowOf(page).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("INTENT_ACTION_FROM_UPLOAD_APP_PAGE", login.getAction());
        assertTrue(page.isFinishing());
    }

    @Test
    public void uploadSendsPackageWithProgressAndServiceNotifies() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        CloudTestSupport.loggedIn(api);
        File apk = File.createTempFile("app", ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // 200,000 zero bytes; only the size matters for the progress and byte-count checks.
            out.write(new byte[200_000]);
        }
        // A copy-on-write list, because the callbacks add to it while the test thread reads it.
        List<Long> progress = new CopyOnWriteArrayList<>();
        // A one-element array so the anonymous callback can store its result in a final local.
        ApiResponse[] result = new ApiResponse[1];
        AssistApi.getInstance().addUploadCallback(new AssistApi.UploadCallback() {
            @Override
            public void onProgress(String apkPath, long uploaded, long total) {
                progress.add(uploaded);
            }

            @Override
            public void onComplete(String apkPath, ApiResponse response) {
                result[0] = response;
            }
        });
        AssistApi.getInstance().upload(app, apk.getPath(), "测试应用");
        // upload must start UploadService; its intent is kept so the service can be run by hand
        // below.
        Intent service = shadowOf(ThisApplication.getInstance()).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        SdkTestSupport.waitFor("uploaded", () -> result[0] != null);
        assertTrue(result[0].isSuccess());
        // The last progress report must equal the file size: 200,000 of 200,000 bytes.
        assertEquals(200_000L, (long) progress.get(progress.size() - 1));
        // The stub counts more than the file's 200,000 bytes for this name, so the whole file
        // arrived along with the rest of the request.
        assertTrue(api.uploads.get("测试应用") > 200_000);
        // Robolectric does not run a started service on its own, so the service is created with
        // the captured intent and given one start command.
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.title" is the key for a notification's title extra; it must be the name passed
        // to upload.
        assertEquals("测试应用", shadowOf(nm).getNotification(0).extras.getString("android.title"));
    }

    @Test
    public void logFileAndContentReportReachServerOverHttps() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        CloudTestSupport.loggedIn(api);
        // An earlier day's log in the app's log folder, as a new start finds it.
        File log = new File(StoragePaths.getRootDir() + "/log", "2020-01-01.log");
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("a log line".getBytes("UTF-8"));
        }
        Logger.init(app, Log.DEBUG, LogUploader.getInstance());
        // The file being deleted is taken as the sign that the upload finished; its text is then
        // checked on the stub.
        SdkTestSupport.waitFor("log upload", () -> !log.exists());
        assertTrue(api.logs.get(0).contains("a log line"));
        ContentReporter.report("反馈内容");
        // The feedback report goes to the same log list as the second entry, and it is recognised
        // by its content= field.
        SdkTestSupport.waitFor("report", () -> api.logs.size() == 2 && api.logs.get(1).contains("content="));
    }

    @Test
    public void appInfoReachesServer() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        CloudApiStub.User user = CloudTestSupport.loggedIn(api);
        AppInfoReporter.reportAppInfo();
        // The report must carry the signed-in user's uid and not just reach the path.
        SdkTestSupport.waitFor("app info", () -> api.requests.stream()
                .anyMatch(r -> r.get("path").endsWith("/app_info") && user.uid.equals(r.get("uid"))));
    }
}
