/*
 * Stand-in for the common layer's com.tds.common.TapCommon: holds the TapConfig that the game
 * set up the SDK with.
 */
package com.tds.common;

import com.tds.common.entities.TapConfig;

public class TapCommon {
    private static TapConfig tapConfig;

    public static void init(TapConfig config) {
        tapConfig = config;
    }

    public static TapConfig getTapConfig() {
        return tapConfig;
    }
}
