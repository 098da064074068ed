/*
 * Static helpers: date and time formatting, device identifier lookups that return an empty string
 * instead of null, one tracked toast at a time, text names for ErrorCode values, and directory
 * creation. The identifier getters catch failures from system services and fall back to an empty
 * string. The ErrorCode name table is built lazily on the first describeError call. A static
 * initializer picks cacheDir from the external storage state and creates the directory when the
 * class loads.
 */
package com.garretix.corassist.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import garvalix.ErrorCode;

import com.garretix.corassist.util.Logger.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonUtil {
    /**
     * Both formatters use the default locale and time zone and are shared by all callers.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Holds the only toast this class tracks; each show cancels it first, so a new message
     * replaces the old one instead of queuing.
     */
    private static Toast currentToast = null;
    /**
     * Keyed by ErrorCode ordinal.
     */
    private static SparseArray<String> statusNames = null;
    public static String cacheDir = "";

    public CommonUtil() {
    }

    /**
     * The value is milliseconds since the epoch. Zero or negative gives the all-zero placeholder.
     */
    public static String formatDateTime(long millis) {
        return millis <= 0L ? "0000-00-00 00:00:00" : dateFormat.format(new Date(millis));
    }

    public static String formatTime(long millis) {
        // Unlike formatDateTime, a zero or negative value gives an empty string, e.g.
        // formatTime(0) returns "".
        return millis <= 0L ? "" : timeFormat.format(new Date(millis));
    }

    public static String getMacAddress(Context context) {
        String mac = "";
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        mac = info.getMacAddress();
        // A null or empty MAC is normalized so callers never receive null.
        if (TextUtils.isEmpty(mac)) {
            mac = "";
        }
        return mac;
    }

    public static String getDeviceId(Context context) {
        String androidId = "";

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, such as a SecurityException without phone-state permission, is
            // swallowed silently; getSubscriberId logs instead.
            androidId = tm.getDeviceId();
        } catch (Exception ignored) {
            ;
        }

        if (androidId == null) {
            androidId = "";
        }

        return androidId;
    }

    public static String getAndroidId(Context context) {
        String androidId = "";

        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        if (androidId == null) {
            androidId = "";
        }

        return androidId;
    }

    public static String getSubscriberId(Context context) {
        String id = "";

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm.getSubscriberId();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        if (id == null) {
            id = "";
        }

        return id;
    }

    /** Closes a stream that was only read; a failure to close is only logged. */
    public static void closeStream(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unmapped codes fall back to the ordinal as decimal text, e.g. an ordinal of 7 with no entry
     * gives "7".
     */
    public static String describeError(ErrorCode code) {
        initStatusNames();
        String text = statusNames.get(code.ordinal());
        if (text == null) {
            text = String.valueOf(code.ordinal());
        }

        return text;
    }

    public static void cancelToast() {
        if (currentToast != null) {
            try {
                currentToast.cancel();
                // Cleared only after cancel succeeds; if cancel throws, the reference stays and
                // the next show replaces it anyway.
                currentToast = null;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }

    public static void showLongToast(Context ctx, String msg) {
        // Canceling first keeps at most one toast from this class on screen.
        cancelToast();
        currentToast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
        currentToast.show();
    }

    public static void showShortToast(Context ctx, String msg) {
        cancelToast();
        currentToast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        currentToast.show();
    }

    private static void initStatusNames() {
        // Built once on first use; the three success codes all map to "ok".
        if (statusNames == null) {
            statusNames = new SparseArray<String>();
            statusNames.append(ErrorCode.QCIErr_TIMEOUT.ordinal(), "timeout");
            statusNames.append(ErrorCode.QCIErr_INITFAILED.ordinal(), "InitedFail");
            statusNames.append(ErrorCode.QCIErr_STREAM_ADDR_ERROR.ordinal(), "SteamAd");
            statusNames.append(ErrorCode.QCIErr_START_APP_ERROR_SESSIONID.ordinal(), "StartSn");
            statusNames.append(ErrorCode.QCIErr_VM_HANGUP.ordinal(), "hangup");
            statusNames.append(ErrorCode.QCIErr_NETWORK.ordinal(), "network");
            statusNames.append(ErrorCode.QCIErr_INVALID_PARAM.ordinal(), "param");
            statusNames.append(ErrorCode.QCIErr_SESSION_NOT_FOUND.ordinal(), "SnNotFound");
            statusNames.append(ErrorCode.QCIErr_REGISTER_SERVER_ERROR.ordinal(), "register");
            statusNames.append(ErrorCode.QCIErr_INIT_SUCCESS.ordinal(), "ok");
            statusNames.append(ErrorCode.QCIErr_START_APP_SUCCESS.ordinal(), "ok");
            statusNames.append(ErrorCode.QCIErr_RESUME_SUCCESS.ordinal(), "ok");
        }
    }

    public static void createDir(String dir) {
        File folder = new File(dir);
        if (!folder.exists()) {
            // mkdir creates only the final path segment, and its result is ignored, so a missing
            // parent leaves the directory uncreated.
            folder.mkdir();
        }
    }

    static {
        // cacheDir is set only when external storage reports mounted, e.g. "<storage
        // root>/com.garretix.corassist" with no trailing slash. Otherwise it keeps its initial
        // value.
        String sdcardState = Environment.getExternalStorageState();
        // The literal "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (sdcardState.equals("mounted")) {
            cacheDir = Environment.getExternalStorageDirectory().getPath() + "/";
            cacheDir = cacheDir + "com.garretix.corassist";
        }

        // Runs whether or not storage is mounted.
        createDir(cacheDir);
    }
}
