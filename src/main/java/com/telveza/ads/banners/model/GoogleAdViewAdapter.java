/*
 * Shows a Google Mobile Ads banner while reaching every Google class and member only through
 * reflection. init creates and sizes the AdView and stores it in adView, start registers the click
 * and ad listeners and loads an ad, and setListener destroys the view. If any class or member is
 * missing in init, adView becomes a plain View, and start takes that as the signal to report
 * failure, so init must run before start.
 */
package com.telveza.ads.banners.model;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.telveza.ads.util.DisplayUtils;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.provider.AdHolder;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GoogleAdViewAdapter extends AdHolder {

    @Override
    public final void start() {
        // A plain View means init failed, so the failure is reported at once and no request is
        // made.
        if (this.adView.getClass().equals(View.class)) {
            notifyFailed();
        } else {
            // A default AdRequest is made through its Builder and build(); any reflective or
            // loading error here is only printed.
            try {
                final Class<?> builderClass = Class.forName("com.google.android.gms.ads.AdRequest$Builder");
                final Object builder = builderClass.newInstance();
                final Method build = builderClass.getMethod("build");
                final Object adRequest = build.invoke(builder);
                final Class<?> adListenerClass = Class.forName("com.google.android.gms.ads.AdListener");

                final GoogleAdListener adListener = new GoogleAdListener(this);

                adView.setOnClickListener(new AdClickListener(this));

                // The method is looked up by the AdListener class, because getMethod matches exact
                // parameter types and GoogleAdListener's own class would not match.
                Method m = adView.getClass().getMethod("setAdListener", adListenerClass);
                m.invoke(adView, adListener);

                m = adView.getClass().getMethod("loadAd", adRequest.getClass());
                m.invoke(adView, adRequest);
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void init(final Context context, final AdRequest<Ad> request, final AdEventListener<Ad> listener) {
        super.init(context, request, listener);

        try {
            final Class<?> adViewClass = Class.forName("com.google.android.gms.ads.AdView");
            final Constructor<?> adViewClassConstructor = adViewClass.getConstructor(Context.class);
            final View adView = (View)adViewClassConstructor.newInstance(context);

            final Class<?> adSize = Class.forName("com.google.android.gms.ads.AdSize");
            final Constructor<?> adSizeConstructor = adSize.getConstructor(int.class, int.class);
            final Field fullBanner = adSize.getDeclaredField("FULL_BANNER");
            final Method getWidth = adSize.getMethod("getWidth");

            // FULL_BANNER is a static field, so the 0x0 instance only serves as get's argument; a
            // requested width below FULL_BANNER's, e.g. 320 against 468, switches to BANNER.
            Object size = fullBanner.get(adSizeConstructor.newInstance(0, 0));
            if (request.getParameters().getSize().getWidth() < (Integer)getWidth.invoke(size)) {
                size = adSize.getDeclaredField("BANNER").get(size);
            }

            Method setAdSize = adViewClass.getMethod("setAdSize", adSize);
            setAdSize.invoke(adView, size);

            setAdSize = adViewClass.getMethod("setAdUnitId", String.class);
            // The ad unit id is the ad's first key at index 0.
            setAdSize.invoke(adView, request.getAd().getFirstKey(0));

            final RelativeLayout.LayoutParams relativeLayoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(50, context));

            adView.setLayoutParams(relativeLayoutParams);
            this.adView = adView;
        } catch (final Throwable t) {
            this.adView = new View(context);
        }
    }

    @Override
    public final void setListener(final AdEventListener<Ad> listener) {
        // Calls destroy on the view reflectively; on the plain fallback View the lookup fails and
        // the error is swallowed.
        if (this.adView != null) {
            try {
                adView.getClass().getMethod("destroy").invoke(adView);
            } catch (final Throwable t) {
            }
        }
    }

    @Override
    public final View getView() {
        return this.adView;
    }

    /**
     * Null until init runs, then either the sized AdView or the plain fallback View.
     */
    private View adView;

}
