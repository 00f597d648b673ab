/*
 * Stand-in for the common layer's reactive type (com.tds.common.reactor.Observable), which is
 * the SDK maker's own: a thin wrapper that hands the work on to RxJava 1.
 */
package com.tds.common.reactor;

import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.functions.Func1;

import rx.Scheduler;

public class Observable<T> {
    private final rx.Observable<T> source;

    private Observable(rx.Observable<T> source) {
        this.source = source;
    }

    public interface OnSubscribe<T> {
        void call(Subscriber<? super T> subscriber);
    }

    public static <T> Observable<T> create(final OnSubscribe<T> onSubscribe) {
        return new Observable<>(rx.Observable.unsafeCreate(
                (rx.Subscriber<? super T> actual) -> onSubscribe.call(new Subscriber<T>(actual))));
    }

    public static <T> Observable<T> error(Throwable throwable) {
        return new Observable<>(rx.Observable.<T>error(throwable));
    }

    public <R> Observable<R> map(Func1<? super T, ? extends R> func) {
        return new Observable<>(source.map(func));
    }

    public Observable<T> subscribeOn(Scheduler scheduler) {
        return new Observable<>(source.subscribeOn(scheduler));
    }

    public Observable<T> observeOn(Scheduler scheduler) {
        return new Observable<>(source.observeOn(scheduler));
    }

    public void subscribe(Action1<? super T> onNext, Action1<Throwable> onError) {
        source.subscribe(onNext, onError);
    }
}
