package com.gun0912.tedpermission;

import java.util.ArrayList;

/** Part of the TedPermission stand-in. */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
