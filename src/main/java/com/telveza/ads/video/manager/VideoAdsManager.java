/*
 * Process-wide singleton that runs video ads for one Activity at a time. Callers must call start
 * with parameters and an Activity, then call show. show loads the ad configuration once through
 * LoadOptionsTask, which calls back into doShow. doShow picks the next ad through AdSelector and
 * hands it to a VAST adapter cached by the ad's key id. Adapter events come back through
 * VideoAdsListener, which reads these package-visible fields. stop clears the parameters,
 * configuration, pending load, show flag and adapter cache.
 */
package com.telveza.ads.video.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;

import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdRequest;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdParametersBuilder;
import com.telveza.ads.core.model.AdPlacement;
import com.telveza.ads.core.model.AdSize;
import com.telveza.ads.core.util.AdSelector;
import com.telveza.ads.core.util.ScreenUtils;
import com.telveza.ads.interstitial.adapter.InterstitialAdapter;
import com.telveza.ads.video.vast.VastVideoAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class VideoAdsManager {

    private static VideoAdsManager instance = null;

    /**
     * Reselecting an ad with the same key id reuses its configured adapter. stop empties the cache
     * after detaching each adapter's listener.
     */
    private final Map<String, InterstitialAdapter> adapters = new HashMap<>();

    /**
     * Set by start with the screen size added, and null after stop. show throws while it is null.
     */
    AdParameters params;

    // 这个 callback 暂时没用。
    VideoAdsCallback listener;

    // 这是具体 广告的 形式、平台
    InterstitialAdapter adapter;

    /**
     * Non-null only while an options load is running. show checks it to avoid starting a second
     * load, and the task clears it itself on success or failure.
     */
    LoadOptionsTask optionsTask;

    // 广告配置加载完成后才会被赋值
    AdPlacement<AdDescriptor> options;

    // 广告加载成功时记录的配置，失败时用于上报
    AdPlacement<AdDescriptor> pendingOptions = null;

    /**
     * Set when show runs before options exist, which makes doShow request the ad instead of only
     * preloading it. Only stop resets it.
     */
    private boolean showRequested = false;

    Activity activity;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized VideoAdsManager getInstance() {
        if(instance == null) {
            instance = new VideoAdsManager();
        }

        return instance;
    }

    private VideoAdsManager() {
    }

    // ads 平台参数
    protected static void addNetworkParams(Map<String, String> params, Ad ad) {
        // Reg keys [a, b] give reg1=a and reg2=b. A null ad or a null map leaves everything
        // unchanged.
        if (ad != null && params != null) {
            params.put("network", ad.getName());
            params.put("request_type", "vast");
            int i = 1;
            for (String value : ad.getRegKeys()) {
                params.put("reg" + i, value);
                i++;
            }
        }

    }

    /**
     * One listener shared by every adapter this manager configures.
     */
    private final AdEventListener<AdDescriptor> adapterListener = new VideoAdsListener(this);


    final void doShow() {
        DebugLog.info("Video", "doShow()");

        // 按广告配置选出下一个广告
        AdDescriptor ad = AdSelector.select(this.options, this.params, activity, "video").next();
        DebugLog.info("VideoAds", "Showing ad " + ad);
        // A cached adapter keeps the request it was configured with, so this request only reaches
        // newly created adapters.
        AdRequest<AdDescriptor> request = new AdRequest<AdDescriptor>(ad, this.params);

        try {
            // Without an ad, or if configuration throws, adapter is cleared and nothing is cached,
            // so the request below is skipped.
            this.adapter = this.adapters.get(ad.getKeyId());
            if(this.adapter == null) {
                this.adapter = new VastVideoAdapter();

                DebugLog.info("Video", "adapter != null configure()");
                adapter.configureInterstitial(this.activity, request, this.adapterListener);
                // The adapter is cached only after configuration succeeds, so a failed configure
                // is tried again on the next doShow.
                this.adapters.put(ad.getKeyId(), this.adapter);
            }
        } catch (Throwable error) {
            this.adapter = null;
            DebugLog.info("Video", "error ()" + Log.getStackTraceString(error));
        }
        if(this.adapter != null) {
            // 已请求展示则直接请求广告，否则只预加载
            if(this.showRequested) {
                this.adapter.requestAd();
            } else {
                this.adapter.preloadAd();
            }
        }

    }

    @SuppressLint({"NewApi"})
    public final void start(AdParameters parameters, Activity activity) {
        // A second start first tears down the previous session, including any running options
        // load.
        if(this.activity != null || this.params != null || this.optionsTask != null) {
            this.stop();
        }

        if(parameters == null || activity == null) {
            throw new NullPointerException("parameters & activity cannot be null");
        } else {
            this.activity = activity;
            this.params = parameters;
            // getRealSize includes the system bars. Platforms that lack it throw
            // NoSuchMethodError, and the code falls back to the display's getWidth and getHeight.
            Display d = ScreenUtils.getWindowManager(activity).getDefaultDisplay();
            Point p = new Point();
            int width;
            int height;
            try {
                d.getRealSize(p);
                height = p.y;
                width = p.x;
            } catch (NoSuchMethodError nsme) {
                width = d.getWidth();
                height = d.getHeight();
            }

            AdSize adSize = new AdSize(width, height);
            // params briefly holds the raw parameters and is then replaced by a copy carrying the
            // screen size, for example 1080x1920 on a portrait phone.
            this.params = new AdParametersBuilder(parameters).size(adSize).build();
        }
    }

    public final void stop() {
        this.params = null;
        this.activity = null;
        if(this.optionsTask != null) {
            this.optionsTask.cancel();
            this.optionsTask = null;
        }

        this.options = null;
        Iterator<Entry<String, InterstitialAdapter>> iterator = this.adapters.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<String, InterstitialAdapter> entry = iterator.next();

            // For a VastVideoAdapter this also clears its show flag and its load task, so results
            // still in flight are ignored.
            entry.getValue().setListener(null);
        }

        this.adapters.clear();
        this.showRequested = false;
    }

    public final void show() {
        DebugLog.info("Video", "show()");
        // Both fields are set only by start and cleared by stop, so any call outside a start/stop
        // window throws.
        if(this.activity != null && this.params != null) {
            // Options not loaded yet: remember the request and start at most one options load. Its
            // success calls doShow.
            if(this.options == null) {
                this.showRequested = true;
                if(this.optionsTask == null) {
                    this.optionsTask = new LoadOptionsTask(this, this.activity, this.params);
                    this.optionsTask.start();
                }
            } else {
                this.doShow();
            }

        } else {
            throw new IllegalStateException("VideoAds not started, have you call onStart?");
        }
    }
}
