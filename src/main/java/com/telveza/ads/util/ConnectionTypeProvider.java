package com.telveza.ads.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Names the active network connection ("wifi", "mobile", ...) for the request and analytics params.
 */
public final class ConnectionTypeProvider {

    /**
     * Returns "none" when no network is connected or the state cannot be read.
     */
    public static String getConnectionType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A network that exists but is not connected counts as none.
            if (info != null && info.isConnected() && info.getTypeName() != null) {
                // Lowercased, so "WIFI" becomes "wifi"; the default locale applies.
                return info.getTypeName().toLowerCase();
            }
        } catch (SecurityException e) {
            DebugLog.info("ConnectionTypeProvider", e.getMessage());
        }
        return "none";
    }
}
