/*
 * Mirrors WebView load progress in the hosting activity: the title shows a loading message during
 * the load and the page URL once progress reaches 100.
 */
package com.telveza.ads.core.app;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class InAppChromeClient extends WebChromeClient {
    final InAppBrowserActivity activity;

    InAppChromeClient(InAppBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        Activity activity = (Activity) webView.getContext();
        activity.setTitle("Loading...");
        // WebView progress runs from 0 to 100 while Activity progress uses 0 to 10000, so 45
        // becomes 4500.
        activity.setProgress(progress * 100);
        if (progress == 100) {
            activity.setTitle(webView.getUrl());
        }
    }
}
