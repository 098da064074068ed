/*
 * Each state change writes GarreTixManager's package-private state directly. The SDK results shown
 * here drive it: resume or start success moves it to Starting, an added view moves it to Playing,
 * and close success or any other warning or error message moves it to Idle.
 */
package com.garretix.cphone.GarreTix;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import garvalix.ErrorCode;
import garvalix.PlayerCallback;

/**
 * The player's callback with every method optional; it keeps GarreTixManager's state (starting,
 * playing, closed) and the time of the user's last touch.
 */
public class GarreTixCallback implements PlayerCallback {
    /**
     * The manager is an eagerly created singleton, so this reference is the same for every
     * callback instance.
     */
    private final GarreTixManager manager = GarreTixManager.getInstance();

    /** Size of the first frames and how long the first frame took. */
    public void onResolution(int width, int height, int firstFrameLatency) {
    }

    @Override
    public void onWarning(ErrorCode code, String message) {
        // Every warning other than a successful resume drops the state to Idle, which lets canPlay
        // allow a new start.
        manager.setState(code == ErrorCode.QCIErr_RESUME_SUCCESS ? GarreTixManager.State.Starting : GarreTixManager.State.Idle);
    }

    @Override
    public void onFailure(ErrorCode code, String message) {
    }

    @Override
    public void onInfo(ErrorCode code, String message) {
        // Other info codes leave the state as it is.
        if (code == ErrorCode.QCIErr_CLOSE_APP_SUCCESS) {
            manager.setState(GarreTixManager.State.Idle);
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onViewAdded(View view) {
        // The stream's view is attached, which is taken to mean the session is playing.
        manager.setState(GarreTixManager.State.Playing);
    }

    @Override
    public void onViewRemoved(View view) {
    }

    @Override
    public void onTimeUpdated(long time) {
    }

    @Override
    public void onErrorMessage(ErrorCode errorCode, String message) {
        // A successful app start comes through this error channel; every other message resets the
        // state to Idle.
        manager.setState(errorCode == ErrorCode.QCIErr_START_APP_SUCCESS ? GarreTixManager.State.Starting : GarreTixManager.State.Idle);
    }

    @Override
    public void onErrorCode(ErrorCode errorCode) {
    }

    @Override
    public void onTime(long time) {
    }

    @Override
    public void onResult(Object object) {
    }

    @Override
    public void onSize(int width, int height) {
    }

    @Override
    public void onLayoutReady(RelativeLayout relativeLayout) {
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // Records the time that GarreTixManager.getElapsed returns.
        manager.touched();
    }
}
