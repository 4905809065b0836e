/*
 * Finishes OverlayActivity when its close button is tapped, which leads to onDestroy stopping the
 * bird and cloud chains.
 */
package com.telveza.ads.overlay.app;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    final OverlayActivity activity;

    CloseClickListener(OverlayActivity overlayActivity) {
        activity = overlayActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }
}
