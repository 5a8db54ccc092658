package com.lorsara.afile.preview;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapLruCache<T> extends LruCache<T, Bitmap> {

    public BitmapLruCache() {
        // The budget is in kilobytes because sizeOf returns KB: 512 * 1024 KB = 512 MB.
        super(512 * 1024);
    }

    @Override
    protected int sizeOf(T key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
