/*
 * Handles navigation inside the in-app ad browser: web links load in the same WebView, while store
 * links and other schemes go to the system and close the activity. The pageFinished and
 * redirectPending flags let onPageFinished skip pages that a redirect replaced mid-load. As a
 * result, TARGET_URL reports either the first landing page that really finished or the first URL
 * handed to the system, whichever comes first.
 */
package com.telveza.ads.core.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.telveza.ads.util.DebugLog;
import com.telveza.ads.analytics.EventTracker;
import com.telveza.ads.analytics.EventType;

import java.util.HashMap;
import java.util.Map;

final class InAppBrowserClient extends WebViewClient {
    final InAppBrowserActivity activity;
    // True once the current page has finished loading. Cleared by
    // onPageStarted() and set again by onPageFinished().
    boolean pageFinished = true;
    // Set when shouldOverrideUrlLoading() is hit before the current page has
    // finished loading. onPageFinished() then clears it instead of firing the
    // TARGET_URL event.
    boolean redirectPending = false;
    /**
     * Makes TARGET_URL fire at most once per client, whether it comes from onPageFinished or from
     * the handoff in shouldOverrideUrlLoading.
     */
    private boolean targetReported = false;

    InAppBrowserClient(InAppBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Trace of a redirect: page A starts and pageFinished becomes false, then a redirect
        // arrives and sets redirectPending. A's finish keeps pageFinished false, clears the flag
        // and returns, so only the redirected page's finish reports.
        if (!redirectPending) {
            pageFinished = true;
        }
        if (!pageFinished || redirectPending) {
            redirectPending = false;
            return;
        }
        if (targetReported == false) {
        	targetReported = true;
        	HashMap<String, String> args = new HashMap<String, String>();
            args.put("redirected_to", url);
            args.put("network", activity.ad.getName());
            EventTracker.getInstance(activity).trackEvent(EventType.TARGET_URL, args);
        }
        DebugLog.info("InAppBrowserActivity", "Opened page " + url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageFinished = false;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Assumes the WebView was created with an Activity context, since the cast fails
        // otherwise.
        Toast.makeText((Activity) view.getContext(), "MRAID error: " + description, Toast.LENGTH_LONG).show();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null URL is left to the WebView by returning false.
        if (url == null) {
            return false;
        }
        if (!pageFinished) {
            redirectPending = true;
        }
        Uri urlUri = Uri.parse(url);
        String domain = urlUri.getHost();
        // Plain web links stay in this WebView, but links on the two store hosts are treated like
        // non-web schemes so the store app can open them.
        if ((url.startsWith("http:") || url.startsWith("https:")) && !"play.google.com".equals(domain) && !"market.android.com".equals(domain)) {
           view.loadUrl(url);
        } else {
            try {
            	if (targetReported == false) {
                	targetReported = true; 
                    HashMap<String, String> args = new HashMap<String, String>();
                    args.put("redirected_to", url);
                    args.put("network", activity.ad.getName());
                    EventTracker.getInstance(activity).trackEvent(EventType.TARGET_URL, args);
                }
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
            }
            // The activity finishes even when no app handles the intent, since that exception is
            // swallowed.
            activity.finish();
        }
        // Returning true means the WebView never navigates by itself; web URLs were already loaded
        // explicitly above.
        return true;
    }
}
