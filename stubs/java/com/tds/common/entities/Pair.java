/*
 * Stand-in for the common layer's com.tds.common.entities.Pair.
 */
package com.tds.common.entities;

public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
