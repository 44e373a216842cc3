/*
 * A Callback that ignores both results, for loads whose bitmap is not needed.
 */
package com.teltetix.warpprism.util;

import android.graphics.Bitmap;

public class NoOpImageCallback implements ImageLoader.Callback {
    @Override
    public void onLoaded(Bitmap bitmap) {
    }
    @Override
    public void onLoadedAt(Bitmap bitmap, int index) {
    }
}
