/*
 * Starts PlayActivity with one "package-channel" extra after logging an analytics event keyed by
 * the package's channel part.
 */
package com.garretix.corassist.util;

import android.app.Activity;
import android.content.Intent;

import com.garretix.corassist.Activity.PlayActivity;
import com.umeng.analytics.MobclickAgent;

public class PlayLauncher {
    public static void launch(Activity activity, String pack, int channel) {
        Intent intent = new Intent(activity, PlayActivity.class);
        intent.putExtra(PlayActivity.packNameExtra, pack + "-" + channel);

        // Event key is the channel suffix up to its first dot
        String key = pack.replace("com.supercell.clashroyale.", "");
        int idx = key.indexOf('.');
        if (idx >= 0) {
            key = key.substring(0, idx);
        }
        key = "pack_" + key;
        MobclickAgent.onEvent(activity, key);

        activity.startActivity(intent);
    }
}
