/*
 * Bridges VASTPlayer callbacks to the adapter. Errors become failure reports, readiness starts
 * playback and reports the load, and clicks are forwarded. Completion and dismissal do nothing.
 */
package com.telveza.ads.video.vast;

import org.nexage.sourcekit.vast.VASTPlayer.VASTPlayerListener;

final class VastListener implements VASTPlayerListener {
    // 这个类的使用在 configureInterstitial 方法中。
    final VastVideoAdapter adapter;

    VastListener(VastVideoAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void vastError(int error) {
        this.adapter.reportFailure();

    }

    @Override
    public final void vastReady() {
        // VAST 加载完成后直接播放视频，然后通知广告已加载
        this.adapter.player.play();
        this.adapter.notifyLoaded();
    }

    @Override
    public final void vastComplete() {

    }

    @Override
    public final void vastDismiss() {

    }

    @Override
    public final void vastClick() {
        this.adapter.notifyClicked();
    }
}
