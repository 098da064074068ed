/*
 * Each SDK callback is wrapped in a Runnable that captures its arguments and is passed to run.
 * That runs the call at once if the SDK is already on the main thread, and otherwise posts it to
 * the main looper. GarreTixManager makes a new wrapper for every start, attach, detach and close,
 * so the first-size tracking starts again for each of these calls.
 */
package com.garretix.cphone.GarreTix;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.garretix.sdk.common.AssistManager;

import garvalix.ErrorCode;
import garvalix.PlayerCallback;

/**
 * Hands the SDK's callbacks, which come from its network and stream threads, to the app's callback
 * on the main thread, in order. A touch is recorded as the user's activity whatever the callback
 * does with it; the first frame's size also reaches a GarreTixCallback's onResolution, with how
 * long the first frame took.
 */
class MainThreadCallback implements PlayerCallback {
    /**
     * One Handler shared by all wrappers, so every post lands in the main looper's single queue.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final PlayerCallback target;
    /**
     * Set on the first onSize of this wrapper and never cleared, so onResolution fires at most
     * once per wrapper.
     */
    private boolean sized = false;

    MainThreadCallback(PlayerCallback target) {
        this.target = target;
    }

    private static void run(Runnable call) {
        // Already on the main thread, so the call runs at once instead of waiting in the queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            // Posted calls run in the order they were posted.
            MAIN.post(call);
        }
    }

    @Override
    public void onWarning(final ErrorCode code, final String message) {
        // The parameters are final so the Runnable can capture them for the later run on the main
        // thread.
        run(new Runnable() {
            @Override
            public void run() {
                target.onWarning(code, message);
            }
        });
    }

    @Override
    public void onFailure(final ErrorCode code, final String message) {
        run(new Runnable() {
            @Override
            public void run() {
                target.onFailure(code, message);
            }
        });
    }

    @Override
    public void onInfo(final ErrorCode code, final String message) {
        run(new Runnable() {
            @Override
            public void run() {
                target.onInfo(code, message);
            }
        });
    }

    @Override
    public void onReady() {
        run(new Runnable() {
            @Override
            public void run() {
                target.onReady();
            }
        });
    }

    @Override
    public void onViewAdded(final View view) {
        run(new Runnable() {
            @Override
            public void run() {
                target.onViewAdded(view);
            }
        });
    }

    @Override
    public void onViewRemoved(final View view) {
        run(new Runnable() {
            @Override
            public void run() {
                target.onViewRemoved(view);
            }
        });
    }

    @Override
    public void onTimeUpdated(final long time) {
        run(new Runnable() {
            @Override
            public void run() {
                target.onTimeUpdated(time);
            }
        });
    }

    @Override
    public void onErrorMessage(final ErrorCode code, final String message) {
        run(new Runnable() {
            @Override
            public void run() {
                target.onErrorMessage(code, message);
            }
        });
    }

    @Override
    public void onErrorCode(final ErrorCode code) {
        run(new Runnable() {
            @Override
            public void run() {
                target.onErrorCode(code);
            }
        });
    }

    @Override
    public void onTime(final long time) {
        run(new Runnable() {
            @Override
            public void run() {
                target.onTime(time);
            }
        });
    }

    @Override
    public void onResult(final Object object) {
        run(new Runnable() {
            @Override
            public void run() {
                target.onResult(object);
            }
        });
    }

    @Override
    public void onSize(final int width, final int height) {
        // The flag is read and set on the SDK's thread when the size arrives, not when the posted
        // call runs.
        final boolean first = !sized;
        sized = true;
        // Read when the size arrives, so the value does not include any wait for the main thread,
        // and it is cut to int.
        final int firstFrameLatency = (int) AssistManager.getInstance().getActionElapsed();
        run(new Runnable() {
            @Override
            public void run() {
                target.onSize(width, height);
                // onResolution belongs only to GarreTixCallback, so any other PlayerCallback gets
                // just onSize.
                if (first && target instanceof GarreTixCallback) {
                    ((GarreTixCallback) target).onResolution(width, height, firstFrameLatency);
                }
            }
        });
    }

    @Override
    public void onLayoutReady(final RelativeLayout layout) {
        run(new Runnable() {
            @Override
            public void run() {
                target.onLayoutReady(layout);
            }
        });
    }

    @Override
    public void onTouch(final MotionEvent event) {
        // Recorded on the SDK's thread before posting, so the touch time stays accurate even when
        // the main thread is busy; the target's onTouch may record it again.
        GarreTixManager.getInstance().touched();
        run(new Runnable() {
            @Override
            public void run() {
                target.onTouch(event);
            }
        });
    }
}
