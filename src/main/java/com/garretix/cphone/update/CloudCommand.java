package com.garretix.cphone.update;

/**
 * A pushed command at work: prepare tries it at once; one that is not processed yet (no screen in
 * front) waits in SessionRefresher and runs again when a screen comes to the front.
 */
public class CloudCommand implements Runnable {
    private final PopupChecker checker;
    private boolean processed;

    CloudCommand(PopupChecker checker) {
        this.checker = checker;
    }

    public void prepare() {
        processed = checker.showOrNotify();
    }

    public boolean isProcessed() {
        return processed;
    }

    @Override
    public void run() {
        processed = checker.showOrNotify();
    }
}
