package com.garretix.cphone.widget;

/** Buttons of a MessageDialogBuilder dialog: the first is positive, the second negative. */
public abstract class DialogCallback {
    public void onPositive() {
    }

    public void onNegative() {
    }
}
