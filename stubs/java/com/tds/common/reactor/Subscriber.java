/*
 * Stand-in for the common layer's com.tds.common.reactor.Subscriber: what an
 * Observable.OnSubscribe emits to, handed on to an RxJava 1 subscriber.
 */
package com.tds.common.reactor;

public class Subscriber<T> {
    private final rx.Observer<? super T> actual;

    Subscriber(rx.Observer<? super T> actual) {
        this.actual = actual;
    }

    public void onNext(T value) {
        actual.onNext(value);
    }

    public void onCompleted() {
        actual.onCompleted();
    }

    public void onError(Throwable throwable) {
        actual.onError(throwable);
    }
}
