/*
 * Debug banner that BannerView builds by reflection when the parameters ask for debug mode. loadAd
 * stores the parameters and posts refreshTask at once; that runnable starts a DebugAdLoadTask
 * unless one is held, and the task hands a placement back to handleResult or asks for a 60-second
 * retry. handleResult loads nothing unless the placement is AI-enabled; it then starts an adapter
 * for each chosen ad, or postpones ads through a delayed handler message while the battery is low.
 * Only the Context constructor creates the handler, adapter map, listener and refresh runnable the
 * other methods use.
 */
package com.telveza.ads.banners.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.telveza.ads.util.DebugLog;
import com.telveza.ads.banners.model.EmptyAdapter;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdLoader;
import com.telveza.ads.core.provider.AdRequest;
import com.telveza.ads.core.provider.AdSource;
import com.telveza.ads.core.util.AdSelector;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdPlacement;
import com.telveza.ads.core.model.ShowLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Debug banner view.
 * Created by {@link com.telveza.ads.banners.widget.BannerView} through reflection
 * when advertisement parameters request debug mode.
 *
 * Implements {@link com.telveza.ads.banners.widget.AbsBannerView}
 * @see com.telveza.ads.banners.widget.AbsBannerView
 */
class c extends AbsBannerView {

    AdParameters params;

    DebugAdLoadTask loadTask;
    /**
     * Kept so a postponed ad can replay the whole placement through handleResult when its handler
     * message arrives.
     */
    AdPlacement<Ad> lastResult;

    Handler handler;
    private Runnable refreshTask;
    private Map<String, AdLoader> adProviders;
    AdEventListener<Ad> adListener;

    /**
     * Unlike ModernBannerView, adapters are cached by key id while their class is found by name,
     * so two "admob" entries with different key ids get separate adapters. A name with no class,
     * or a class that fails to instantiate, gets an EmptyAdapter and the error is discarded; a
     * null map or entry returns null.
     */
    private AdLoader getAdProvider(Ad entry) {
        AdLoader ret = null;
        if (adProviders != null && entry != null) {
            ret = adProviders.get(entry.getKeyId());
            if (ret == null) {
                final Class<? extends AdLoader> providerClass = ModernBannerView.providerClasses.get(entry.getName());
                if (providerClass != null) {
                    try {
                        ret = providerClass.newInstance();
                        adProviders.put(entry.getKeyId(), ret);
                    } catch (Throwable t) {
                    }
                }
            }
            if (ret == null) {
                ret = new EmptyAdapter();
                adProviders.put(entry.getKeyId(), ret);
            }
        }
        return ret;
    }

    /**
     * Removes any pending run first, so at most one refresh is queued.
     */
    void scheduleRefresh(long delay) {
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, delay);
    }

    void handleResult(AdPlacement<Ad> result) {
        this.lastResult = result;
        if (result.isAiEnabled()) {
            Context context = getContext();
            saveThreshold(result.getDisableThreshold());

            final List<Ad> ads = new ArrayList<>();
            // Any show logic other than ALL loads only the ad AdSelector picks; ALL loads every ad
            // of the placement.
            if (result.getShowLogic() != ShowLogic.ALL) {
                // process single ad
                ads.add(AdSelector.select(result, params, getContext(), "banner_debug").next());
            } else {
                // process multi ad
                ads.addAll(result.getAds());
            }

            // Re-reads the sticky battery broadcast after saveThreshold, so the check below
            // compares against the new threshold.
            initBatteryState();

            for (Ad entry : ads) {
                if (isBatteryLow()) {
                    DebugLog.info("DebugBannerView", "doAdLoad() battery is low, scheduling");
                    // The delay is the ad's refresh rate in seconds turned into milliseconds, e.g.
                    // 30 becomes 30000; the long literal keeps the product from overflowing int.
                    handler.sendMessageDelayed(handler.obtainMessage(3885, entry), entry.getRefreshRate() * 1000L);
                    continue;
                }
                AdLoader provider = getAdProvider(entry);
                if (provider != null) {
                    if (provider.getView() == null) {
                        AdRequest<Ad> request = new AdRequest<>(entry, params);
                        provider.init(getContext(), request, adListener);
                    }
                    final View view = provider.getView();
                    // Added once and hidden; adListener.onLoaded only makes it visible and hides
                    // no other view, so with ALL several ads can show at once.
                    if (view.getParent() != this) {
                        final LayoutParams layoutParams;
                        if (view.getLayoutParams() == null) {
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
        }
    }

    @Override
    public final void destroy() {
        DebugLog.info("DebugBannerView", "destroy()");
        // Clearing params allows loadAd again; removing the refresh runnable and the postponed
        // messages stops any later load or replay.
        params = null;
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        handler.removeCallbacks(refreshTask);
        handler.removeMessages(3885);
        for (AdLoader provider : adProviders.values()) {
            provider.setListener(null);
        }
        adProviders.clear();
        removeAllViews();
    }

    @Override
    public final void loadAd(AdParameters params) {
        if (this.params != null) {
            throw new IllegalStateException();
        }
        DebugLog.info("DebugBannerView", "loadAd()");
        this.params = params;
        // Even a zero delay goes through the handler, so the load starts on a later turn of its
        // looper, not inside this call.
        scheduleRefresh(0);
    }

    @Override
    public final AdParameters getParams() {
        return params;
    }

    /**
     * Passes no context and sets none of the handler, map, listener or runnable, so destroy and
     * loadAd depend on the Context constructor.
     */
    protected c() {
        super(null);
    }

    public c(Context context) {
        super(context);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // An ad put off while the battery was low: the last result is handled again once,
                // whichever of its ads asks first.
                if (msg.what == 3885) {
                    removeMessages(3885);
                    handleResult(lastResult);
                }
            }
        };
        adProviders = new HashMap<>();
        // Only shows the loaded adapter's view; it tracks no impression or click and schedules no
        // refresh.
        adListener = new AdEventListener<Ad>() {
            @Override
            public void onLoaded(AdSource<Ad> source) {
                ((AdLoader) source).getView().setVisibility(VISIBLE);
            }

            @Override
            public void onFailed(AdSource<Ad> source) {
                DebugLog.info("DebugBannerView", "onAdReceiveFailed() " + source.getAd());
            }

            @Override
            public void onClicked(AdSource<Ad> source) {
            }

            @Override
            public void onShown() {
            }

            @Override
            public void onStart() {
            }
        };
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // One options load at a time.
                if (loadTask == null) {
                    loadTask = new DebugAdLoadTask(c.this, getContext(), params);
                    loadTask.start();
                }
            }
        };
    }

}
