/*
 * Checks UpdateChecker, a singleton: a call to setUrl, with a URL built from the app's version,
 * leads to a check against the stub server's offer, and getUpdateType then reports Recommend,
 * Force or None. A DesktopActivity built after the check shows the offer in a dialog fragment
 * tagged "liveupdate". The decline test shows that a skipped Recommend offer is not shown again,
 * and that an app already at the offered version gets None. The forced test shows that a download
 * whose MD5 does not match reports a checksum error in the dialog, that the same button retries
 * the download, and that a good download ends in an ACTION_VIEW intent for the package through the
 * app's file provider.
 */
package com.garretix.cphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.garretix.apputil.HashUtils;
import com.garretix.cphone.base.ThisApplication;
import com.garretix.cphone.core.ApiUrls;
import com.garretix.cphone.desktop.DesktopActivity;
import com.garretix.cphone.update.UpdateChecker;
import com.garretix.cphone.update.UpdateType;
import com.garretix.cphonepro.R;
import com.garretix.stubs.CloudApiStub;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void declinedRecommendedUpdateIsNotOfferedAgain() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        JsonObject offer = new JsonObject();
        offer.addProperty("type", "Recommend");
        offer.addProperty("version", "2.13");
        offer.addProperty("description", "可选更新");
        offer.addProperty("md5", "");
        // The offer has to be on the stub before setUrl, since the version check reads it.
        api.update = offer;
        UpdateChecker checker = UpdateChecker.getInstance();
        // The last argument is the app version sent with the check: 2.11.127 is older than the
        // offered 2.13.
        checker.setUrl(ApiUrls.buildUrl("dev", "", "garretix", "2.11.127"));
        // Waiting for the check before building the desktop makes sure the desktop sees the
        // Recommend result when it decides whether to show the dialog.
        SdkTestSupport.waitFor("version check", () -> checker.getUpdateType() == UpdateType.Recommend);
        DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        SdkTestSupport.waitFor("update dialog", () -> desktop.getSupportFragmentManager().findFragmentByTag("liveupdate") != null);
        Dialog dialog = ((DialogFragment) desktop.getSupportFragmentManager().findFragmentByTag("liveupdate")).getDialog();
        dialog.findViewById(R.id.cancel_button).performClick();
        assertTrue(checker.isRecommendSkipped());
        // A second desktop is built in the same process, so the skip must be remembered beyond the
        // dialog that was cancelled.
        DesktopActivity next = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        SdkTestSupport.waitFor("idle", () -> true);
        assertEquals(null, next.getSupportFragmentManager().findFragmentByTag("liveupdate"));
        // At 2.13.0 against the offered 2.13 the result becomes None, so the offer is compared by
        // version and not just passed on.
        checker.setUrl(ApiUrls.buildUrl("dev", "", "garretix", "2.13.0"));
        SdkTestSupport.waitFor("no update for an app as new", () -> checker.getUpdateType() == UpdateType.None);
    }

    /** A forced update: the first download is corrupt (checksum error 104), the retry installs it. */
    @Test
    public void forcedUpdateRetriesAfterChecksumErrorAndInstalls() throws Exception {
        CloudApiStub api = CloudTestSupport.setUp();
        byte[] good = "the new package".getBytes("UTF-8");
        JsonObject offer = new JsonObject();
        offer.addProperty("type", "Force");
        offer.addProperty("version", "2.12");
        offer.addProperty("description", "新版本");
        // The offer carries the MD5 of the good bytes, so the first download, served from the
        // corrupted bytes, fails the check.
        offer.addProperty("md5", HashUtils.hash(good));
        api.update = offer;
        api.apk = "corrupted".getBytes("UTF-8");
        UpdateChecker checker = UpdateChecker.getInstance();
        checker.setUrl(ApiUrls.buildUrl("dev", "", "garretix", "2.11.127"));
        SdkTestSupport.waitFor("version check", () -> checker.getUpdateType() == UpdateType.Force);

        DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        SdkTestSupport.waitFor("update dialog", () -> desktop.getSupportFragmentManager().findFragmentByTag("liveupdate") != null);
        Dialog dialog = ((DialogFragment) desktop.getSupportFragmentManager().findFragmentByTag("liveupdate")).getDialog();
        assertEquals("新版本", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        // The status view is taken once and read later, so the retry must update the same dialog
        // and not open a new one.
        TextView status = dialog.findViewById(R.id.status_text);
        dialog.findViewById(R.id.install_or_cancel_button).performClick();
        // contentEquals compares against the CharSequence that getText returns, with no String
        // conversion.
        SdkTestSupport.waitFor("checksum error", () -> "下载失败(校验错误)".contentEquals(status.getText()));

        api.apk = good;
        // The retry uses the same button after the stub now serves bytes whose hash matches the
        // offer.
        dialog.findViewById(R.id.install_or_cancel_button).performClick();
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] install = new Intent[1];
        SdkTestSupport.waitFor("installer", () -> (install[0] = shadowOf(ThisApplication.getInstance()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // The package must be handed to the installer through this content authority, not as a
        // plain file path.
        assertEquals("com.garretix.cphonepro.basic.LiveUpdateFileProvider", install[0].getData().getAuthority());
        assertTrue(install[0].getData().getPath().endsWith("update.apk"));
    }
}
