/*
 * Loads the video ad configuration for VideoAdsManager in the background. doInBackground asks
 * AdProvider for video ads, takes the placement from the result's params map and validates it.
 * onSuccess stores the placement on the manager and continues into doShow. onFailure only clears
 * the manager's task reference and logs the error.
 */
package com.telveza.ads.video.manager;

import android.content.Context;
import android.util.Log;

import com.telveza.ads.async.BackgroundTask;
import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.provider.AdProvider;
import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdPlacement;
import com.telveza.ads.core.net.ServerException;
import com.telveza.ads.core.util.AdValidator;

final class LoadOptionsTask extends BackgroundTask {
    final VideoAdsManager manager;
    private final Context context;
    private final AdParameters params;
    public LoadOptionsTask(VideoAdsManager manager, Context context, AdParameters params) {
        this.manager = manager;
        // Keeps the application context rather than the Activity passed in by show.
        this.context = context.getApplicationContext();
        this.params = params;
    }

    @Override
    protected final Object doInBackground() throws ServerException {
        // 从加载结果中取出广告的配置
        AdPlacement<AdDescriptor> options = (AdPlacement)AdProvider.getInstance(this.context).loadVideoAds(this.params).getParams().get("AdsProvider.EXTRA_AD_OTPIONS");
        // A placement that fails validation for "video" is not returned. It is turned into a
        // thrown ServerException with code Integer.MAX_VALUE.
        if(!AdValidator.getInstance(this.context).validate(this.params, options, "video")) {
            throw new ServerException(Integer.MAX_VALUE);
        } else {
            return options;
        }
    }

    @Override
    protected final void onSuccess(Object result) {
        AdPlacement options = (AdPlacement)result;
        DebugLog.info("TAG_DANA options_result", options.toString());

        // Cleared first so a later show can start a fresh load if this one is replaced.
        this.manager.optionsTask = null;
        this.manager.options = options;
        // 配置了 广告之后 就可以 走播放逻辑 了
        this.manager.doShow();
    }

    @Override
    protected final void onFailure(Exception error) {
        // Cleared on failure too, so the next show retries.
        this.manager.optionsTask = null;
        DebugLog.info("VideoAds", "Failed load options " + Log.getStackTraceString(error));
        if (this.manager.listener != null) {
            // VideoAdsCallback declares no callbacks
        }
    }
}
