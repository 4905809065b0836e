/*
 * Intercepts every link load in an ad's WebView and, instead of navigating, records the URL and
 * context and schedules an AdClickRunnable on the main thread after a 500 ms delay.
 */
package com.telveza.ads.core.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.model.Ad;

public class AdWebViewClient extends WebViewClient {

	private final Handler handler;
	
	/**
	 * Shared with AdClickRunnable, which reads and then clears url and context.
	 */
	String url = null;
	Context context;

	private final Runnable navigateRunnable;

	/**
	 * Run by AdClickRunnable after a successful launch.
	 */
	Runnable pendingAction;

	public AdWebViewClient(Ad model) {
		super();
		this.navigateRunnable = new AdClickRunnable(this, model);
		this.handler = new Handler(Looper.getMainLooper());
	}

	public final void setPendingAction(Runnable pendingAction) {
		this.pendingAction = pendingAction;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		DebugLog.info("AdWebClient", "onPageFinished() " + url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		this.url = url;
		this.context = view.getContext();
		// Debounce: only the last URL within 500 ms is opened.
		this.handler.removeCallbacks(this.navigateRunnable);
		// Example: links at 0 ms and 300 ms cancel the first post, so only the second opens, at
		// 800 ms.
		this.handler.postDelayed(this.navigateRunnable, 500L);

		return true;
	}
}
