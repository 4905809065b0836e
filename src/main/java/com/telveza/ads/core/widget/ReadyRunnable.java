package com.telveza.ads.core.widget;

final class ReadyRunnable implements Runnable {

    final RichMediaWebView webView;

    ReadyRunnable(final RichMediaWebView w) {
        this.webView = w;
    }

    @Override
    public final void run() {
        if (webView.listener != null) {
            ReadyListener listener = webView.listener;
            RichMediaWebView widget = webView;
            listener.onReady();
        }
    }
}
