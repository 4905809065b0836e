/*
 * Loads advertisement placement options for the debug banner on a BackgroundTask and reports back
 * to it. doInBackground asks AdProvider for the options, validates them and returns them.
 * onSuccess and onFailure both first clear the banner's loadTask, which lets its refresh runnable
 * start another load. onSuccess then passes the placement to handleResult, while onFailure
 * schedules a new attempt in 60 seconds for a ServerException and rethrows anything else.
 */
package com.telveza.ads.banners.widget;

import android.content.Context;

import com.telveza.ads.async.BackgroundTask;
import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.provider.AdProvider;
import com.telveza.ads.core.util.AdValidator;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdPlacement;
import com.telveza.ads.core.net.ServerException;

import java.util.Map;

/**
 * Background task that loads advertisement options for the debug banner.
 *
 * @see BackgroundTask
 */
final class DebugAdLoadTask extends BackgroundTask {

    c banner;
    private AdParameters params;
    private Context context;

    DebugAdLoadTask(c banner, Context context, AdParameters params) {
        this.banner = banner;
        this.context = context;
        this.params = params;
    }

    @Override
    protected final void onFailure(Exception e) {
        // Cleared before anything else, so even the rethrow below leaves loadTask null.
        banner.loadTask = null;
        DebugLog.info("DebugBannerView", "onFailed() " + e.toString());
        if (!(e instanceof ServerException)) {
            throw new RuntimeException(e);
        }
        banner.scheduleRefresh(60000);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void onSuccess(Object r) {
        AdPlacement<Ad> result = (AdPlacement<Ad>) r;
        banner.loadTask = null;
        DebugLog.info("DebugBannerView", "onCompleted() " + result);
        banner.handleResult(result);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final Object doInBackground() throws ServerException {
        Map<String, Object> data = AdProvider.getInstance(context).loadAds(params).getParams();
        AdPlacement<Ad> adOptions = (AdPlacement<Ad>) data.get("AdsProvider.EXTRA_AD_OTPIONS");
        // A placement that fails validation becomes a ServerException, the type onFailure answers
        // with the 60-second retry instead of a rethrow.
        if (!AdValidator.getInstance(context).validate(params, adOptions, "banner_debug")) {
            throw new ServerException(Integer.MAX_VALUE);
        }

        return adOptions;
    }
}
