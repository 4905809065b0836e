/*
 * Shows an HTML or rich media banner in a web view held by a FrameLayout container. init builds
 * the container, web view, ORMMA helper, link-click callback and the htmlout JavaScript bridge.
 * start launches one HtmlLoadTask, which fetches the markup, passes it through buildHtml and loads
 * it into webView. setListener acts as teardown. The package-private fields are shared with that
 * task and the callback classes.
 */
package com.telveza.ads.banners.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.telveza.ads.resources.PlaceholderProvider;
import com.telveza.ads.util.DisplayUtils;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdSize;
import com.telveza.ads.core.ormma.OrmmaInterface;
import com.telveza.ads.core.provider.AdHolder;
import com.telveza.ads.core.provider.AdEventListener;
import com.telveza.ads.core.provider.AdRequest;
import com.telveza.ads.core.widget.RichMediaWebView;

import java.io.IOException;
import java.util.regex.Pattern;

public final class HtmlBannerAdapter extends AdHolder {
    Context context;
    /**
     * Receives loaded, failed and clicked events; null after setListener.
     */
    AdEventListener<Ad> listener;
    /**
     * Non-null while a load is pending; HtmlLoadTask resets it on success or failure so a later
     * start can load again.
     */
    HtmlLoadTask loadTask;
    AdRequest<Ad> request;
    RichMediaWebView webView;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout container;
    /**
     * Keeps the BannerViewHelper installed on the web view.
     */
    private OrmmaInterface tracker;

    /**
     * Markup without an <html tag is treated as a fragment and wrapped in a full page that resets
     * margins, disables user scaling, inlines ormma.js and mraid.js and centres the fragment in a
     * table cell filling the page. A full document instead gets the same script block right after
     * its first <head> tag (whitespace before > allowed); if none matches, replaceFirst returns it
     * unchanged. An IOException while loading either script is only printed, leaving the block
     * without that script.
     */
    protected final String buildHtml(final String html) throws HtmlLoadException {
        if (!html.contains("<html")) {
            final StringBuffer sb = new StringBuffer();
            sb.append("<html><head>");
            sb.append("<style>*{margin:0;padding:0}</style>");
            sb.append("<meta name=\"viewport\" content=\"user-scalable=no\"/><style>body{margin: 0px; padding: 0px;}</style>");
            sb.append("<script language=\"javascript\">");
            try {
                sb.append(PlaceholderProvider.getInstance().loadText("ormma.js", this.context));
                sb.append(PlaceholderProvider.getInstance().loadText("mraid.js", this.context));
            } catch (final IOException e) {
                e.printStackTrace();
            }
            sb.append("</script>");
            sb.append("</head><body style=\"display: table; width:100%; height:100%\"><div align=\"center\" style=\"display:table-cell; vertical-align:middle;\" >");
            sb.append(html);
            sb.append("</div></body></html>");
            return sb.toString();
        } else {
            final StringBuffer sb = new StringBuffer();
            sb.append("<script language=\"javascript\">");
            try {
                sb.append(PlaceholderProvider.getInstance().loadText("ormma.js", this.context));
                sb.append(PlaceholderProvider.getInstance().loadText("mraid.js", this.context));
            } catch (final IOException e) {
                e.printStackTrace();
            }
            sb.append("</script>");
            return html.replaceFirst("<head\\s*>", "<head>" + sb.toString());
        }
    }

    @Override
    public final void start() {
        // Only one load at a time: a call while a task is pending does nothing.
        if (this.loadTask == null) {
            this.loadTask = new HtmlLoadTask(this);
            this.loadTask.start();
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public final void init(final Context context, final AdRequest<Ad> request, final AdEventListener<Ad> listener) {
        super.init(context, request, listener);
        this.context = context;
        this.request = request;
        this.listener = listener;

        this.container = new FrameLayout(context);
        // The container stays at least 50 dp tall whatever size the web view gets.
        this.container.setMinimumHeight(DisplayUtils.dpToPx(50, context));
        final RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.container.setLayoutParams(param1);
        FrameLayout.LayoutParams layoutParams;
        this.webView = new RichMediaWebView(context);
        this.webView.setListener(new AdapterCallbackListener(this));
        this.tracker = new BannerViewHelper(this, this.webView, request);
        this.webView.setOrmmaInterface(this.tracker);
        // Scale-to-fit makes the web view fill the container; otherwise it gets the requested size
        // converted from dp to pixels, with FLUID replaced by BANNER's size.
        if (request.getParameters().isScaleToFit()) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            AdSize size = request.getParameters().getSize();
            if (size.equals(AdSize.FLUID)) {
                size = AdSize.BANNER;
            }
            layoutParams = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(size.getWidth(), context), DisplayUtils.dpToPx(size.getHeight(), context));
        }
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.webView.setLayoutParams(layoutParams);
        this.webView.addJavascriptInterface(new JsBridge(this), "htmlout");
        this.container.addView(this.webView);
    }

    @Override
    public final void setListener(final AdEventListener<Ad> listener) {
        // Teardown: context and listener are cleared, the web view is destroyed and nulled, and a
        // pending task is cancelled and dropped.
        this.context = null;
        this.listener = null;

        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }

        if (this.loadTask != null) {
            this.loadTask.cancel();
            this.loadTask = null;
        }
    }

    @Override
    public final View getView() {
        // Returns the container rather than the web view, so the minimum height and horizontal
        // centring come with it.
        return this.container;
    }

    // Matches an explicit mraid.js script tag in the ad markup.
    static final Pattern scriptPattern =
            Pattern.compile("<script\\s*src\\s*=\\s*\"mraid.js\"\\s*>\\s*</script>");

}
