/*
 * Runnable that fetches the advertising ID on whatever thread runs it and, only when a result
 * comes back, copies its value into EventTracker's static deviceId; a null result leaves deviceId
 * unchanged.
 */
package com.telveza.ads.analytics;

import android.content.Context;

import com.telveza.ads.util.AdvertisingIdFetcher;
import com.telveza.ads.util.StringFlag;

final class AdIdLoader implements Runnable {
    final Context context;

    AdIdLoader(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        final AdvertisingIdFetcher fetcher = new AdvertisingIdFetcher(context);
        final StringFlag idInfo = fetcher.fetchAdvertisingInfo();
        if (idInfo != null) {
            EventTracker.deviceId = idInfo.getValue();
        }
    }
}
