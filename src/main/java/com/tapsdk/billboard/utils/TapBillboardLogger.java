/*
 * Writes debug and error messages to the Android log under the single tag TapBillboard, which
 * tests read back through ShadowLog.
 */
package com.tapsdk.billboard.utils;

import android.util.Log;

public class TapBillboardLogger {
    private static final String TAG = "TapBillboard";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
