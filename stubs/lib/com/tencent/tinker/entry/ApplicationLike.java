package com.tencent.tinker.entry;

import android.app.Application;

/**
 * Stand-in for the Tinker hot-patch engine (not served; Bugly's upgrade SDK links it): the
 * application delegate that a patched app would run through. This build ships no patch
 * application, so Bugly finds none and Tinker stays off.
 */
public abstract class ApplicationLike {
    private final Application application;

    protected ApplicationLike(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
