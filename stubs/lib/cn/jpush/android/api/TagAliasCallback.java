package cn.jpush.android.api;

import java.util.Set;

/** Part of the JPush stand-in. */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
