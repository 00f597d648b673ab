/*
 * Stand-in for the common layer's com.tds.common.entities.TapBillboardConfig: the dimension
 * pairs that choose which announcements a game is served.
 */
package com.tds.common.entities;

import java.util.HashSet;
import java.util.Set;

public class TapBillboardConfig {
    public Set<Pair<String, String>> dimensionSet = new HashSet<>();
}
