package com.telveza.ads;

import android.app.Activity;

import com.telveza.ads.core.util.SdkInitializer;

/**
 * Activity lifecycle hooks of the SDK.
 */
public final class SdkLifecycle {

    public static void onCreate(Activity activity) {
        // Passes the activity itself on, not its application context.
        SdkInitializer.init(activity);
    }

    // Nothing of the SDK depends on the start of the host activity.
    public static void onStart(Activity activity) {
    }

    // Nothing of the SDK depends on the stop of the host activity.
    public static void onStop(Activity activity) {
    }
}
