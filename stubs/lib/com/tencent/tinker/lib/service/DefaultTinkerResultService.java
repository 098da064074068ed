package com.tencent.tinker.lib.service;

import android.app.IntentService;
import android.content.Intent;

/** Part of the Tinker stand-in (see entry.ApplicationLike): the type Bugly links against; no patching runs. */
public class DefaultTinkerResultService extends IntentService {
    public DefaultTinkerResultService() {
        super("TinkerResultService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
