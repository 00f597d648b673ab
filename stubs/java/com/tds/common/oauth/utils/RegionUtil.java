/*
 * Stand-in for the common layer's com.tds.common.oauth.utils.RegionUtil.
 */
package com.tds.common.oauth.utils;

import com.tds.common.oauth.RegionType;

public class RegionUtil {
    public static RegionType getRegionType(int regionType) {
        return regionType == 0 ? RegionType.CN : RegionType.IO;
    }
}
