package com.stats.agent;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the analytics agent (not served): keeps the events and page changes it is given in
 * memory and in logcat, and sends nothing.
 */
public class Analytics {
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    public static void onEvent(Context context, String event) {
        record("event:" + event);
    }

    public static void onPageStart(Context context) {
        record("page_start:" + context.getClass().getSimpleName());
    }

    public static void onPageEnd(Context context) {
        record("page_end:" + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        record("resume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        record("pause:" + context.getClass().getSimpleName());
    }

    private static void record(String entry) {
        EVENTS.add(entry);
        Log.d("Analytics", entry);
    }
}
