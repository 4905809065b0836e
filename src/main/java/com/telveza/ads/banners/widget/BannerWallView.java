package com.telveza.ads.banners.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telveza.ads.resources.PlaceholderProvider;
import com.telveza.ads.core.model.AdParameters;

/**
 * Vertical wall of banner views with fixed height.
 * <p/>
 * Wall of banners is filled on layout to contain as much banners as fit its height.
 */
public class BannerWallView extends LinearLayout {

    private AdParameters adParameters;

    private int maxBanners;

    /**
     * Default public constructor for xml layout.
     *
     * @param context application context.
     * @param attrs   xml attributes set.
     */
    public BannerWallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Sets the parameters every banner of the wall loads with and lays the wall out again.
     *
     * @param adParams advertisement parameters.
     */
    public void loadAd(AdParameters adParams) {
        adParameters = adParams;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Nothing is added until ad parameters are set.
        if (adParameters == null) return;
        int defaultHeight = PlaceholderProvider.dpToPx(getContext(), 50.0F);
        int bannerIndex = 0;
        // Adds one 50 dp slot per full 50 dp of height; for example 170 px of height with 50 px
        // slots gives slots at tops 0, 50 and 100, so three banners.
        for (int top = 0; top < (getHeight() - defaultHeight) + 1; top += defaultHeight) {
            View view = getChildAt(bannerIndex);
            // Existing children are kept, so a relayout only adds missing banners.
            if (view == null) {
                BannerView bannerView = new BannerView(getContext());
                int bannerHeight = PlaceholderProvider.dpToPx(getContext(), 50.0F);
                addViewInLayout(bannerView, bannerIndex, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight));
                bannerView.loadAd(adParameters);
            }
            bannerIndex++;
            // maxBanners stops the loop once reached; at 0 it never matches, so the height alone
            // limits the count.
            if (bannerIndex == maxBanners) break;
        }
        // Banners beyond the ones that fit are destroyed before removal so their resources are
        // released.
        for (int i = getChildCount() - 1; i >= bannerIndex; i--) {
            BannerView bannerView = (BannerView) getChildAt(i);
            bannerView.destroy();
            removeViewInLayout(bannerView);
        }
    }
}
