package com.telveza.ads.util;

import android.util.Log;

public final class AdLog {

    // Builds the line but prints nothing; debug output is disabled.
    public static void logDebug(String tag, String message) {
        String line = tag + " " + message;
    }

    /**
     * Errors always go to logcat under one fixed tag, with the caller's tag put in front of the
     * message.
     */
    public static void logError(String tag, String message) {
        Log.e("AdecoAdSDK", tag + " " + message);
    }
}
