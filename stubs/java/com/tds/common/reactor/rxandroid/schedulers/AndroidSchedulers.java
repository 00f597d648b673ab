/*
 * Stand-in for the common layer's AndroidSchedulers: an RxJava 1 scheduler that posts its work
 * to the main Looper.
 */
package com.tds.common.reactor.rxandroid.schedulers;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class AndroidSchedulers {
    public static Scheduler mainThread() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return Schedulers.from(handler::post);
    }
}
