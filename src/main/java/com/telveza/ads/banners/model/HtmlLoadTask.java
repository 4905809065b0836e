/*
 * Background load for HtmlBannerAdapter: doInBackground fetches the ad's markup through
 * AdProvider, then onSuccess or onFailure clears the adapter's loadTask before reporting to its
 * listener.
 */
package com.telveza.ads.banners.model;

import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;

import com.telveza.ads.app.PreloadService;
import com.telveza.ads.async.BackgroundTask;
import com.telveza.ads.core.net.ServerException;
import com.telveza.ads.core.provider.AdProvider;
import com.telveza.ads.core.provider.AdResult;

final class HtmlLoadTask extends BackgroundTask {
    final HtmlBannerAdapter adapter;
    HtmlLoadTask(final HtmlBannerAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    protected final void onFailure(Exception e) {
        this.adapter.loadTask = null;

        adapter.listener.onFailed(this.adapter);
    }

    @Override
    protected final void onSuccess(Object result) {
        final AdResult adResult = (AdResult)result;
        this.adapter.loadTask = null;
        try {
            String html = (String)adResult.getParams().get("AdsProvider.EXTRA_AD_DATA");
            // Markup that includes its own mraid.js script tag keeps the normal layout algorithm;
            // any other markup is laid out as a single column.
            if (HtmlBannerAdapter.scriptPattern.matcher(html).find()) {
                this.adapter.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            } else {
                this.adapter.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            }
            html = this.adapter.buildHtml(html);
            this.adapter.webView.loadHtml(html);
            // setLayerType exists only from Honeycomb (API 11) on, so older systems skip software
            // layering.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.adapter.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            this.adapter.listener.onLoaded(this.adapter);
        } catch (HtmlLoadException e) {
            this.adapter.listener.onFailed(this.adapter);
        }
    }

    @Override
    protected final Object doInBackground() throws ServerException {
        // Passes PreloadService's current isPreloading flag along with the ad and the request
        // parameters.
        return AdProvider.getInstance(this.adapter.context).loadMma(this.adapter.getAd(),
                this.adapter.request.getParameters(), PreloadService.isPreloading);

    }
}
