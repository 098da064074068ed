package com.garretix.cphone.update;

import java.util.ArrayList;
import java.util.List;

/** Work that waits for a screen to come to the front; refresh runs it in order. */
public class SessionRefresher {
    private static final SessionRefresher instance = new SessionRefresher();
    private final List<Runnable> pending = new ArrayList<>();

    public static SessionRefresher getInstance() {
        return instance;
    }

    public synchronized void enqueue(CloudCommand command) {
        pending.add(command);
    }

    public synchronized void refresh() {
        List<Runnable> work = new ArrayList<>(pending);
        pending.clear();
        for (Runnable runnable : work) {
            runnable.run();
        }
    }
}
