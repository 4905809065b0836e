/*
 * Logs only while the private enabled flag is true, and the flag starts false. info and debug go
 * through AdLog.logDebug; warn writes an Android warning with a fixed tag and the given tag
 * prefixed to the message.
 */
package com.telveza.ads.util;

import android.util.Log;

public final class DebugLog {


    private static boolean enabled = false;

    public static void info(String tag, String msg) {
        if (enabled) {
            AdLog.logDebug(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            AdLog.logDebug(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            Log.w("SampleAdSDK", tag + " " + msg);
        }
    }


}
