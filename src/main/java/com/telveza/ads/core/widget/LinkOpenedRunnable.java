/*
 * Forwards a link-open event to the web view's listener and does nothing while no listener is set.
 */
package com.telveza.ads.core.widget;

final class LinkOpenedRunnable implements Runnable {

    final RichMediaWebView webView;

    LinkOpenedRunnable(final RichMediaWebView w) {
        this.webView = w;
    }

    @Override
    public final void run() {
        if (webView.listener != null) {
            webView.listener.onLinkOpened();
        }
    }
}
