/*
 * Loads and shows full-screen interstitial ads for one activity and one parameter set. load() and
 * show() work from adResponse, the placement fetched by AdLoadTask. When it is missing they start
 * a single task, whose success stores it and calls show() or load() again. When it is present, an
 * AdSelector picks the next descriptor and loadAdapter returns a cached or newly configured
 * adapter for its network. All adapters report to one InterstitialAdListener, and release()
 * cancels loading and empties the cache so the next call fetches again.
 */
package com.telveza.ads.interstitial.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Surface;

import com.telveza.ads.util.AdLog;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdParametersBuilder;
import com.telveza.ads.core.model.AdPlacement;
import com.telveza.ads.core.model.AdSize;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdRequest;
import com.telveza.ads.core.util.AdSelector;
import com.telveza.ads.core.util.ScreenUtils;
import com.telveza.ads.core.util.SdkInitializer;
import com.telveza.ads.interstitial.adapter.AdMobInterstitialAdapter;
import com.telveza.ads.interstitial.adapter.InterstitialAdapter;
import com.telveza.ads.interstitial.adapter.MraidInterstitialAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads and shows interstitial ads.
 */
@SuppressLint("NewApi")
public final class InterstitialManager {
    /**
     * Maps a network name to its adapter class; only one name is registered, and createAdapter
     * falls back to MraidInterstitialAdapter for every other name.
     */
    private static final Map<String, Class<? extends InterstitialAdapter>> NETWORK_CLASSES;

    static {
        Map<String, Class<? extends InterstitialAdapter>> classesMap = new HashMap<String, Class<? extends InterstitialAdapter>>();
        classesMap.put("admob", AdMobInterstitialAdapter.class);
        NETWORK_CLASSES = Collections.unmodifiableMap(classesMap);
    }

    final Activity activity;
    final AdParameters parameters;
    InterstitialListener listener;

    /**
     * Non-null while a fetch is running; load() and show() start a task only when it is null, and
     * AdLoadTask clears it on success or failure.
     */
    AdLoadTask loadTask;
    /**
     * Adapter preloaded by load(); show() requests its ad and then clears the field, so each
     * preload serves at most one show.
     */
    private InterstitialAdapter currentAdapter;
    /**
     * Read by AdLoadTask.onSuccess to decide whether a finished fetch continues with show() or
     * load().
     */
    boolean showRequested = false;

    /**
     * Adapters keyed by descriptor name; each is configured once, with the request of the first
     * descriptor that created it.
     */
    private final Map<String, InterstitialAdapter> adapterCache = new HashMap<String, InterstitialAdapter>();
    private final AdEventListener<AdDescriptor> adListener = new InterstitialAdListener(this);
    /**
     * Set by AdLoadTask.onSuccess and cleared by release(); null means no placement is held.
     */
    AdPlacement<AdDescriptor> adResponse;

    /**
     * @param context    parent activity
     * @param parameters ad parameters
     */
    public InterstitialManager(Activity context, AdParameters parameters) {
        if (parameters == null) {
            throw new NullPointerException();
        }
        this.activity = context;

        // A fluid size is replaced by a fixed fullscreen size chosen from screen width and rotation
        AdSize size = parameters.getSize();
        if (AdSize.FLUID_WIDTH.equals(size)) {
            final double dpWidth = ScreenUtils.getScreenWidthDp(context);
            int rotation = ScreenUtils.getWindowManager(context).getDefaultDisplay().getRotation();
            // Example: 800 dp wide at ROTATION_0 gives TABLET_PORTRAIT, and 360 dp at ROTATION_90
            // gives LANDSCAPE_FULLSCREEN. Exactly 768 dp counts as the smaller screen, and
            // ROTATION_180 or ROTATION_270 leave FLUID_WIDTH in place.
            if (dpWidth > 768) {
                if (rotation == Surface.ROTATION_0) {
                    size = AdSize.TABLET_PORTRAIT;
                } else if (rotation == Surface.ROTATION_90) {
                    size = AdSize.TABLET_LANDSCAPE;
                }
            } else {
                if (rotation == Surface.ROTATION_0) {
                    size = AdSize.PORTRAIT_FULLSCREEN;
                } else if (rotation == Surface.ROTATION_90) {
                    size = AdSize.LANDSCAPE_FULLSCREEN;
                }
            }
        }
        this.parameters = new AdParametersBuilder(parameters).size(size).build();
        SdkInitializer.init(context);
    }


