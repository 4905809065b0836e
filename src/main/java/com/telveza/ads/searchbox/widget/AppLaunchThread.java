/*
 * Background thread started for each tapped app-wall item. It records a click event and a download
 * event, resolves the item's link through the server gateway, and opens the final address with a
 * view intent. It reads the event context and the ad parameters through the listener that started
 * it, so the content view's parameters must be assigned before any item is tapped. Running off the
 * UI thread keeps the network redirect lookup from blocking the grid.
 */
package com.telveza.ads.searchbox.widget;

import android.content.Intent;
import android.net.Uri;

import com.telveza.ads.analytics.EventTracker;
import com.telveza.ads.analytics.EventType;

import com.telveza.ads.util.AdLog;
import com.telveza.ads.core.model.AdItem;
import com.telveza.ads.core.net.ServerException;
import com.telveza.ads.core.net.ServerGateway;

import java.util.Map;

final class AppLaunchThread extends Thread {

    AppLaunchThread(ItemClickListener itemClickListener, AdItem adItem) {
        super();
        this.listener = itemClickListener;
        this.item = adItem;
    }

    @Override
    public final void run() {
        Map<String, String> clickParams = listener.contentView.parameters.toParamMap();
        // Marks the click as coming from the app wall, so the tracker can tell it apart from other
        // click sources.
        clickParams.put("request_type", "appwall");
        EventTracker.getInstance(listener.context).trackEvent(EventType.CLICK, clickParams);
        Map<String, String> campaignParams = listener.contentView.parameters.toParamMap();
        // Under the server's own field name: the tracker overwrites "campaign" with the host app's.
        campaignParams.put("packagename", item.getCampaign());
        EventTracker.getInstance(listener.context).trackEvent(EventType.DOWNLOAD, campaignParams);
        // The raw link is the fallback: if resolving the redirect throws, the error is logged and
        // the intent opens this unresolved link instead.
        String url = item.getLink();

        try {
            url = ServerGateway.getInstance(listener.contentView.getContext()).resolveRedirect(item.getLink(), ServerGateway.getSystemUserAgent(listener.contentView.getContext()));
        } catch (ServerException e) {
            AdLog.logError("DrawerContentView", e.getMessage());
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        listener.contentView.getContext().startActivity(intent);
    }

    final ItemClickListener listener;
    final AdItem item;
}
