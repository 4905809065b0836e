/*
 * Runs off the main thread and resolves the ad's click URL through ServerGateway's redirect
 * resolution, using the system user agent. It then posts the result to the UI thread as an
 * OpenUrlRunnable.
 */
package com.telveza.ads.overlay.app;

import com.telveza.ads.core.net.ServerException;
import com.telveza.ads.core.net.ServerGateway;

final class ClickResolveThread extends Thread {
    final DownloadClickListener listener;

    ClickResolveThread(DownloadClickListener downloadClickListener) {
        listener = downloadClickListener;
    }

    @Override
    public final void run() {
        // Preset to the raw click URL, so a ServerException still opens the unresolved address.
        String resolved = listener.activity.ad.getClickUrl();
        try {
            ServerGateway.getInstance(listener.activity);
            resolved = ServerGateway.resolveRedirect(
                    listener.activity.ad.getClickUrl(),
                    ServerGateway.getSystemUserAgent(listener.activity)
            );
        } catch (ServerException e) {
            // falls back to the unresolved click URL
        }
        listener.activity.runOnUiThread(new OpenUrlRunnable(this, resolved));
    }
}
