package com.telveza.ads;

import android.app.Activity;

import com.telveza.ads.core.util.SdkInitializer;

/**
 * Activity lifecycle hooks of the SDK: a on create, b on start, c on stop.
 */
public final class a_2 {

    public static void a(Activity activity) {
        SdkInitializer.init(activity);
    }

    // Nothing of the SDK depends on the start of the host activity.
    public static void b(Activity activity) {
    }

    // Nothing of the SDK depends on the stop of the host activity.
    public static void c(Activity activity) {
    }
}
