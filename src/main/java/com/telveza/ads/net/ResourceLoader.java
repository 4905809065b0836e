/*
 * Returns an input stream for a named resource. It looks first at an asset PlaceholderProvider
 * supplies, then at the file cache. Failing both, it starts a download and blocks the calling
 * thread in wait() until CacheLoadListener calls wake(). With forced true the download comes from
 * a fixed mirror, otherwise from the host AdServerChooser gives. The result is null when nothing
 * could be opened.
 */
package com.telveza.ads.net;

import android.content.Context;

import com.telveza.ads.resources.PlaceholderProvider;
import com.telveza.ads.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class ResourceLoader {


    /**
     * Set here or by CacheLoadListener; the shared monitor used by wait and notify publishes it
     * between the threads.
     */
    InputStream stream;

    final synchronized void wake() {
        notify();
    }

    public final InputStream openStream(Context context, String name, boolean forced) {
        final AdServerChooser chooser = new AdServerChooser(context);
        stream = PlaceholderProvider.openAssetStream(name);
        try {
            synchronized (this) {

                if (null == stream) {
                    if (FileUtils.isCached(name, context)) {

                        stream = new FileInputStream(FileUtils.getCachedFile(name, context));

                    } else {
                        final String host = "https://" + chooser.getHost() + "/" + name;

                        FileUtils.downloadFile(name, forced ? "https://s.filemirror.example/" + name : host, context, new CacheLoadListener(this, name, context));
                        // Called while holding this monitor, which wait releases so wake can run
                        // on another thread.
                        wait();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt status that wait() cleared, so callers further up can still
            // see it.
            Thread.currentThread().interrupt();
        }
        return stream;
    }
}
