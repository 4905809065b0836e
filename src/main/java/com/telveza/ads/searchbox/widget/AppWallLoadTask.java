package com.telveza.ads.searchbox.widget;

import com.telveza.ads.async.BackgroundTask;
import com.telveza.ads.core.model.AdResult;
import com.telveza.ads.core.net.ServerException;
import com.telveza.ads.core.provider.AdProvider;
import com.telveza.ads.util.AdLog;

/**
 * Loads the app wall off the main thread and hands it to the drawer's content on the main thread.
 */
final class AppWallLoadTask extends BackgroundTask<AdResult> {
    final AdDrawer drawer;

    AppWallLoadTask(AdDrawer adDrawer) {
        drawer = adDrawer;
    }

    @Override
    protected AdResult doInBackground() throws ServerException {
        // The app wall is the AdResult stored under "AdsProvider.EXTRA_AD" in the provider's
        // result.
        return (AdResult) AdProvider.getInstance(drawer.getContext())
                .loadAppWall(drawer.content.parameters, false).getParams().get("AdsProvider.EXTRA_AD");
    }

    @Override
    protected void onSuccess(AdResult result) {
        // loadTask is left set, so the drawer does not load again after this success.
        drawer.content.setResult(result);
    }

    @Override
    protected void onFailure(Exception e) {
        AdLog.logError("AdDrawer", e.getMessage());
        // Lets the next opening try again.
        drawer.loadTask = null;
    }
}
