/*
 * Stand-in for the common layer's com.tds.common.utils.ActivityUtils.
 */
package com.tds.common.utils;

import android.app.Activity;

public class ActivityUtils {
    public static boolean isActivityNotAlive(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
