package com.garretix.cphone.base;

import android.content.Context;

import com.garretix.cphone.core.model.KeyValuePair;

import java.util.Collections;

/** A message for the user while no screen of the app is in front: it waits in the status bar. */
public class DialogUtils {

    public static void showDialog(Context context, String message, String title) {
        NotificationHelper.showNotification(context, title, message, Collections.<KeyValuePair>emptyList());
    }
}
