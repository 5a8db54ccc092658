package com.lorsara.afile.preview;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapLruCache<T> extends LruCache<T, Bitmap> {

    public BitmapLruCache() {
        // The budget is in kilobytes because sizeOf returns KB: an eighth of the app's heap.
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    protected int sizeOf(T key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
