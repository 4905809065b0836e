/*
 * Reads the Google Play advertising ID and limit-ad-tracking flag through reflection and returns
 * them as a StringFlag. It returns null when the library is absent, a call fails or either value
 * is null; failures are logged, never thrown.
 */
package com.telveza.ads.util;

import android.content.Context;
import android.util.Log;

public final class AdvertisingIdFetcher {
    private final Context appContext;

    public AdvertisingIdFetcher(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns null for a missing or unlinkable class; the caller then fails on that null, and its
     * Throwable catch absorbs the exception.
     */
    private static Class loadClass(String className) {
        Class infoClass;
        try {
            infoClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            infoClass = null;
        } catch (LinkageError e) {
            infoClass = null;
        }
        return infoClass;
    }

    public final StringFlag fetchAdvertisingInfo() {
        try {
            // Google Play Services is accessed by reflection, so the library is optional
            final Class infoClass = loadClass("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            final Class adInfoClass = loadClass("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // getAdvertisingIdInfo blocks and is refused on the main thread, so callers must run
            // this elsewhere, as AdIdLoader does on a new thread.
            final Object adInfo = adInfoClass
                    .getMethod("getAdvertisingIdInfo", Context.class)
                    .invoke(null, appContext);
            final String id = (String) infoClass.getMethod("getId").invoke(adInfo);
            final Boolean limitAdTracking = (Boolean) infoClass.getMethod("isLimitAdTrackingEnabled").invoke(adInfo);
            if (id != null && limitAdTracking != null) {
                return new StringFlag(id, limitAdTracking);
            }
        } catch (Throwable t) {
            DebugLog.info("GooglePlayServices", Log.getStackTraceString(t));
            DebugLog.warn("GooglePlayServices", "Please add google play services library to your project");
        }
        return null;
    }
}
