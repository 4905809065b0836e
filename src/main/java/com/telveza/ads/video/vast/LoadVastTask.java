/*
 * Fetches VAST markup for a VastVideoAdapter's current request as a background task, then routes
 * the result by the adapter's state. Only the task still stored as the adapter's loadTask acts on
 * its result. If a show was requested, usable markup goes straight to the player. Otherwise it is
 * kept as pendingVast and the adapter reports itself ready.
 */
package com.telveza.ads.video.vast;

import com.telveza.ads.async.BackgroundTask;
import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.provider.AdProvider;
import com.telveza.ads.core.net.ServerException;

final class LoadVastTask extends BackgroundTask{

    final VastVideoAdapter adapter;

    LoadVastTask(VastVideoAdapter adapter) {
        this.adapter = adapter;
    }

    // 返回 VAST 数据
    @Override
    protected final Object doInBackground() throws ServerException {
        DebugLog.info("VastVideoAdapter", "doInBackground");
        return AdProvider.getInstance(this.adapter.getActivity()).loadVideo(this.adapter.getAdRequest().getAd(), this.adapter.getAdRequest().getParameters());
    }

    @Override
    protected final void onSuccess(Object result) {
        String vast = (String)result;
        DebugLog.info("Video", "onCompleted() result -> " + vast);
        // preloadAd replaces loadTask on every call and setListener nulls it, so results from
        // older tasks are dropped here.
        if(this.adapter.loadTask == this) {
            DebugLog.info("VastVideoAdapter", "task==this");
            if(this.adapter.showRequested) {
                DebugLog.info("VastVideoAdapter", "requestedShow==true");
                // Cleared here so that this result alone answers the show request.
                this.adapter.showRequested = false;
                DebugLog.info("VastVideoAdapter", "loadVideoWithData->" + vast);
                // Markup counts as usable if it contains any of MediaFile, TrackingEvents or
                // Creatives. This is a plain substring check, not an XML parse.
                if(vast.contains("MediaFile") || vast.contains("TrackingEvents") || vast.contains("Creatives")) {
                    this.adapter.player.loadVideoWithData(vast);
                } else {
                    this.adapter.reportFailure();
                }
            } else if(vast.contains("MediaFile") || vast.contains("TrackingEvents") || vast.contains("Creatives")) {
                // notifyReady runs before pendingVast is assigned, so anything it calls
                // synchronously still sees the previous value.
                this.adapter.notifyReady();
                this.adapter.pendingVast = vast;
            } else {
                this.adapter.notifyFailed();
            }
        }

    }

    @Override
    protected final void onFailure(Exception error) {
        DebugLog.info("VastVideoAdapter", "onFailed");
        // Failures from older tasks are ignored by the same identity check as in onSuccess.
        if(this.adapter.loadTask == this) {
            this.adapter.reportFailure();
        }

    }
}
