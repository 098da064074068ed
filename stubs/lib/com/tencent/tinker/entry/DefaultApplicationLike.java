/*
 * Unlike Tinker's delegate, which keeps them, this one drops the flags, start times and result
 * intent.
 */
package com.tencent.tinker.entry;

import android.app.Application;
import android.content.Intent;

/** Part of the Tinker stand-in (see ApplicationLike). */
public class DefaultApplicationLike extends ApplicationLike {

    public DefaultApplicationLike(Application application, int tinkerFlags, boolean verifyMd5AtLoad,
                                  long applicationStartElapsedTime, long applicationStartMillisTime, Intent resultIntent) {
        super(application);
    }
}
