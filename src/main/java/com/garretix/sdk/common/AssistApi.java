/*
 * Static helpers with no shared state: byte encoding, settings read through Prefs, display and
 * content sizes, docking and sliding of a view inside a RelativeLayout, and telephony ids that
 * fall back to fixed strings when unavailable.
 */
package com.garretix.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * SDK helpers: version, control frame encoding, buffer settings, screen sizes and the virtual key
 * panel's docking.
 */
public class AssistApi {

    /** Marker at the start of every control frame; four bytes. */
    public static final String PACKET_HEADER = "GRTX";

    /** Key of the stat entries in a stat report. */
    public static final String STAT_LIST_KEY = "statlist";

    public static String getSdkVersion() {
        return "1.0.0";
    }

    /** Big-endian, four bytes. */
    public static byte[] intToBytes(int value) {
        // Example: 258 gives {0, 0, 1, 2}, and a negative value keeps its two's-complement bits.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static String getUdtBufSize(Context context) {
        // Kept as a string, and "1024" when never set.
        return Prefs.getString(context, "udt_buf_size", "1024");
    }

    public static int getStreamBufferSize(Context context) {
        return Prefs.getInt(context, "stream_buf_size", 1000);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getContentWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Gives the width of the whole default display, not of the content view.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getContentHeight(Activity activity) {
        View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Before layout the content view's height is 0, so the display height stands in for it.
        return content != null && content.getHeight() > 0 ? content.getHeight() : getScreenHeight(activity);
    }

    /**
     * Params that dock the view to the nearer left or right edge of the layer, at its current
     * height.
     */
    public static RelativeLayout.LayoutParams snapToEdge(View view, RelativeLayout layer) {
        RelativeLayout.LayoutParams current = (RelativeLayout.LayoutParams) view.getLayoutParams();
        RelativeLayout.LayoutParams docked = new RelativeLayout.LayoutParams(current.width, current.height);
        docked.topMargin = current.topMargin;
        int right = layer.getWidth() - view.getWidth();
        // Docks by the view's center. Example: with a layer of 1080, a view of 100 at left 600 has
        // its center at 650, which is not below 540, so the left margin becomes 980. Math.max
        // keeps the margin at 0 when the view is wider than the layer.
        docked.leftMargin = current.leftMargin + view.getWidth() / 2 < layer.getWidth() / 2 ? 0 : Math.max(right, 0);
        return docked;
    }

    public static Animation createMoveAnimation(RelativeLayout.LayoutParams target, RelativeLayout.LayoutParams current,
                                                Animation.AnimationListener listener) {
        // The deltas move the view from current toward target; a TranslateAnimation moves only the
        // view's drawing, so its layout params stay unchanged.
        Animation animation = new TranslateAnimation(0, target.leftMargin - current.leftMargin,
                0, target.topMargin - current.topMargin);
        animation.setDuration(200);
        animation.setAnimationListener(listener);
        return animation;
    }

    public static int getLayoutId(Context context, String name) {
        // Returns 0 when no layout of that name exists in this package.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static String getImei(Context context) {
        // Any failure, such as a missing permission, yields an empty string.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /** The subscriber id, or "none" when there is none or the phone-state right is missing. */
    public static String getImsi(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SecurityException is caught here.
        try {
            String imsi = tm.getSubscriberId();
            return imsi == null || imsi.isEmpty() ? "none" : imsi;
        } catch (SecurityException e) {
            return "none";
        }
    }

    /** One log line: {"key": value, "time": now}. */
    public static JSONObject toJsonEntry(String key, String value) {
        JSONObject entry = new JSONObject();
        // A failed put is dropped, and the entry keeps whatever was set before it.
        try {
            entry.put(key, value);
            entry.put("time", System.currentTimeMillis());
        } catch (Exception e) {
        }
        return entry;
    }
}
