/*
 * Loads a banner for a ModernBannerView and reports the outcome back to the view. doInBackground
 * either fetches placement options through the AdProvider singleton and picks an ad, or wraps the
 * view's preset ad in a fixed placement. onSuccess passes the ad and its placement to
 * view.handleResult. onFailure either reschedules the view's refresh or rethrows. Both callbacks
 * first set view.task to null, which marks that no load is in flight.
 */
package com.telveza.ads.banners.widget;

import android.content.Context;
import android.util.Pair;

import com.telveza.ads.async.BackgroundTask;
import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdPlacement;
import com.telveza.ads.core.model.AdPlacementType;
import com.telveza.ads.core.model.AdTarget;
import com.telveza.ads.core.model.ShowLogic;
import com.telveza.ads.core.net.ServerException;
import com.telveza.ads.core.provider.AdProvider;
import com.telveza.ads.core.util.AdSelector;
import com.telveza.ads.core.util.AdValidator;

import java.util.Collections;

final class BannerLoadTask
    extends BackgroundTask
{

    final ModernBannerView view;
    private final AdParameters adParameters;
    private final Context context;

    public BannerLoadTask(ModernBannerView view, Context context, AdParameters adParameters)
    {
        super();
        this.view = view;
        this.adParameters = adParameters;
        this.context = context;
    }

    @Override
    protected final void onFailure(Exception exception)
    {
        view.task = null;
        DebugLog.info("ModernBannerView", (new StringBuilder("onFailed() ")).append(exception.toString()).toString());
        if (view.listener != null)
        {
            DebugLog.info("ModernBannerView", "onFailed() listener - onFailed");
        } else
        {
            DebugLog.info("ModernBannerView", "onFailed() listener == null");
        }
        // Only ServerException counts as a recoverable load error; any other exception is wrapped
        // in a RuntimeException and rethrown.
        if (!(exception instanceof ServerException))
        {
            throw new RuntimeException(exception);
        } else
        {
            // Removing the pending refresh before posting it again keeps at most one retry queued
            // on the handler, and that retry runs after view.retryDelay.
            view.handler.removeCallbacks(view.refreshTask);
            view.handler.postDelayed(view.refreshTask, view.retryDelay);
            return;
        }
    }

    @Override
    protected final void onSuccess(Object obj)
    {
        Pair pair = (Pair)obj;
        view.task = null;
        DebugLog.info("ModernBannerView", (new StringBuilder("onCompleted() ")).append(pair.first).toString());
        view.handleResult((Ad)pair.first, (AdPlacement)pair.second);
    }

    @Override
    protected final Object doInBackground()
        throws ServerException
    {
        // The placement is read from the params map under the key that AdProviderImpl.requestAds
        // stores it with. The load and the selector below run even when the view already has a
        // preset ad.
        AdPlacement adplacement = (AdPlacement)AdProvider.getInstance(context).loadAds(adParameters).getParams().get("AdsProvider.EXTRA_AD_OTPIONS");
        AdSelector selector = AdSelector.select(adplacement, adParameters, context, "banner");
        Pair pair;
        if (view.ad == null)
        {
            if (!AdValidator.getInstance(context).validate(adParameters, adplacement, "banner"))
            {
                // A failed validation is reported as a ServerException, so onFailure schedules a
                // retry instead of rethrowing.
                throw new ServerException(Integer.MAX_VALUE);
            }
            pair = new Pair<>(selector.next(), adplacement);
        } else
        {
            // A preset ad is shown with fixed placement options
            AdPlacement presetPlacement = new AdPlacement<>(AdPlacementType.MMA, ShowLogic.RANDOM, 15, 15, Collections.singletonList(view.ad), 0, true, true, AdTarget.BACKGROUND, false, 0, 0.0D);
            pair = new Pair<>(view.ad, presetPlacement);
        }
        return pair;
    }
}
