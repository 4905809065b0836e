/*
 * Provides an ImageView that shows a placeholder at once and then loads its image in the
 * background from a list of URIs through ImageLoadTask. Decoded bitmaps are shared by every
 * instance through one static LRU cache, which is bounded to one megabyte of bitmap bytes.
 */
package com.telveza.ads.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import android.util.LruCache;

import com.telveza.ads.resources.PlaceholderProvider;

/**
 * Widget for asynchronous image load from URL
 */
public class AsyncImageView extends ImageView {

    /**
     * Shared with ImageLoadTask, which locks on this object around each get and put.
     */
    static final LruCache<String, Bitmap> bitmapCache = new BitmapSizer(1024 * 1024);

    /**
     * Holds the running load, or null; ImageLoadTask clears it once its result is applied.
     */
    AsyncTask<Uri, Float, Drawable> loadTask = null;

    public AsyncImageView(final Context context) {
        this(context, null);
    }

    public AsyncImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AsyncImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Cancels any earlier load first so its result cannot replace the newer image, then shows the
     * placeholder until the new task finishes.
     */
    public final void setImageUris(Uri[] uris) {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        setImageDrawable(PlaceholderProvider.getInstance().getDrawable("placeholder.png", getContext()));
        loadTask = new ImageLoadTask(this);
        loadTask.execute(uris);
    }




}
