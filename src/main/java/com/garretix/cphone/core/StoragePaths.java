/*
 * Sets the app's root folder under external storage when init runs and creates its data subfolder.
 * init must run first: before it, the root is null and getDataDir gives "null/data".
 */
package com.garretix.cphone.core;

import android.os.Environment;

import com.garretix.apputil.FileUtils;

/** The app's folders on external storage. */
public class StoragePaths {
    private static String rootDir;

    public static void init() {
        rootDir = Environment.getExternalStorageDirectory().getPath() + "/" + AppConstants.BASE_DIR;
        FileUtils.createDirectory(getDataDir());
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static String getDataDir() {
        return rootDir + "/data";
    }
}
