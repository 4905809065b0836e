package com.telveza.ads.core.util;

import android.content.Context;

import com.telveza.ads.net.AdServerChooser;
import com.telveza.ads.util.FileUtils;

/**
 * First step of every ad view and manager: loads the missing common files into the cache and
 * starts the ad server choice when no host is cached yet.
 */
public final class SdkInitializer {

    public static void init(Context context) {
        FileUtils.preload(context);
        // The returned host is discarded; the call is made so that a host gets chosen and cached.
        new AdServerChooser(context).getHost();
    }
}
