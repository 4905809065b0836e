/*
 * Click handler shared by the ad image and the Download button. While no ad is set it does
 * nothing; otherwise each tap starts a new ClickResolveThread.
 */
package com.telveza.ads.overlay.app;

import android.view.View;

final class DownloadClickListener implements View.OnClickListener {

    final OverlayActivity activity;

    DownloadClickListener(OverlayActivity overlayActivity) {
        activity = overlayActivity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.ad != null) {
            new ClickResolveThread(this).start();
        }
    }
}
