/*
 * Stand-in for the common layer's com.tds.common.widgets.image.ImageTarget: where a loaded image
 * goes.
 */
package com.tds.common.widgets.image;

import android.graphics.Bitmap;

public interface ImageTarget {
    void onFailure(Throwable e);

    void onSuccess(Bitmap resource);
}
