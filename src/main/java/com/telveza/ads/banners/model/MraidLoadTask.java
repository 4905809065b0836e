/*
 * Loads an MRAID banner for MraidBannerAdapter: doInBackground fetches markup through AdProvider,
 * and onSuccess wraps it, builds an MRAIDView sized to the request in pixels, adds it to the
 * adapter's container and reports loaded. The same object serves as the view's native-feature and
 * view listener; of those callbacks only opening a browser acts, and resize requests return false.
 * Both outcomes clear the adapter's loadTask before notifying its listener.
 */
package com.telveza.ads.banners.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.telveza.ads.async.BackgroundTask;
import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.app.InAppBrowserActivity;
import com.telveza.ads.core.net.ServerException;
import com.telveza.ads.core.provider.AdProvider;
import com.telveza.ads.core.provider.AdResult;

import org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import org.nexage.sourcekit.mraid.MRAIDView;
import org.nexage.sourcekit.mraid.MRAIDViewListener;

final class MraidLoadTask extends BackgroundTask implements MRAIDNativeFeatureListener, MRAIDViewListener {
    MraidLoadTask(MraidBannerAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    final MraidBannerAdapter adapter;

    @Override
    protected final void onFailure(Exception e) {
        this.adapter.loadTask = null;
        this.adapter.listener.onFailed(this.adapter);
    }

    @SuppressWarnings({
            "unused", "unchecked"
    })
    @Override
    protected final void onSuccess(Object result) {
        final AdResult adResult = (AdResult)result;
        this.adapter.loadTask = null;
        // Any exception from here on, including the cast below when the context is not an
        // Activity, becomes a failed event.
        try {
            String html = (String)adResult.getParams().get("AdsProvider.EXTRA_AD_DATA");
            html = this.adapter.wrapHtml(html);
            // Width and height are the requested size in dp; they are converted to pixels below.
            int width = this.adapter.request.getParameters().getSize().getWidth();
            int height = this.adapter.request.getParameters().getSize().getHeight();
            DebugLog.info("AdecoBannerAdapter", new StringBuilder("width=").append(width).append("height = ").append(height).toString());
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)this.adapter.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The ad size is converted from dp to pixels. For example, 320x50 dp at density 2.0
            // gives 640x100 px.
            int widthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
            int heightPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPx, heightPx);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // An empty feature list advertises no native features to the ad.
            String[] supportedNativeFeatures = new String[0];
            // A view from an earlier load is cleared before the field is replaced.
            if (this.adapter.mraidView != null) {
                this.adapter.mraidView.clearView();
            }
            // This task is passed twice, as native-feature listener and as view listener.
            this.adapter.mraidView = new MRAIDView(this.adapter.context, "", html, supportedNativeFeatures, this, this);
            this.adapter.mraidView.setLayoutParams(params);
            this.adapter.container.addView(this.adapter.mraidView);
            this.adapter.listener.onLoaded(this.adapter);
        } catch (Exception e) {
            this.adapter.listener.onFailed(this.adapter);
        }
    }

    @Override
    protected final Object doInBackground() throws ServerException {
        // Unlike HtmlLoadTask, the preloading flag is always false here.
        return AdProvider.getInstance(this.adapter.context).loadMma(this.adapter.getAd(), this.adapter.request.getParameters(), false);
    }

    @Override
    public final void mraidNativeFeatureCallTel(String url) {
    }

    @Override
    public final void mraidNativeFeatureCreateCalendarEvent(String eventJson) {
    }

    @Override
    public final void mraidNativeFeatureOpenBrowser(String url) {
        // The listener is told of the click before the link is opened.
        this.adapter.listener.onClicked(this.adapter);
        // A URL starting with market goes to the system through ACTION_VIEW; any other URL opens
        // in InAppBrowserActivity with the url and the ad as extras.
        if (url.startsWith("market")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            this.adapter.context.startActivity(intent);
        } else {
            Intent intent = new Intent(this.adapter.context, InAppBrowserActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("ad", this.adapter.getAd());
            // Android requires NEW_TASK when an activity is started from a context that is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.adapter.context.startActivity(intent);
        }
    }

    @Override
    public final void mraidNativeFeaturePlayVideo(String url) {
    }

    @Override
    public final void mraidNativeFeatureSendSms(String url) {
    }

    @Override
    public final void mraidNativeFeatureStorePicture(String url) {
    }

    @Override
    public final void mraidViewClose(MRAIDView view) {
    }

    @Override
    public final void mraidViewExpand(MRAIDView view) {
    }

    @Override
    public final void mraidViewLoaded(MRAIDView view) {
    }

    @Override
    public final boolean mraidViewResize(MRAIDView view, int width, int height, int offsetX, int offsetY) {
        // Every resize request gets false, whatever the size or offset.
        return false;
    }
}
