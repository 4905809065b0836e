/*
 * Hosts one adapter view per ad network and reloads banners on a timer. loadAd stores the
 * parameters once, adding the last known location when they carry no coordinates, and startLoad
 * begins a BannerLoadTask. handleResult applies a loaded placement: it saves the battery
 * threshold, clamps the refresh and retry delays, and adds and starts the adapter for the chosen
 * ad with its view hidden. ModernAdListener and RefreshTask read and write the package-private
 * fields here to show the loaded view and post the next reload; destroy resets params so loadAd
 * may be called again.
 */
package com.telveza.ads.banners.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.telveza.ads.util.AdLog;
import com.telveza.ads.util.DebugLog;
import com.telveza.ads.banners.model.GoogleAdViewAdapter;
import com.telveza.ads.banners.model.HtmlBannerAdapter;
import com.telveza.ads.banners.model.MraidBannerAdapter;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdLoader;
import com.telveza.ads.core.provider.AdRequest;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdParametersBuilder;
import com.telveza.ads.core.model.AdPlacement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link com.telveza.ads.banners.widget.AbsBannerView}
 *
 * @see com.telveza.ads.banners.widget.AbsBannerView
 */
public class ModernBannerView extends AbsBannerView {

    /**
     * Non-null while a load task is held; startLoad starts a new one only when this is null, so a
     * refresh during a load starts no second load.
     */
    BannerLoadTask task;
    AdParameters params;

    final AdEventListener<Ad> adListener = new ModernAdListener(this);

    Ad ad = null;
    final Handler handler = new Handler();
    long refreshDelay = 30000;
    long retryDelay = 30000;
    /**
     * Set by ModernAdListener; when RefreshTask postpones a reload it waits retryDelay if this is
     * true and refreshDelay otherwise.
     */
    boolean failed = false;
    boolean visible = true;

    /**
     * Last placement applied by handleResult; ModernAdListener reports failed ads through it and
     * skips that report while it is null.
     */
    AdPlacement<Ad> adOptions = null;

    final Runnable refreshTask = new RefreshTask(this);

    /**
     * Adapters cached by ad network name, so one instance and one view serve every later ad of
     * that network until destroy clears the map.
     */
    private final Map<String, AdLoader> adProviders = new HashMap<>();

    final Context appContext;

