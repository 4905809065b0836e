package com.telveza.ads.core.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.telveza.ads.core.model.Ad;

/**
 * In-app browser for ad clicks: opens the "url" extra in a WebView; the "ad" extra names the network for tracking.
 */
public class InAppBrowserActivity extends Activity {
    Ad ad;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(final Bundle savedInstanceState) {
        // The window feature below has to be requested before setContentView, or Android throws.
        super.onCreate(savedInstanceState);
        // The chrome client shows the load progress in the title bar.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        // Null when the intent carries no "ad" extra.
        ad = (Ad) getIntent().getSerializableExtra("ad");
        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new InAppBrowserClient(this));
        webView.setWebChromeClient(new InAppChromeClient(this));
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
