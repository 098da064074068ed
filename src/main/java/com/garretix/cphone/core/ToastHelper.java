package com.garretix.cphone.core;

import com.garretix.apputil.AppGlobals;
import com.garretix.apputil.ToastUtils;
import com.garretix.apputil.log.Logger;

public class ToastHelper {

    /** Logs the error; debug builds also show it. */
    public static void logError(String message) {
        Logger.error(AppConstants.TAG, message);
        if (AppGlobals.debug) {
            ToastUtils.showLongToast(message);
        }
    }
}
