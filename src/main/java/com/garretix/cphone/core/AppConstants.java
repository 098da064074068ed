package com.garretix.cphone.core;

/** Log tags and the app's folder name. */
public class AppConstants {
    public static final String logTag = "CPhone";
    public static final String TAG = "CPhone";
    /** Folder of the app on external storage. */
    public static final String BASE_DIR = "garretix/cphone";
    /** Prefix of the tags of the app's upload parts. */
    public static final String LOG_TAG_PREFIX = "CPhone.";
}
