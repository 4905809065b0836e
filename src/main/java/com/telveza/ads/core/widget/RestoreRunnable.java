/*
 * Undoes a moved layout on the UI thread. It detaches the web view from its current container,
 * removes that container from the root view of the saved parent, clears the fullscreen window flag
 * and puts the web view back at index 0 of parentView with its saved layout params. The context
 * must be an Activity and both saved fields must already be captured.
 */
package com.telveza.ads.core.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;

final class RestoreRunnable implements Runnable {

    final RichMediaWebView webView;

    RestoreRunnable(final RichMediaWebView w) {
        this.webView = w;
    }

    @Override
    public final void run() {
        ViewGroup view = (ViewGroup) webView.getParent();
        view.removeView(webView);
        ViewGroup parent = (ViewGroup) webView.parentView.getRootView();
        parent.removeView(view);
        ((Activity) webView.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        webView.parentView.addView(webView, 0, webView.originalLayoutParams);
    }
}