    /**
     * Set the listener on interstitial.
     *
     * @param listener the listener
     */
    public final void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the interstitial, loading the ad options first if they are not loaded yet.
     */
    public final void show() {
        // Set first so that a fetch started here, or one already running, calls show() again when
        // it succeeds.
        showRequested = true;
        if (adResponse != null) {
            if (currentAdapter != null) {
                currentAdapter.requestAd();
            } else {
                // With no preloaded adapter, the next descriptor is chosen and its adapter
                // requested at once, without being kept in currentAdapter.
                loadAdapter(AdSelector.<AdDescriptor>select(adResponse,
                        parameters, activity, "interstitial").next()).requestAd();
            }
        } else if (loadTask == null) {
            loadTask = new AdLoadTask(this);
            loadTask.start();
        }
        currentAdapter = null;
    }

    /**
     * Preload the interstitial.
     */
    public final void load() {
        if (adResponse != null) {
            // The chosen adapter is preloaded and kept so the next show() can request it without
            // selecting again.
            currentAdapter = loadAdapter(AdSelector.<AdDescriptor>select(adResponse,
                    parameters, activity, "interstitial").next());
            currentAdapter.preloadAd();
        } else if (loadTask == null) {
            loadTask = new AdLoadTask(this);
            loadTask.start();
        }
    }

    /**
     * Cancels loading and releases the cached adapters.
     */
    public final void release() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        // Clearing the response makes the next load() or show() fetch a new placement.
        adResponse = null;
        // Each cached adapter is detached from the listener before the cache is dropped.
        for (InterstitialAdapter adapter : adapterCache.values()) {
            adapter.setListener(null);
        }
        adapterCache.clear();
        currentAdapter = null;
    }

    private InterstitialAdapter loadAdapter(AdDescriptor ad) {
        final AdRequest<AdDescriptor> request = new AdRequest<AdDescriptor>(ad, parameters);
        InterstitialAdapter adapter = adapterCache.get(request.getAd().getName());
        if (adapter == null) {
            adapter = createAdapter(request.getAd().getName());
            adapter.configureInterstitial(activity, request, adListener);
            adapterCache.put(request.getAd().getName(), adapter);
        }
        return adapter;
    }

    private static InterstitialAdapter createAdapter(String type) {
        try {
            // newInstance needs an accessible no-argument constructor. If it fails, the failure is
            // logged and MraidInterstitialAdapter is returned, as for a null or unregistered type.
            if (NETWORK_CLASSES.get(type) != null) {
                return NETWORK_CLASSES.get(type).newInstance();
            }
        } catch (InstantiationException e) {
            AdLog.logDebug("Interstitial", "InstantiationException or IllegalAccessException");
        } catch (IllegalAccessException e) {
            AdLog.logDebug("Interstitial", "InstantiationException or IllegalAccessException");
        }
        return new MraidInterstitialAdapter();
    }

    /**
     * Adds the network name, a fixed request_type and the ad's reg keys numbered from 1,
     * overwriting keys of the same name. Example: reg keys [x, y] add reg1=x and reg2=y. A null ad
     * or map changes nothing.
     */
    protected static void addAdInfo(Map<String, String> params, Ad ad) {
        if (ad == null || params == null) {
            return;
        }
        params.put("network", ad.getName());
        params.put("request_type", "interstitial");
        int count = 1;
        for (String regKey : ad.getRegKeys()) {
            params.put("reg" + count, regKey);
            ++count;
        }
    }
}
