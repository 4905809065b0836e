/*
 * Implements an LRU cache for bitmaps that measures each entry in bytes, so the constructor's
 * maximum is a byte budget rather than an entry count.
 */
package com.telveza.ads.core.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import android.util.LruCache;

final class BitmapSizer extends LruCache<String, Bitmap> {

    BitmapSizer(final int maxSize) {
        super(maxSize);
    }

    @SuppressLint("NewApi")
    @Override
    protected final int sizeOf(final String key, final Bitmap bitmap) {
        // Below HONEYCOMB_MR1 the size is row bytes times height, e.g. 400 bytes per row by 100
        // rows gives 40000.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        } else {
            return bitmap.getByteCount();
        }
    }

}
