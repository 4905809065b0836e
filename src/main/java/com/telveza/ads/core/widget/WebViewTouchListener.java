/*
 * Consumes move events on the web view so the page does not scroll or pan; all other touch events
 * reach the web view as usual.
 */
package com.telveza.ads.core.widget;

import android.view.MotionEvent;
import android.view.View;

final class WebViewTouchListener implements View.OnTouchListener {

    final RichMediaWebView webView;

    WebViewTouchListener(final RichMediaWebView w) {
        webView = w;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }
}
