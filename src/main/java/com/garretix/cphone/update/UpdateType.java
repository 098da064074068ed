package com.garretix.cphone.update;

/** What the version check found: nothing, an update worth taking, or one the app needs. */
public enum UpdateType {
    None,
    Recommend,
    Force
}
