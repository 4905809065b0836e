/*
 * Serves a rich-media interstitial. preloadAd runs at most one MarkupLoadTask, which fetches the
 * ad's markup in the background and keeps it. requestAd shows kept markup at once, or flags the
 * show so the task shows it on success. show puts the markup in a full-screen dialog and consumes
 * it, so each load backs one display. setListener resets this state, and links the page opens come
 * back through onLinkOpened as clicks.
 */
package com.telveza.ads.interstitial.adapter;

import android.app.Dialog;

import com.telveza.ads.async.BackgroundTask;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.ormma.OrmmaInterface;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdProvider;
import com.telveza.ads.core.provider.AdRequest;
import com.telveza.ads.core.provider.AdResult;
import com.telveza.ads.core.net.ServerException;
import com.telveza.ads.core.widget.LinkOpenedListener;
import com.telveza.ads.core.widget.RichMediaWebView;

/**
 * Loads the ad's markup with AdProvider.loadInterstitial and shows it full screen in a
 * RichMediaWebView; a link opened from the page is passed on as a click.
 */
public final class MraidInterstitialAdapter extends BaseInterstitialAdapter implements LinkOpenedListener {
    /**
     * Non-null only while a load runs; preloadAd checks this so a second load never starts
     * alongside the first.
     */
    private MarkupLoadTask loadTask;
    /**
     * Markup waiting to be shown; null when nothing has loaded yet or the last load has already
     * been shown.
     */
    private String markup;
    private boolean showRequested = false;
    private Dialog dialog;

    @Override
    public final void preloadAd() {
        if (loadTask == null) {
            loadTask = new MarkupLoadTask();
            loadTask.start();
        }
    }

    @Override
    public final void requestAd() {
        if (markup != null) {
            show();
        } else {
            showRequested = true;
            preloadAd();
        }
    }

    /**
     * Also cancels a running load and closes the shown ad, which is how the manager releases it.
     */
    @Override
    public final void setListener(AdEventListener<AdDescriptor> listener) {
        super.setListener(listener);
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        showRequested = false;
        // Drops kept markup as well, so the next requestAd loads again.
        markup = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public final void onLinkOpened() {
        if (listener != null) {
            listener.onClicked(this);
        }
    }

    private void show() {
        final RichMediaWebView webView = new RichMediaWebView(getActivity());
        webView.setListener(this);
        // The page's script interface gets its own request carrying the same ad and parameters as
        // this adapter.
        webView.setOrmmaInterface(new OrmmaInterface(webView, new AdRequest<Ad>(getAd(), getAdRequest().getParameters())));
        webView.loadHtml(markup);
        // Consumes the markup, so a later requestAd starts a new load instead of showing the same
        // page again.
        markup = null;
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.show();
        // The impression and shown events follow dialog.show, in that order.
        notifyLoaded();
        notifyShown();
    }

    /**
     * Fetches the markup off the main thread; setListener cancels it.
     */
    private final class MarkupLoadTask extends BackgroundTask<AdResult> {
        @Override
        protected AdResult doInBackground() throws ServerException {
            return AdProvider.getInstance(getActivity()).loadInterstitial(getAd(), getAdRequest().getParameters(), null);
        }

        @Override
        protected void onSuccess(AdResult result) {
            // Cleared first so that preloadAd, possibly called from show, can start a fresh load.
            loadTask = null;
            // Read as a String from the result's params under the extra-ad-data key.
            markup = (String) result.getParams().get("AdsProvider.EXTRA_AD_DATA");
            if (showRequested) {
                showRequested = false;
                show();
            } else {
                notifyReady();
            }
        }

        @Override
        protected void onFailure(Exception e) {
            // A failed load clears the task and any pending show, so a later requestAd retries
            // from scratch.
            loadTask = null;
            showRequested = false;
            reportFailure();
        }
    }
}
