/*
 * Opens the agreement page under the current cloud base in a plain WebViewActivity, with no
 * subclass script bridges.
 */
package com.garretix.cphone.base;

import android.app.Activity;
import android.content.Intent;

import com.garretix.cphone.WebViewActivity;
import com.garretix.cphone.core.ApiUrls;

/** The user agreement page. */
public class UserAgreement {

    public static void show(Activity activity) {
        WebViewActivity.open(activity, new Intent(activity, WebViewActivity.class), ApiUrls.CLOUD_URL + "agreement");
    }
}
