/*
 * Hands a URL to AdWebViewClient's own handling only when it is non-null and differs from the web
 * view's currentUrl; otherwise it returns false, so the web view loads the URL itself.
 */
package com.telveza.ads.core.widget;

import android.webkit.WebView;

import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.net.AdWebViewClient;

final class OverrideUrlClient extends AdWebViewClient {

    final RichMediaWebView webView;

    OverrideUrlClient(final RichMediaWebView w, final Ad a) {
        super(a);
        this.webView = w;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView v, final String urlString) {
        return urlString != null && !urlString.equals(webView.currentUrl) ? super.shouldOverrideUrlLoading(v, urlString) : false;
    }
}
