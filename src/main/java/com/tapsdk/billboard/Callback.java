/*
 * Hands an asynchronous result of type T to onSuccess, or a TapBillboardException to onError.
 */
package com.tapsdk.billboard;

import com.tapsdk.billboard.exceptions.TapBillboardException;

public interface Callback<T> {
    void onSuccess(T data);

    void onError(TapBillboardException exception);
}
