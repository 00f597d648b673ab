/*
 * Stand-in for the common layer's com.tds.common.reactor.functions.Action1: RxJava 1's Action1.
 */
package com.tds.common.reactor.functions;

public interface Action1<T> extends rx.functions.Action1<T> {
}
