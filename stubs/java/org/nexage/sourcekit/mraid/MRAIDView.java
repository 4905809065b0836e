// Stand-in for the MRAID sourcekit's view: a WebView showing the markup; links it opens go to openBrowser.
package org.nexage.sourcekit.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MRAIDView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public MRAIDView(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
                     final MRAIDViewListener listener, final MRAIDNativeFeatureListener nativeFeatureListener) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                listener.mraidViewLoaded(MRAIDView.this);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
                return true;
            }
        });
        loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
    }
}
