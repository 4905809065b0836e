/*
 * Runs on the UI thread with the resolved click URL. It tracks a CLICK event built from the
 * activity's parameters plus the ad id under "id", then opens the URL with an ACTION_VIEW intent.
 * The event is sent first, whether or not the URL was resolved.
 */
package com.telveza.ads.overlay.app;

import android.content.Intent;
import android.net.Uri;

import com.telveza.ads.analytics.EventTracker;
import com.telveza.ads.analytics.EventType;

import java.util.Map;

final class OpenUrlRunnable implements Runnable {
    final ClickResolveThread thread;
    final String url;

    OpenUrlRunnable(ClickResolveThread clickResolveThread, String resolved) {
        this.thread = clickResolveThread;
        url = resolved;
    }

    @Override
    public final void run() {
        Map<String, String> clickParams = thread.listener.activity.parameters.toParamMap();
        clickParams.put("id", String.valueOf(thread.listener.activity.ad.getId()));
        EventTracker.getInstance(thread.listener.activity).trackEvent(EventType.CLICK, clickParams);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        thread.listener.activity.startActivity(intent);
    }

}
