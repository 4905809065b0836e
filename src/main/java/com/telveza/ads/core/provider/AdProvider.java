/*
 * Entry point for ad loading. getInstance lazily creates one process-wide instance, always an
 * AdProviderImpl, which exposes the loaders for placement options, app wall, network content and
 * video. Static helpers build request URLs and the device and app query parameters that
 * AdProviderImpl adds to every request. getCommonParams and getInstance are synchronized on the
 * class, so the shared instance and deviceId fields are set under one lock.
 */
package com.telveza.ads.core.provider;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.telveza.ads.analytics.OdinIdProvider;
import com.telveza.ads.util.AdvertisingIdFetcher;
import com.telveza.ads.util.ConnectionTypeProvider;
import com.telveza.ads.util.DeviceIdProvider;
import com.telveza.ads.util.DeviceInfo;
import com.telveza.ads.util.StringFlag;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.net.ServerException;

import java.util.HashMap;
import java.util.Map;

public abstract class AdProvider
{

    private static AdProvider instance = null;
    protected static StringFlag deviceId = null;

    protected AdProvider()
    {
    }

    /**
     * Appends each map entry as a query parameter and keeps any query the URL already has;
     * Uri.Builder encodes both keys and values. Parameters follow the map's iteration order, which
     * is unspecified for a HashMap.
     */
    public static String buildUrl(String s, Map<String, String> map)
    {
        Uri.Builder builder = Uri.parse(s).buildUpon();
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            String value;
            // A null value is sent as an empty parameter, so an entry k=null adds "k=" instead of
            // being skipped or failing.
            if (entry.getValue() != null)
            {
                value = entry.getValue();
            } else
            {
                value = "";
            }
            builder.appendQueryParameter(entry.getKey(), value);
        }
        return builder.build().toString();
    }

    public static synchronized Map<String, String> getCommonParams(Context context)
    {
        Map<String, String> map;
        map = new HashMap<>();
        map.put("platform", "android");
        map.put("package", context.getPackageName());
        map.put("app_version", DeviceInfo.getAppVersion(context));
        map.put("carrier", DeviceInfo.getCarrierName(context));
        map.put("os", Integer.toString(Build.VERSION.SDK_INT));
        map.put("imei", DeviceInfo.getDeviceId(context));
        map.put("odin", OdinIdProvider.getOdinId(context));
        map.put("mac", DeviceInfo.getMacAddress(context));
        map.put("connectionType", ConnectionTypeProvider.getConnectionType(context));
        // Large and extra-large screen size classes count as tablets. When the masked size is
        // SCREENLAYOUT_SIZE_LARGE (3) or XLARGE (4), the result is tablet; NORMAL (2) or SMALL (1)
        // gives phone.
        boolean tablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        map.put("device_type", tablet ? "tablet" : "phone");
        map.put("device_model", Build.MODEL);
        map.put("device_manufacturer", Build.MANUFACTURER);
        map.put("sdkname", "com.telveza.ads");
        map.put("sdkversion", "1.1.8");
        map.put("mnc", DeviceInfo.getMnc(context));
        map.put("mcc", DeviceInfo.getMcc(context));
        // The advertising info is fetched once and kept in the static field for later calls. A
        // null result leaves the field null, so the fetch is tried again on the next call.
        if (deviceId == null)
        {
            deviceId = (new AdvertisingIdFetcher(context)).fetchAdvertisingInfo();
        }
        String id;
        // The fetched value is used only when it exists, is non-empty and its flag is not enabled.
        // Otherwise the id from DeviceIdProvider.getOrCreateDeviceId is sent.
        if (deviceId != null && !deviceId.isEnabled() && !TextUtils.isEmpty(deviceId.getValue()))
        {
            id = deviceId.getValue();
        } else
        {
            id = DeviceIdProvider.getOrCreateDeviceId(context);
        }
        map.put("device_id", id);
        return map;
    }

    public static synchronized AdProvider getInstance(Context context)
    {
        // The first caller's context is passed to the new instance, which keeps it; contexts from
        // later calls are ignored.
        if (instance == null)
        {
            instance = new AdProviderImpl(context);
        }
        return instance;
    }

    public abstract AdResult loadAds(AdParameters adparameters)
        throws ServerException;

    public abstract AdResult loadAppWall(AdParameters adparameters, boolean flag)
        throws ServerException;

    public abstract AdResult loadInterstitial(AdDescriptor addescriptor, AdParameters adparameters, String s)
        throws ServerException;

    public abstract AdResult loadInterstitialAds(AdParameters adparameters)
        throws ServerException;

    public abstract AdResult loadMma(Ad ad, AdParameters adparameters, boolean flag)
        throws ServerException;

    public abstract String loadVideo(AdDescriptor addescriptor, AdParameters adparameters)
        throws ServerException;

    public abstract AdResult loadVideoAds(AdParameters adparameters)
        throws ServerException;

}
