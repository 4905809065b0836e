/*
 * Runs on the main thread to create a throwaway WebView, copy its default user agent into
 * ServerGateway.userAgent, destroy it and release the thread waiting in getSystemUserAgent.
 */
package com.telveza.ads.core.net;

import android.content.Context;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

final class UserAgentLoader implements Runnable {
	final Context context;
	final CountDownLatch latch;

	UserAgentLoader(Context context, CountDownLatch latch) {
		this.context = context;
		this.latch = latch;
	}

	public final void run() {
		WebView webView = new WebView(this.context);
		ServerGateway.userAgent = webView.getSettings().getUserAgentString();
		webView.destroy();
		// Counting down only after the store lets the waiting thread read the value once await
		// returns.
		this.latch.countDown();
	}
}
