/*
 * Carries a FileDownloader result back to a ResourceLoader that is blocked in wait(). On success
 * it opens the cached file as the loader's stream. Either outcome wakes the loader, so openStream
 * can return.
 */
package com.telveza.ads.net;

import android.content.Context;

import com.telveza.ads.util.FileUtils;
import com.telveza.ads.util.LoadListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class CacheLoadListener implements LoadListener {


    final ResourceLoader loader;
    final Context context;
    final String fileName;

    CacheLoadListener(ResourceLoader loader, String fileName, Context context) {
        this.loader = loader;
        this.fileName = fileName;
        this.context = context;
    }

    @Override
    public final void onLoaded(String name) {
        try {
            loader.stream = new FileInputStream(FileUtils.getCachedFile(fileName, context));
            // The stream is assigned before wake, and the monitor in wake makes it visible to the
            // thread returning from wait().
            loader.wake();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onFailed(String name) {
        // On failure the loader's stream is left as it was, null, so openStream returns null.
        loader.wake();
    }
}
