package com.garretix.cphone.widget;

/** A checkbox of a panel changed. */
public interface OnCheckListener {
    void onChecked(boolean checked);
}
