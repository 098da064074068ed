package com.garretix.cphone.GarreTix;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import garvalix.ErrorCode;
import garvalix.PlayerCallback;

/**
 * Hands the SDK's callbacks, which come from its network and stream threads, to the app's callback
 * on the main thread, in order.
 */
class MainThreadCallback implements PlayerCallback {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final PlayerCallback target;

    MainThreadCallback(PlayerCallback target) {
        this.target = target;
    }

    private static void run(Runnable call) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            MAIN.post(call);
        }
    }

    @Override public void onWarning(ErrorCode code, String message) { run(() -> target.onWarning(code, message)); }
    @Override public void onFailure(ErrorCode code, String message) { run(() -> target.onFailure(code, message)); }
    @Override public void onInfo(ErrorCode code, String message) { run(() -> target.onInfo(code, message)); }
    @Override public void onReady() { run(target::onReady); }
    @Override public void onViewAdded(View view) { run(() -> target.onViewAdded(view)); }
    @Override public void onViewRemoved(View view) { run(() -> target.onViewRemoved(view)); }
    @Override public void onTimeUpdated(long time) { run(() -> target.onTimeUpdated(time)); }
    @Override public void onErrorMessage(ErrorCode code, String message) { run(() -> target.onErrorMessage(code, message)); }
    @Override public void onErrorCode(ErrorCode code) { run(() -> target.onErrorCode(code)); }
    @Override public void onTime(long time) { run(() -> target.onTime(time)); }
    @Override public void onResult(Object object) { run(() -> target.onResult(object)); }
    @Override public void onSize(int width, int height) { run(() -> target.onSize(width, height)); }
    @Override public void onLayoutReady(RelativeLayout layout) { run(() -> target.onLayoutReady(layout)); }
    @Override public void onTouch(MotionEvent event) { run(() -> target.onTouch(event)); }
}
