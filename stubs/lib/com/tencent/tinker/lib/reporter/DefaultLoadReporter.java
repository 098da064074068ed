package com.tencent.tinker.lib.reporter;

import android.content.Context;

/** Part of the Tinker stand-in (see entry.ApplicationLike): the type Bugly links against; no patching runs. */
public class DefaultLoadReporter implements LoadReporter {
    public DefaultLoadReporter(Context context) {
    }
}
