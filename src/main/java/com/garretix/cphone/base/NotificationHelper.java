/*
 * Posts a status bar notification whose tap starts StartupActivity in a new task with the given
 * key/value extras. Each call takes the next number from a static counter and uses it both as the
 * notification id and as the PendingIntent request code, so successive notifications neither
 * replace one another nor share one pending intent.
 */
package com.garretix.cphone.base;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.garretix.cphone.StartupActivity;
import com.garretix.cphone.core.model.KeyValuePair;
import com.garretix.cphonepro.R;

import java.util.List;

/** Status bar notifications of the app; a tap opens the app with the notification's extras. */
public class NotificationHelper {
    private static int nextId = 1;

    /** Shows it and returns its id. */
    public static int showNotification(Context context, String title, String content, List<KeyValuePair> extras) {
        int id = nextId++;
        Intent intent = new Intent(context, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (KeyValuePair pair : extras) {
            intent.putExtra(pair.key, pair.value);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Auto-cancel removes the notification once tapped, and FLAG_UPDATE_CURRENT lets a later
        // intent with the same request code replace the earlier extras.
        builder.setContentTitle(title).setContentText(content).setSmallIcon(R.drawable.notification_logo).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        return id;
    }
}
