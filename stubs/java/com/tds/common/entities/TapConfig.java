/*
 * Stand-in for the common layer's com.tds.common.entities.TapConfig: the game's SDK settings.
 */
package com.tds.common.entities;

import android.content.Context;

public class TapConfig {
    public Context appContext;
    public String clientId;
    public String clientToken;
    /** 0 for the mainland China region, anything else for the international one. */
    public int regionType;
    public TapBillboardConfig tapBillboardConfig;
}
