/*
 * Talks to the ad backend. It builds request URLs from the ad parameters plus the common device
 * parameters, fetches responses through ServerGateway, and wraps them in AdResult maps keyed by
 * AdsProvider.EXTRA_* names. Placement options and the app wall go through fetchJson, which keeps
 * each JSON response in a private SharedPreferences file as a json_ entry with a matching expire_
 * timestamp. Calls to the adnetworks endpoint for MMA, interstitial and VAST content skip that
 * cache and return the raw response body. Every request takes its host from AdServerChooser,
 * except the app wall, which uses a fixed URL.
 */
package com.telveza.ads.core.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.telveza.ads.net.AdServerChooser;
import com.telveza.ads.util.DebugLog;
import com.telveza.ads.core.model.Ad;
import com.telveza.ads.core.model.AdDescriptor;
import com.telveza.ads.core.model.AdParameters;
import com.telveza.ads.core.model.AdPlacement;
import com.telveza.ads.core.model.AdItem;
import com.telveza.ads.core.net.ServerException;
import com.telveza.ads.core.net.ServerGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdProviderImpl extends AdProvider
{

    private final Context context;
    private final AdServerChooser urlBuilder;

    public AdProviderImpl(Context context)
    {
        this.context = context;
        urlBuilder = new AdServerChooser(context);
    }

    /**
     * Fetches the placement JSON, or reads it from the cache, and parses it into an AdPlacement
     * whose entries are of adClass. It returns an OPTIONS result that holds the placement under
     * the key BannerLoadTask reads.
     */
    private AdResult requestAds(AdParameters adparameters, String url, Class<? extends Ad> adClass)
        throws ServerException
    {
        JSONObject jsonobject = fetchJson(buildRequestUrl(url, adparameters), cacheKey(adparameters), true);
        DebugLog.info("AdsProviderImpl", (new StringBuilder("Ad json response  -> ")).append(jsonobject).toString());
        try
        {
            AdPlacement adplacement = AdPlacement.parse(jsonobject, adClass);
            HashMap<String, Object> hashmap = new HashMap<>();
            hashmap.put("AdsProvider.EXTRA_AD_OTPIONS", adplacement);
            return new AdResult(AdResultType.OPTIONS, hashmap, true);
        }
        catch (JSONException jsonexception)
        {
            // JSON that does not parse becomes ServerException code 4. fetchJson has already
            // cached the raw response, so the same text is parsed again until its entry expires.
            throw new ServerException(4, jsonexception);
        }
    }

    /**
     * Merges the tracking map with the common device parameters and event=r. Later puts win, so a
     * common parameter replaces a tracking entry with the same key. The tracking map must be
     * mutable because it is written to here.
     */
    private String buildRequestUrl(String baseUrl, AdParameters adparameters)
    {
        Map<String, String> map = adparameters.toTrackingMap();
        map.putAll(AdProvider.getCommonParams(context));
        map.put("event", "r");
        return AdProvider.buildUrl(baseUrl, map);
    }

    /**
     * Returns the cached JSON for the key while it is fresh; otherwise it fetches the URL and
     * caches the result. The cache is keyed by parameters only, not by the full URL, so changes in
     * common parameters such as connection type do not bypass a fresh entry.
     */
    private JSONObject fetchJson(String url, String cacheKey, boolean flag)
        throws ServerException
    {
        JSONObject obj = readCachedJson(cacheKey);
        DebugLog.info("AdsProviderImpl", "Loading json from cache");
        if (obj == null)
        {
            DebugLog.info("AdsProviderImpl", (new StringBuilder("Loading ads json from server-> ")).append(url).toString());
            obj = ServerGateway.getInstance(context).getJson(url);
            // The lifetime is read when the entry is written, so a change to CacheDuration.millis
            // affects only entries stored after the change.
            cacheJson(cacheKey, obj, CacheDuration.instance.getMillis());
        }
        return obj;
    }

    /**
     * Removes both entries for the key. apply updates the in-memory preferences at once and writes
     * them to disk asynchronously.
     */
    private synchronized void clearCache(String key)
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences("AdsProviderImplModern.CACHE", Context.MODE_PRIVATE);
        String expireKey = (new StringBuilder("expire_")).append(key).toString();
        String jsonKey = (new StringBuilder("json_")).append(key).toString();
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove(expireKey);
        editor.remove(jsonKey);
        editor.apply();
    }

    /**
     * Stores the JSON text and an absolute expiry time. For example, an entry stored at time T
     * with 300000 ms is served until T + 300000.
     */
    private synchronized void cacheJson(String key, JSONObject jsonobject, long durationMillis)
    {
        String expireKey = (new StringBuilder("expire_")).append(key).toString();
        String jsonKey = (new StringBuilder("json_")).append(key).toString();
        SharedPreferences.Editor editor = context.getSharedPreferences("AdsProviderImplModern.CACHE", Context.MODE_PRIVATE).edit();
        editor.putString(jsonKey, jsonobject.toString());
        editor.putLong(expireKey, System.currentTimeMillis() + durationMillis);
        editor.apply();
    }

    // Returns the cached response, dropping it when expired or unreadable
    private synchronized JSONObject readCachedJson(String key)
    {
        JSONObject jsonobject = null;
        String expireKey = (new StringBuilder("expire_")).append(key).toString();
        String jsonKey = (new StringBuilder("json_")).append(key).toString();
        SharedPreferences sharedpreferences = context.getSharedPreferences("AdsProviderImplModern.CACHE", Context.MODE_PRIVATE);
        // A missing expiry reads as 0, so a key that was never cached counts as expired and its
        // absent entries are cleared.
        long expiresAt = sharedpreferences.getLong(expireKey, 0L);
        // An entry read at exactly its expiry time is still used; only a later time clears it.
        if (System.currentTimeMillis() > expiresAt)
        {
            clearCache(key);
        } else
        {
            String cached = sharedpreferences.getString(jsonKey, null);
            // An expiry with no JSON text yields null, which sends the caller to the server.
            if (cached != null)
            {
                try
                {
                    jsonobject = new JSONObject(cached);
                }
                catch (JSONException jsonexception)
                {
                    DebugLog.info("AdsProviderImplModern", (new StringBuilder("unable to load json - >")).append(cached).toString());
                    DebugLog.info("AdsProviderImplModern", Log.getStackTraceString(jsonexception));
                    // Cached text that cannot be parsed is dropped, so the next load fetches from
                    // the server instead of failing again.
                    clearCache(key);
                }
            }
        }
        return jsonobject;
    }

    /**
     * Joins publisher id, app key, placement key and ad type with underscores, then appends the
     * publisher id again; for p, a, b and t the key is p_a_b_t_p. Requests that differ only in
     * other parameters share one cache entry.
     */
    private static String cacheKey(AdParameters adparameters)
    {
        return adparameters.getPublisherId() + "_" + adparameters.getAppKey() + "_" + adparameters.getPlacementKey() + "_" + adparameters.getAdType() + "_"
            + adparameters.getPublisherId();
    }

    @Override
    public final AdResult loadAds(AdParameters adparameters)
        throws ServerException
    {
        // Placement options for the mma request type, parsed with Ad as the entry class.
        return requestAds(adparameters, (new StringBuilder("https://")).append(urlBuilder.getHost()).append("/ad/1.0/ad.json?request_type=mma").toString(), Ad.class);
    }

    @Override
    public final AdResult loadAppWall(AdParameters adparameters, boolean flag)
        throws ServerException
    {
        Map<String, Object> map = new HashMap<>();
        // The app wall uses a fixed base URL instead of the chosen host, and adds incent=false
        // after the merged parameters.
        Uri.Builder builder = Uri.parse(buildRequestUrl("https://ads-backend.example/appwall?type=app", adparameters)).buildUpon();
        builder.appendQueryParameter("incent", "false");
        // The _appwall suffix keeps this response apart from the placement-options entry cached
        // for the same parameters.
        JSONObject jsonobject = fetchJson(builder.build().toString(), cacheKey(adparameters) + "_appwall", true);
        com.telveza.ads.core.model.AdResult appwall;
        try
        {
            ArrayList<AdItem> arraylist = new ArrayList<>();
            // Each element of the campaings array must carry every field read below. One missing
            // or mistyped field fails the whole load with ServerException code 4.
            JSONArray jsonarray = jsonobject.getJSONArray("campaings");
            for (int i = 0; i < jsonarray.length(); i++)
            {
                JSONObject campaign = jsonarray.getJSONObject(i);
                arraylist.add(new AdItem(campaign.getDouble("payout"), campaign.getString("description"), campaign.getString("title"), campaign.getString("packagename"), new String[0], campaign.getString("type"), campaign.getString("icon"), campaign.getString("link")));
            }
            JSONObject globalOptions = jsonobject.getJSONObject("global_opt");
            // icon_delay is optional and is copied as its raw JSON value; global_opt itself, along
            // with its incent and title, is required.
            if (globalOptions.has("icon_delay"))
            {
                map.put("AdsProvider.EXTRA_INSTALL_ICON_DELAY", globalOptions.get("icon_delay"));
            }
            appwall = new com.telveza.ads.core.model.AdResult(globalOptions.getBoolean("incent"), globalOptions.getString("title"), arraylist);
        }
        catch (JSONException jsonexception)
        {
            throw new ServerException(4, jsonexception);
        }
        map.put("AdsProvider.EXTRA_AD", appwall);
        map.put("AdsProvider.EXTRA_AD_BASE_URL", "https://ads-backend.example/appwall?type=app");
        return new AdResult(AdResultType.APP_WALL, map, true);
    }

    @Override
    public final AdResult loadMma(Ad ad, AdParameters adparameters, boolean flag)
        throws ServerException
    {
        Map<String, Object> map = new HashMap<>();
        // Asks the adnetworks endpoint for one network's content, sending the network name and its
        // reg keys numbered from one; keys [x, y] become reg1=x and reg2=y.
        Uri.Builder builder = Uri.parse(buildRequestUrl((new StringBuilder("https://")).append(urlBuilder.getHost()).append("/adnetworks/index.jsp").toString(), adparameters)).buildUpon();
        builder.appendQueryParameter("network", ad.getName());
        Iterator<String> iterator = ad.getRegKeys().iterator();
        int i = 1;
        while (iterator.hasNext())
        {
            String s = iterator.next();
            builder.appendQueryParameter((new StringBuilder("reg")).append(i).toString(), s);
            i++;
        }
        builder.appendQueryParameter("request_type", "mma");
        String url = builder.build().toString();
        DebugLog.info("AdsProviderImpl", (new StringBuilder("Loading mma -> ")).append(url).toString());
        String body = ServerGateway.getInstance(context).getBody(url);
        DebugLog.info("AdsProviderImpl", (new StringBuilder("Response mma -> ")).append(body).toString());
        // The raw response body is stored under the data, base URL and ad keys alike.
        map.put("AdsProvider.EXTRA_AD_DATA", body);
        map.put("AdsProvider.EXTRA_AD_BASE_URL", body);
        map.put("AdsProvider.EXTRA_AD", body);
        return new AdResult(AdResultType.AD, map, true);
    }

    @Override
    public final AdResult loadInterstitial(AdDescriptor addescriptor, AdParameters adparameters, String s)
        throws ServerException
    {
        // Sends the same network request as loadMma but with request_type=interstitial. The result
        // holds the descriptor as the ad and the response body as both data and base URL.
        Map<String, Object> map = new HashMap<>();
        Uri.Builder builder = Uri.parse(buildRequestUrl((new StringBuilder("https://")).append(urlBuilder.getHost()).append("/adnetworks/index.jsp").toString(), adparameters)).buildUpon();
        builder.appendQueryParameter("network", addescriptor.getName());
        Iterator<String> iterator = addescriptor.getRegKeys().iterator();
        int i = 1;
        while (iterator.hasNext())
        {
            String regKey = iterator.next();
            builder.appendQueryParameter((new StringBuilder("reg")).append(i).toString(), regKey);
            i++;
        }
        if (s == null)
        {
            builder.appendQueryParameter("request_type", "interstitial");
        } else
        {
            builder.appendQueryParameter("request_type", "interstitial");
        }
        String url = builder.build().toString();
        DebugLog.info("AdsProviderImpl", (new StringBuilder("Loading interstitial -> ")).append(url).toString());
        String body = ServerGateway.getInstance(context).getBody(url);
        DebugLog.info("AdsProviderImpl", (new StringBuilder("Response interstitial -> ")).append(body).toString());
        map.put("AdsProvider.EXTRA_AD", addescriptor);
        map.put("AdsProvider.EXTRA_AD_DATA", body);
        map.put("AdsProvider.EXTRA_AD_BASE_URL", body);
        return new AdResult(AdResultType.INTERSTITIAL, map, true);
    }

    @Override
    public final AdResult loadInterstitialAds(AdParameters adparameters)
        throws ServerException
    {
        // Interstitial placement options, with entries parsed as AdDescriptor.
        return requestAds(adparameters, (new StringBuilder("https://")).append(urlBuilder.getHost()).append("/ad/1.0/ad.json?request_type=interstitial").toString(), AdDescriptor.class);
    }

    @Override
    public final String loadVideo(AdDescriptor addescriptor, AdParameters adparameters)
        throws ServerException
    {
        // Requests VAST content for the network and returns the response body itself, without
        // caching.
        Uri.Builder builder = Uri.parse(buildRequestUrl((new StringBuilder("https://")).append(urlBuilder.getHost()).append("/adnetworks/index.jsp").toString(), adparameters)).buildUpon();
        builder.appendQueryParameter("network", addescriptor.getName());
        Iterator<String> iterator = addescriptor.getRegKeys().iterator();
        int i = 1;
        while (iterator.hasNext())
        {
            String regKey = iterator.next();
            builder.appendQueryParameter((new StringBuilder("reg")).append(i).toString(), regKey);
            i++;
        }
        builder.appendQueryParameter("request_type", "vast");
        String url = builder.build().toString();
        DebugLog.info("AdsProviderImpl", (new StringBuilder("Loading video -> ")).append(url).toString());
        String body = ServerGateway.getInstance(context).getBody(url);
        DebugLog.info("AdsProviderImpl", (new StringBuilder("Response video -> ")).append(body).toString());
        return body;
    }

    @Override
    public final AdResult loadVideoAds(AdParameters adparameters)
        throws ServerException
    {
        // Video placement options for the vast request type, with entries parsed as AdDescriptor.
        return requestAds(adparameters, (new StringBuilder("https://")).append(urlBuilder.getHost()).append("/ad/1.0/ad.json?request_type=vast").toString(), AdDescriptor.class);
    }
}
