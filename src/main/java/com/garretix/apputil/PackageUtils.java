/*
 * Reads a package's signing certificate as a hash string, and starts the system installer for an
 * APK file on disk. Both methods catch every exception and return a fallback value: an empty
 * string, or false.
 */
package com.garretix.apputil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.garretix.apputil.log.Logger;
import com.garretix.cphone.core.AppConstants;

import java.io.File;

public class PackageUtils {

    public static String getPackageSignature(String pkgName) {
        try {
            // 获取包管理器
            PackageManager pm = AppGlobals.context.getPackageManager();
            // 获取包信息
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            // 获取签名
            Signature[] signatures = packageInfo.signatures;
            // Only the first signature is hashed. A package that is not installed, or an empty
            // signatures array, throws, and control falls to the catch.
            Signature signature = signatures[0];
            return HashUtils.hash(signature.toByteArray());
        } catch (Exception e) {
            if (AppGlobals.debug) {
                e.printStackTrace();
            }
        }
        // The empty string is the single failure result, so callers cannot tell a missing package
        // from any other error.
        return "";
    }

    public static boolean installApk(Context context, String path) {
        try {
            String extension = "apk";
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(extension);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(context, "com.garretix.cphonepro.basic.LiveUpdateFileProvider", new File(path));
                intent.setDataAndType(uri, type);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Uri uri = Uri.fromFile(new File(path));
                intent.setDataAndType(uri, type);
            }
            // NEW_TASK lets a non-Activity context start the installer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(AppConstants.TAG, "install apk exception " + e.toString());
            Logger.logException(e);
        }
        return false;
    }

}
