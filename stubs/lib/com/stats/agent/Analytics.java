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
    private static Config config;

    /** The channel's scenario. */
    public enum ScenarioType {
        E_UM_NORMAL
    }

    /** The agent's settings: app key, channel, scenario, whether it records crashes. */
    public static class Config {
        public final String appKey;
        public String channel;
        public final ScenarioType scenario;
        public boolean catchCrash;

        public Config(Context context, String appKey, String channel, ScenarioType scenario) {
            this.appKey = appKey;
            this.channel = channel;
            this.scenario = scenario;
        }
    }

    public static void init(Config newConfig) {
        config = newConfig;
        record("init:" + newConfig.channel);
    }

    public static void setDebugMode(boolean debug) {
        record("debug:" + debug);
    }

    /** A message the app reports about itself. */
    public static void reportError(Context context, String message) {
        record("error:" + message);
    }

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
