package com.telveza.ads.util;

/**
 * Only logs each download result through DebugLog, so nothing appears unless debug logging is on.
 */
final class LogLoadListener implements LoadListener {
    @Override
    public final void onLoaded(String name) {
        DebugLog.info("FILEUTILS", "Loading success..." + name);
    }

    @Override
    public final void onFailed(String name) {
        DebugLog.info("FILEUTILS", "Loading failed " + name);
    }
}
