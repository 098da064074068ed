/*
 * Holds one instance, created on first call under the class lock; callers read and write its
 * public sessionId directly, and clear sets it back to null.
 */
package com.garretix.sdk.common;

/** The recording session that RecordManager runs. */
public class SessionStore {
    private static SessionStore instance;

    public String sessionId;

    public static synchronized SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    public void clear() {
        sessionId = null;
    }
}
