package com.tencent.tinker.lib.listener;

import android.content.Context;

/** Part of the Tinker stand-in (see entry.ApplicationLike): the type Bugly links against; no patching runs. */
public class DefaultPatchListener implements PatchListener {
    public DefaultPatchListener(Context context) {
    }
}
