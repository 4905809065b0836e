/*
 * Returns a random UUID string kept in private shared preferences under device_id, and creates and
 * stores one on the first call. The value therefore stays the same until the app's data is
 * cleared.
 */
package com.telveza.ads.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceIdProvider {


    public static String getOrCreateDeviceId(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.telveza.ads.ads.util.shfhasdhfhf", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("device_id")) {
            return sharedPreferences.getString("device_id", null);

        } else {
            final String uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is saved before it is returned.
            sharedPreferences.edit().putString("device_id", uuid).commit();
            return uuid;
        }
    }
}
