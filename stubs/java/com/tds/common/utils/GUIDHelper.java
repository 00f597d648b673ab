/*
 * Stand-in for the common layer's com.tds.common.utils.GUIDHelper: one random id for this run of
 * the app.
 */
package com.tds.common.utils;

import java.util.UUID;

public enum GUIDHelper {
    INSTANCE;

    private final String uid = UUID.randomUUID().toString();

    public String getUID() {
        return uid;
    }
}
