/*
 * Stand-in for the common layer's com.tds.common.oauth.RegionType.
 */
package com.tds.common.oauth;

public enum RegionType {
    CN,
    IO
}
