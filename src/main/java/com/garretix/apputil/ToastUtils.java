/*
 * Keeps at most one toast on screen. Each show cancels the held toast first, then builds and
 * stores a new one on the shared application context.
 */
package com.garretix.apputil;

import android.widget.Toast;

import com.garretix.apputil.log.Logger;

public class ToastUtils {
    private static Toast currentToast = null;
    public static void cancelToast() {
        try {
            if(currentToast != null) {
                currentToast.cancel();
                currentToast = null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    public static void showShortToast(CharSequence message) {
        showToastWithDuration(message, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(CharSequence message, int duration) {
        // Cancelling first makes a new message replace the current one instead of queueing behind
        // it.
        cancelToast();
        currentToast = Toast.makeText(AppGlobals.context, message, duration);
        currentToast.show();
    }

    public static void showLongToast(CharSequence message) {
        showToastWithDuration(message, Toast.LENGTH_LONG);
    }
}
