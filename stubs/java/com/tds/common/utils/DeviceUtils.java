/*
 * Stand-in for the common layer's com.tds.common.utils.DeviceUtils.
 */
package com.tds.common.utils;

import android.os.Build;

public class DeviceUtils {
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
