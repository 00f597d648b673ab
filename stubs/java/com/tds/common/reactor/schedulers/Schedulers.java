/*
 * Stand-in for the common layer's com.tds.common.reactor.schedulers.Schedulers: RxJava 1's
 * io scheduler.
 */
package com.tds.common.reactor.schedulers;

import rx.Scheduler;

public class Schedulers {
    public static Scheduler io() {
        return rx.schedulers.Schedulers.io();
    }
}
