package com.garretix.cphone.update;

import android.content.Context;

/** Decides whether a message pops up over the current screen; silent checkers notify instead. */
public class PopupChecker {
    protected static final String TAG = "PopupChecker";
    /** The message to show, or null for none. */
    protected CloudCmd message;

    public boolean isSilent() {
        return false;
    }

    public boolean shouldShow(Context context) {
        return !isSilent();
    }

    /** True when the message is dealt with: there is none to show. */
    public boolean showOrNotify() {
        return message != null;
    }
}
