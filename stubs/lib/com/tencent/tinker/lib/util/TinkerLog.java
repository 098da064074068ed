package com.tencent.tinker.lib.util;

import android.util.Log;

/** Part of the Tinker stand-in (see entry.ApplicationLike): Tinker's log, to logcat or the set logger. */
public class TinkerLog {
    /** A logger Bugly hands in; the stand-in writes to logcat itself. */
    public interface TinkerLogImp {
    }

    public static void setTinkerLogImp(TinkerLogImp imp) {
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }
}
