/*
 * Performs the delayed navigation scheduled by AdWebViewClient, reading the client's latest url
 * and context when it runs rather than when it was posted. URLs starting with "market" go straight
 * to the system; everything else opens InAppBrowserActivity with the ad attached.
 */
package com.telveza.ads.core.net;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.app.InAppBrowserActivity;
import com.telveza.ads.core.model.Ad;

final class AdClickRunnable implements Runnable {
	
	final AdWebViewClient client;
	final Ad adModel;

	AdClickRunnable(AdWebViewClient client, Ad adModel) {
		this.client = client;
		this.adModel = adModel;
	}

	public final void run() {
		if ((this.client.context != null) && (this.client.url != null)) {
			try {
				if (this.client.url.startsWith("market")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(this.client.url));
					this.client.context.startActivity(intent);
				} else {
					Intent intent = new Intent(this.client.context, InAppBrowserActivity.class);
					intent.putExtra("url", this.client.url);
					intent.putExtra("ad", this.adModel);
					// The context comes from a WebView and may not be an Activity, so the new-task
					// flag is needed to start an activity from it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.client.context.startActivity(intent);
				}
				// Runs only if startActivity did not throw.
				if (this.client.pendingAction != null)
					this.client.pendingAction.run();
			} catch (Exception e) {
				DebugLog.debug("AdWebClient", Log.getStackTraceString(e));
			}
			// Clearing both fields makes a repeated run do nothing until shouldOverrideUrlLoading
			// stores a new URL.
			this.client.context = null;
			this.client.url = null;
		}
	}
}
