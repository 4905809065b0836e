package com.telveza.ads.banners.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Battery charge level broadcast receiver.
 * Reports to {@link com.telveza.ads.banners.widget.AbsBannerView} on
 * battery level change.
 */
final class BatteryReceiver extends BroadcastReceiver {

    /**
     * Target banner.
     */
    final AbsBannerView banner;

    /**
     * Creates {@link com.telveza.ads.banners.widget.BatteryReceiver} for
     * provided banner instance.
     *
     * @param banner banner to report to.
     */
    BatteryReceiver(AbsBannerView banner) {
        super();
        this.banner = banner;
    }

    /**
     * Battery charge broadcast.
     *
     * @param context application context.
     * @param intent  battery charge level intent.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Forwards every battery broadcast so batteryLow follows the current level.
        banner.updateBatteryState(intent);
    }
}
