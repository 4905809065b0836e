/*
 * Static lookups of device and network details. Failures from the system services are caught and
 * give a fallback value instead of an exception: null for the carrier, device id and MAC address,
 * and an empty string for the MCC and MNC.
 */
package com.telveza.ads.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.telveza.ads.resources.PlaceholderProvider;

public final class DeviceInfo {


    public static String getCarrierName(Context context) {
        String carrierName = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = telephonyManager.getNetworkOperatorName();

        } catch (Throwable e) {
            //fall back to null
        }
        // Null if the telephony service is missing or the call throws.
        return carrierName;
    }


    /**
     * Prefers an app_version string resource. If that lookup throws, it falls back to the package
     * versionCode as decimal text, so 42 gives "42", and to null if the package cannot be found.
     */
    public static String getAppVersion(Context context) {
        String version = null;
        try {
            version = context.getString(PlaceholderProvider.getResourceId("app_version", "string", context));
        } catch (Exception e) {
            DebugLog.info("AnalyticsException", "there is no app version in strings.xml");
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                version = Integer.toString(info.versionCode);
            } catch (PackageManager.NameNotFoundException e2) {
                version = null;
            }

        }

        return version;
    }


    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reading the device id needs the phone-state permission; without it the
            // SecurityException is caught and null is returned.
            deviceId = telephonyManager.getDeviceId();
        } catch (Throwable e) {
            //fall back to null
        }

        return deviceId;
    }


    public static String getMacAddress(Context context) {
        String macAddress = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();

            // Stays null if the wifi service or its connection info is missing, because the
            // resulting exception is caught.
            macAddress = connectionInfo.getMacAddress();

        } catch (Throwable e) {
            //fall back to null
        }

        return macAddress;
    }


    /**
     * getNetworkOperator gives the MCC followed by the MNC, so "310260" yields MNC "260". Strings
     * of four characters or fewer leave "".
     */
    public static String getMnc(Context context) {
        String mnc = "";
        try {
            String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            if (operator != null && operator.length() > 4) {
                mnc = operator.substring(3);
            }
        } catch (Exception e) {
            DebugLog.debug("DeviceStat", Log.getStackTraceString(e));
        }
        return mnc;
    }

    /**
     * The first three characters are the MCC, so "310260" gives "310". A non-empty operator
     * shorter than three characters makes substring throw, which is caught and logged and leaves
     * "".
     */
    public static String getMcc(Context context) {
        String mcc = "";
        try {
            final String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            if (operator != null && operator.length() > 0) {
                mcc = operator.substring(0, 3);
            }
        } catch (Exception e) {
            DebugLog.debug("DeviceStat", Log.getStackTraceString(e));
        }
        return mcc;
    }

}
