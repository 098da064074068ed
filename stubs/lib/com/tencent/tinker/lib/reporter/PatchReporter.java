package com.tencent.tinker.lib.reporter;

/** Part of the Tinker stand-in (see entry.ApplicationLike): the type Bugly links against; no patching runs. */
public interface PatchReporter {
}
