/*
 * Banner adapter that hosts MRAID content inside a FrameLayout container. init stores the context,
 * request and listener and builds that container. start launches a single MraidLoadTask.
 * setListener releases the stored references, destroys any MRAID view and cancels the load.
 * getView returns the container, which is null until init has run.
 */
package com.telveza.ads.banners.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.telveza.ads.util.DisplayUtils;
import com.telveza.ads.core.provider.AdHolder;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdRequest;
import com.telveza.ads.core.model.Ad;

import java.util.regex.Pattern;

import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidBannerAdapter extends AdHolder {
    private static final Pattern MRAID_SCRIPT_PATTERN = Pattern.compile("<script\\s*src\\s*=\\s*\"mraid.js\"\\s*>\\s*</script>");
    AdEventListener<Ad> listener;
    AdRequest<Ad> request;
    Context context;
    FrameLayout container;
    MRAIDView mraidView;
    MraidLoadTask loadTask;

    /**
     * Fragments without "<html" are wrapped in a full page with a non-scaling viewport, zero body
     * margin and a centered .middle div. Full documents instead lose every viewport meta tag, get
     * the style and a new viewport after the first "<head>", and have their body content wrapped
     * in the middle div. The replaceFirst calls match only the bare tags "<head>", "<body>" and
     * "</body>", so tags that carry attributes are left unchanged.
     */
    protected String wrapHtml(String originHtml) throws AdAdapterException {
        return !originHtml.contains("<html")?"<html><head><meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"/><style>body{margin: 0px; padding: 0px;} .middle {display: table; margin: 0 auto;}</style></head><body><div class=\"middle\">" + originHtml + "</div></body></html>":originHtml.replaceAll("<meta\\s+name=\"viewport\"[^<]+>", "").replaceFirst("<head>", "<head><style>body{padding: 0px;} .middle {display: table; margin: 0 auto;}</style><meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\">").replaceFirst("<body>", "<body><div class=\"middle\">").replaceFirst("</body>", "</div></body>");
    }

    @Override
    public final void start() {
        // Repeated calls start only one load, because loadTask is cleared again only by
        // setListener.
        if(this.loadTask == null) {
            this.loadTask = new MraidLoadTask(this);
            this.loadTask.start();
        }

    }


    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public final void init(Context context, AdRequest<Ad> request, AdEventListener<Ad> listener) {
        super.init(context, request, listener);
        this.context = context;
        this.request = request;
        this.listener = listener;
        this.container = new FrameLayout(context);
        // Keeps the container at least 50dp tall, converted to pixels for this display.
        this.container.setMinimumHeight(DisplayUtils.dpToPx(50, context));
        // These params take effect under a RelativeLayout parent: the container fills it and is
        // centered horizontally.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.container.setLayoutParams(layoutParams);

    }

    @Override
    public final void setListener(AdEventListener<Ad> listener) {
        // The listener argument is ignored. Every call drops the context, request and listener,
        // destroys the MRAID view if present, and cancels any running load.
        this.context = null;
        this.listener = null;
        this.request = null;
        if(this.mraidView != null) {
            this.mraidView.destroy();
            this.mraidView = null;
        }

        if(this.loadTask != null) {
            this.loadTask.cancel();
            this.loadTask = null;
        }

    }

    @Override
    public final View getView() {
        return this.container;
    }

}