    /**
     * Requires an Activity context and keeps its application context for loading and event
     * tracking. The battery level comes from the sticky broadcast with no receiver registered;
     * params is still null here, so the threshold reads as 0 and batteryLow starts false.
     */
    public ModernBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be an activity instance");
        }
        appContext = context.getApplicationContext();
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        updateBatteryState(intent);
    }

    /**
     * Applies loaded placement options and shows the advertisement of the provided entry.
     */
    final void handleResult(Ad entry, AdPlacement<Ad> result) {
        AdLoader provider = getAdProvider(entry);
        saveThreshold(result.getDisableThreshold());
        adOptions = result;
        // Both delays are clamped to 1–300 seconds: a placement rate of 500 ms gives 1000, 600000
        // gives 300000, and 45000 stays 45000.
        refreshDelay = Math.max(1000L, result.getRefreshRateMillis());
        refreshDelay = Math.min(300000L, refreshDelay);
        retryDelay = Math.max(1000L, result.getRefreshRateFailedMillis());
        retryDelay = Math.min(300000L, retryDelay);
        if (provider != null) {
            // An adapter is initialised only while it has no view, so a cached adapter keeps the
            // request and listener from its first ad.
            if (provider.getView() == null) {
                provider.init(getContext(), new AdRequest<Ad>(entry, params), adListener);
            }
            final View view = provider.getView();
            // The view is added only the first time; on later results it is already a child and is
            // just started again. It stays hidden until ModernAdListener.onLoaded matches it,
            // shows it and hides the other children.
            if (view.getParent() != this) {
                final LayoutParams layoutParams;
                if (params.isScaleToFit()) {
                    layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                } else if (view.getLayoutParams() == null) {
                    layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                } else {
                    layoutParams = new LayoutParams(view.getLayoutParams());
                }
                layoutParams.addRule(CENTER_HORIZONTAL);
                addView(view, layoutParams);
                view.setVisibility(INVISIBLE);
            }
            provider.start();
        }
    }

    /**
     * Adds the network name, a fixed request type and each registration key numbered from 1, so
     * keys "a", "b" become reg1=a and reg2=b. A null map or entry leaves everything unchanged.
     */
    protected static void addAdInfo(Map<String, String> info, Ad entry) {
        if (entry == null || info == null) return;
        info.put("network", entry.getName());
        info.put("request_type", "mma");
        int index = 1;
        for (String key : entry.getRegKeys())
            info.put("reg" + (index++), key);
    }

    /**
     * Adapter class for each known network name, unmodifiable and also consulted by the debug
     * banner c.
     */
    public static final Map<String, Class<? extends AdLoader>> providerClasses;

    static {
        final Map<String, Class<? extends AdLoader>> classes = new HashMap<String, Class<? extends AdLoader>>();
        classes.put("mobfox", HtmlBannerAdapter.class);
        classes.put("adiquity", HtmlBannerAdapter.class);
        classes.put("admob", GoogleAdViewAdapter.class);
        providerClasses = Collections.unmodifiableMap(classes);
    }

    /**
     * Returns the cached adapter for the entry's name, else a new instance of its mapped class,
     * else an MraidBannerAdapter, caching whichever is chosen. For example "admob" yields a
     * GoogleAdViewAdapter, while an unknown name, or a mapped class whose instantiation throws,
     * yields an MraidBannerAdapter. A null entry returns null.
     */
    final AdLoader getAdProvider(Ad entry) {
        AdLoader ret = null;
        if (entry != null) {
            ret = adProviders.get(entry.getName());
            if (ret == null) {
                final Class<? extends AdLoader> providerClass = providerClasses.get(entry.getName());
                if (providerClass != null) {
                    try {
                        ret = providerClass.newInstance();
                        adProviders.put(entry.getName(), ret);
                    } catch (Throwable t) {
                        AdLog.logError("ModernBannerView", t.getMessage());
                    }
                }
            }
            if (ret == null) {
                ret = new MraidBannerAdapter();
                adProviders.put(entry.getName(), ret);
            }
        }
        return ret;
    }

    private Location getLastLocation() {
        Location ret = null;
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Location networkLoc = null, gpsLoc = null;
            try {
                networkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Throwable t) {
                AdLog.logError("ModernBannerView", t.getMessage());
            }
            try {
                gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Throwable t) {
                AdLog.logError("ModernBannerView", t.getMessage());
            }
            // A GPS fix is preferred over a network fix; a source that throws, such as without
            // location permission, counts as having no fix.
            ret = gpsLoc != null ? gpsLoc : networkLoc;
        }
        return ret;
    }

    final void startLoad() {
        if (task == null) {
            DebugLog.info("ModernBannerView", "reload()");
            task = new BannerLoadTask(this, appContext, params);
            task.start();
        }
    }

    @Override
    public final void destroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Clearing params allows loadAd again; removing refreshTask keeps a pending reload from
        // starting a load after destroy.
        params = null;
        handler.removeCallbacks(refreshTask);
        for (AdLoader provider : adProviders.values()) {
            // Providers are released with no listener; the map is then cleared so none are
            // reused.
            provider.setListener(null);
        }
        adProviders.clear();
        removeAllViews();
    }

    @Override
    @Deprecated
    public final void loadAd(AdParameters loadData) {
        if (params != null) {
            throw new IllegalStateException("In current implementation you can only call loadAd method once.");
        }
        params = loadData;
        if (!params.hasCoordinates()) {
            Location location = getLastLocation();
            if (location != null) {
                params = new AdParametersBuilder(this.params).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
            }
        }
        startLoad();
    }

    public final void setAd(Ad preloadedAd) {
        this.ad = preloadedAd;
    }

    @Override
    public final AdParameters getParams() {
        return params;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Feeds the reload gate in RefreshTask and ties the battery receiver to the window: it
        // listens only while visible, and unregistering logs rather than fails when nothing was
        // registered.
        visible = visibility == VISIBLE;
        if (visible) {
            registerBatteryReceiver();
        } else {
            unregisterBatteryReceiver();
        }
    }

    @Override
    public void setListener(BannerListener listener) {
        this.listener = listener;
    }
}
