package com.telveza.ads.analytics;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Gives the ODIN id: the SHA-1 of the device's ANDROID_ID in lowercase hex.
 */
public final class OdinIdProvider {

    /**
     * Null when the device has no ANDROID_ID or SHA-1 is not available.
     */
    public static String getOdinId(Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        try {
            // getBytes uses the platform's default charset.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(androidId.getBytes());
            final StringBuilder sb = new StringBuilder();
            for (final byte b : digest) {
                // OR with 0x100 forces three hex digits and substring drops the leading 1, giving
                // two digits per byte; e.g. 0x0A gives "10a", then "0a".
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
