package com.telveza.ads.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's INSTALL_REFERRER broadcast and keeps its referrer for the analytics events.
 */
public final class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String PREFS = "com.telveza.ads.analytics.referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String referrer = intent.getStringExtra("referrer");
        // A broadcast without the extra keeps any referrer stored before.
        if (referrer != null) {
            // Each broadcast overwrites the earlier referrer; commit writes before onReceive
            // returns.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
        }
    }

    /**
     * Null until a referrer has been received.
     */
    public static String getReferrer(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("referrer", null);
    }
}
