package com.tencent.tinker.lib.patch;

/** Part of the Tinker stand-in (see entry.ApplicationLike): the type Bugly links against; no patching runs. */
public class UpgradePatch extends AbstractPatch {
}
