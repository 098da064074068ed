package com.garretix.cphone.update;

import android.content.Context;

/** Decides whether a message pops up over the current screen; silent checkers notify instead. */
public class PopupChecker {
    protected static final String TAG = "PopupChecker";

    public boolean isSilent() {
        return false;
    }

    public boolean shouldShow(Context context) {
        return !isSilent();
    }
}
