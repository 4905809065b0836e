/*
 * Builds, once per process, the device and app parameters attached to analytics events: fixed SDK
 * values plus app version, carrier, OS level, IMEI, MAC, connection type, market and ad details.
 * Each lookup is wrapped so that a missing resource, service or permission yields a fallback or
 * null instead of an exception. The first caller's context decides the values, and the map is then
 * frozen and shared, so every later call gets the same read-only instance.
 */
package com.telveza.ads.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.telveza.ads.resources.PlaceholderProvider;
import com.telveza.ads.util.AdInfo;
import com.telveza.ads.util.ConnectionTypeProvider;
import com.telveza.ads.util.DebugLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AnalyticsParams {
    /**
     * Null until the first getParams call; afterwards an unmodifiable map that is never rebuilt,
     * so values like carrier or connection type reflect the moment of that first call.
     */
    private static  Map<String, String> cachedParams = null;

    public static synchronized Map<String, String> getParams(Context context) {
        if (cachedParams == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("platform", "android");
            params.put("package", context.getPackageName());
            params.put("app_version", getAppVersion(context));
            params.put("carrier", getCarrier(context));
            params.put("os", Integer.toString(Build.VERSION.SDK_INT));
            // Lookups that fail, such as IMEI, MAC or carrier, are stored as null values;
            // EventTracker.sendFlurryEvent skips such entries when encoding.
            params.put("imei", getImei(context));
            params.put("odin", OdinIdProvider.getOdinId(context));
            params.put("mac", getMacAddress(context));
            params.put("sdkname", "com.telveza.ads");
            params.put("sdkversion", "1.1.8");
            params.put("connectionType", ConnectionTypeProvider.getConnectionType(context));
            params.put("market", getMarket(context));
            params.put("ad_type", AdInfo.getAdType(context));
            params.put("created_date", AdInfo.getCreatedDate(context));
            params.put("campaign", AdInfo.getCampaign(context));

            cachedParams = Collections.unmodifiableMap(params);
        }
        return cachedParams;
    }


    /**
     * getResourceId returns 0 for an unknown name and getString(0) then throws, so an app without
     * a "market" string resource reports "default".
     */
    private static String getMarket(Context context) {
        String market = "default";

        try {
            final int id = PlaceholderProvider.getInstance().getResourceId("market", "string", context);
            market = context.getString(id);
        } catch (Exception e) {
            DebugLog.info("AnalyticsException", "there is no market  in strings.xml");
        }
        return market;
    }

    private static String getCarrier(Context context) {
        String carrier = null;
        try {
            carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Throwable ignored) {
        }
        return carrier;
    }

    /**
     * Prefers an "app_version" string resource, falls back to the manifest versionCode as a
     * decimal string (versionCode 42 gives "42"), and returns null if even the package lookup
     * fails.
     */
    private static String getAppVersion(Context context) {
        String appVersionName = null;

        try {
            final int id = PlaceholderProvider.getInstance().getResourceId("app_version", "string", context);
            appVersionName = context.getString(id);
        } catch (Exception e) {
            DebugLog.info("AnalyticsException", "there is no app version in strings.xml");

            try {
                int appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                appVersionName = Integer.toString(appVersionCode);
            } catch (PackageManager.NameNotFoundException ignored) {
            }

        }
        return appVersionName;
    }

    /**
     * Any Throwable, such as a SecurityException when the phone-state permission is missing,
     * results in null rather than propagating.
     */
    private static String getImei(Context context) {
        String deviceId = null;
        try {
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Throwable ignored) {
        }
        return deviceId;
    }

    private static String getMacAddress(Context context) {
        String macAddress = null;
        try {
            macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        } catch (Throwable ignored) {
        }
        return macAddress;
    }
}
