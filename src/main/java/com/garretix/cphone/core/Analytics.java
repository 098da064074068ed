/*
 * Passes named events to the analytics agent, using the context given to init or, before init, the
 * app's global context. The two-argument onEvent uses the caller's context instead.
 */
package com.garretix.cphone.core;

import android.content.Context;

import com.garretix.apputil.AppGlobals;
import com.umeng.analytics.MobclickAgent;

/** The app's events, handed to the analytics agent. */
public class Analytics {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void record(String event) {
        onEvent(event);
    }

    public static void onEvent(String event) {
        MobclickAgent.onEvent(context != null ? context : AppGlobals.context, event);
    }

    public static void onEvent(Context from, String event) {
        MobclickAgent.onEvent(from, event);
    }
}
