package com.telveza.ads.banners.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.model.AdParameters;

/**
 * Base banner view object.
 * <p/>
 * Incorporates all public API objects and
 * provides battery charge level functionality.
 *
 * @see com.telveza.ads.banners.widget.BannerView
 */
public abstract class AbsBannerView extends RelativeLayout {
    /**
     * Battery level broadcast receiver
     */
    private final BroadcastReceiver batteryReceiver;
    /**
     * true - battery charge level is below threshold.
     * false - battery charge level is above threshold.
     */
    private volatile boolean batteryLow;

    /**
     * banner events callback.
     */
    protected BannerListener listener;

    /**
     * Public constructor which creates {@link com.telveza.ads.banners.widget.AbsBannerView} instanse.
     *
     * @param context application context.
     */
    public AbsBannerView(Context context) {
        // Passes a null attribute set so both constructors run the same battery setup.
        this(context, null);
    }

    /**
     * Public constructor which creates {@link com.telveza.ads.banners.widget.AbsBannerView} instanse.
     *
     * @param context application context.
     * @param attrs   xml attributes close.
     */
    public AbsBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The receiver is created here but is only registered while the window is visible; see
        // registerBatteryReceiver.
        batteryReceiver = new BatteryReceiver(this);
        // Reads the sticky battery broadcast once so isBatteryLow has a value before the first
        // change event arrives.
        initBatteryState();
    }

    /**
     * Destroy current banner view and releases all used resources.
     */
    public abstract void destroy();

    /**
     * Saves battery threshold value to the shared preferences.
     *
     * @param batteryThresholdPercent battery charge level below which banner stops loading new advertisements.
     */
    protected final void saveThreshold(int batteryThresholdPercent) {
        Context context = getContext();
        AdParameters params = getParams();
        if (params != null) {
            // The key is suffixed with the signed parameters, so each parameter set keeps its own
            // threshold; without params nothing is saved.
            String prefsKey = "lastThreshold" + params.sign("bannerView");
            SharedPreferences preferences = context.getSharedPreferences("com.telveza.ads.banners.widget.BannerView.PREFERENCES", Context.MODE_PRIVATE);
            Editor editor = preferences.edit();
            editor.putInt(prefsKey, batteryThresholdPercent);
            // commit writes synchronously, so a following updateBatteryState reads the new
            // threshold.
            editor.commit();
        }
    }

    /**
     * Updates internal battery charge status.
     *
     * @param intent battery charge broadcast.
     */
    protected final void updateBatteryState(Intent intent) {
        if (intent != null) {
            int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Missing extras leave batteryLow unchanged rather than guessing a level.
            if (batteryLevel == -1 || batteryScale == -1) return;

            // Example: level 15 of scale 100 gives 15.0 percent; level 45 of scale 300 gives 15.0
            // as well.
            double batteryLevelPercents = (float) batteryLevel / batteryScale * 100.0;

            Context context = getContext();
            final AdParameters params = getParams();
            // With no params or no saved value the threshold stays 0, and no percentage is below
            // 0, so batteryLow is false.
            int threshold = 0;
            if (params != null) {
                String prefsKey = "lastThreshold" + params.sign("bannerView");
                SharedPreferences preferences = context.getSharedPreferences("com.telveza.ads.banners.widget.BannerView.PREFERENCES", Context.MODE_PRIVATE);
                threshold = preferences.getInt(prefsKey, 0);
            }

            // Volatile because the receiver writes this and refresh code reads it on other paths.
            batteryLow = (batteryLevelPercents < threshold);
        }
    }

    /**
     * Starts loading advertisement with the provided parameters.
     */
    public abstract void loadAd(AdParameters adParams);

    /**
     * @return current loaded advertisement parameters or null if no advertisement is loaded.
     */
    public abstract AdParameters getParams();

    /**
     * Initializes last battery charge level.
     */
    protected final void initBatteryState() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver only returns the current sticky battery intent, so nothing has to be
        // unregistered here.
        final Intent intent = getContext().registerReceiver(null, filter);
        updateBatteryState(intent);
    }

    /**
     * Registers battery charge broadcast receiver.
     */
    protected final void registerBatteryReceiver() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        getContext().registerReceiver(batteryReceiver, filter);
    }

    /**
     * Unregisters battery charge broadcast receiver.
     */
    protected final void unregisterBatteryReceiver() {
        // Unregistering a receiver that was never registered throws, so visibility changes that
        // hide the view first are tolerated.
        try {
            getContext().unregisterReceiver(batteryReceiver);
        } catch (Throwable e) {
            DebugLog.info("AbsBannerView", "Unable to find receiver!");
        }
    }

    /**
     * @return true - current device battery charge level is less than the saved threshold, false otherwise.
     */
    public final boolean isBatteryLow() {
        return batteryLow;
    }

    /**
     * Sets banner callback.
     *
     * @param listener banner events listener.
     */
    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

}
