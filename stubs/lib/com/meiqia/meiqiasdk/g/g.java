package com.meiqia.meiqiasdk.g;

import android.content.Context;

import com.meiqia.core.c.l;

/**
 * Stand-in for the Meiqia customer-service SDK's init (not served, names as the SDK ships them):
 * a = debug flag; a(context, key, listener) reports success with a client id made from the key.
 */
public class g {
    public static boolean a = false;

    public static void a(Context context, String appKey, l listener) {
        listener.a("client-" + Integer.toHexString(appKey.hashCode()));
    }
}
