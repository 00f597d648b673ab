/*
 * Stand-in for the common layer's image loader (com.tds.common.widgets.image.TdsImage): downloads
 * and decodes an image off the main thread and hands the result to the target on the main thread.
 */
package com.tds.common.widgets.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tds.common.reactor.Observable;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class TdsImage {
    private String url;

    public static TdsImage get(Context context) {
        return new TdsImage();
    }

    public TdsImage load(String url) {
        this.url = url;
        return this;
    }

    public void into(final ImageTarget target) {
        Observable.<Bitmap>create(subscriber -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("not an image: " + url);
                }
                subscriber.onNext(bitmap);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(target::onSuccess, target::onFailure);
    }
}
