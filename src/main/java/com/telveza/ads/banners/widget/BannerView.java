package com.telveza.ads.banners.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telveza.ads.core.util.ScreenUtils;
import com.telveza.ads.core.util.SdkInitializer;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdParametersBuilder;
import com.telveza.ads.core.model.AdSize;

import java.lang.reflect.InvocationTargetException;

/**
 * Represents advertisement view that can be added as a view to any activity
 * and requests banner advertisement from {@link com.telveza.ads.core.provider.AdProvider}.
 *
 * Adds native advertisement to this {@link android.view.View} and supports background updates of
 * its contents. Set listener with {@link #setListener(BannerListener)} to get banner callbacks.
 *
 * @see com.telveza.ads.core.provider.AdProvider
 */
public class BannerView extends RelativeLayout {

    private BannerListener listener;
    private AdParameters params;
    private AbsBannerView bannerView;

    /**
     * Creates {@link com.telveza.ads.banners.widget.BannerView} constructor.
     *
     * @param context activity context; the banner needs an Activity.
     */
    public BannerView(Context context) {
        this(context, null);
    }

    /**
     * Creates {@link com.telveza.ads.banners.widget.BannerView} constructor.
     *
     * @param context activity context; the banner needs an Activity.
     * @param attrs   xml attributes.
     */
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs the SDK initializer before any ad can be requested through this view.
        SdkInitializer.init(context);
    }

    /**
     * Destroy current banner view and releases all used resources.
     */
    public void destroy() {
        // Clearing params is what lets loadAd be called again after destroy.
        params = null;
        if (bannerView != null) {
            bannerView.destroy();
            removeView(bannerView);
        }
    }

    public BannerListener getListener() {
        return listener;
    }

    public AdParameters getParams() {
        return params;
    }

    public void loadAd(AdParameters adParams) {
        if (this.params != null) {
            throw new IllegalStateException("Current implementation supports call of loadAd method only once after destroy() or create()");
        }
        params = adParams;
        // FLUID is turned into FLUID_WIDTH, which is not resolved further here, so it keeps that
        // size.
        if (AdSize.FLUID.equals(adParams.getSize())) {
            params = new AdParametersBuilder(adParams).size(AdSize.FLUID_WIDTH).build();
        } else if (AdSize.FLUID_WIDTH.equals(adParams.getSize())) {
            // Widths above 468 dp get LARGE_BANNER, above 320 dp BANNER, and 320 dp or less
            // MEDIUM_RECTANGLE; for example 400 dp gives BANNER.
            double screenWidth = ScreenUtils.getScreenWidthDp(getContext());
            if (screenWidth > 468) {
                params = new AdParametersBuilder(adParams).size(AdSize.LARGE_BANNER).build();
            } else if (screenWidth > 320) {
                params = new AdParametersBuilder(adParams).size(AdSize.BANNER).build();
            } else {
                params = new AdParametersBuilder(adParams).size(AdSize.MEDIUM_RECTANGLE).build();
            }
        }
        RelativeLayout.LayoutParams layoutParams;
        // Debug mode uses a zero-height layout and builds the debug view by name; if that fails
        // bannerView stays null and the next lines throw.
        if (params.isDebug()) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            try {
                bannerView = (AbsBannerView) Class.forName("com.telveza.ads.banners.widget.c").getConstructor(Context.class).newInstance(getContext());
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            // Height comes from the resolved params, so a FLUID_WIDTH request is measured with the
            // banner size it resolved to.
            int width = params.getSize().getWidth();
            int height = params.getSize().getHeight();

            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);

            // Width always fills the parent; only the converted height is used, widthPx is not.
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);

            bannerView = new ModernBannerView(getContext(), null);

        }
        // Passes on a listener set before loading; setListener handles the later case.
        if (getListener() != null) bannerView.setListener(getListener());
        addView(bannerView, layoutParams);

        bannerView.loadAd(params);
    }

    public void loadAd(AdParameters adParams, Ad preloadedAd) {
        loadAd(adParams);
        // Only the regular view accepts a preloaded ad, and it is set after loading has already
        // started.
        if (bannerView instanceof ModernBannerView) {
            ((ModernBannerView) bannerView).setAd(preloadedAd);
        }
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
        if (bannerView != null) {
            bannerView.setListener(listener);
        }
    }
}
