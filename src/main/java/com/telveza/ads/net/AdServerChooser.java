/*
 * Picks the ad server host name. getHost returns a fixed debug host when a global preference flag
 * is set. Otherwise it returns a host cached in preferences, or else a fixed default while it
 * starts a ServerListLoader. That loader fetches a server list, and getBestServerFromJson and
 * chooseBestHost time a request to each listed host and return the fastest. The loader stores that
 * host so later getHost calls read it. The checking field is set before a loader starts and
 * cleared by the loader when it ends, so getHost calls that see it set in between start no second
 * loader.
 */
package com.telveza.ads.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telveza.ads.util.AdLog;
import com.telveza.ads.util.FileUtils;
import com.telveza.ads.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServerChooser {


    final Context context;
    boolean checking = false;

    public AdServerChooser(Context context) {
        // Keeps the application context, so the chooser holds no shorter-lived context such as an
        // activity.
        this.context = context.getApplicationContext();
    }

    public final String getHost() {

        // When use_dev4 is false or absent, the cached host or the default host is used instead.
        final boolean debug = context.getSharedPreferences("com.telveza.ads.mediation.Ads.GlobalSettings", Context.MODE_PRIVATE).getBoolean("use_dev4", false);
        if (debug) {
            return "dev4.adnetwork.example";
        } else {

            if (getCachedHost() != null) {
                return getCachedHost();
            } else {
                if (!checking) {
                    checking = true;
                    new ServerListLoader(this).start();
                }
            }
        }
        // Reached on calls made before a host is cached: the default host serves until the
        // background loader stores its choice.
        return "ads01.adnetwork.example";
    }


    /**
     * Returns the wall-clock milliseconds taken to connect over plain HTTP, fetch check.txt and
     * read whatever is already buffered. Any I/O failure propagates, so chooseBestHost skips that
     * host. It also starts a background keystore download from the host when none is cached, and
     * it does not wait for that download.
     */
    private long pingHost(String domain) throws IOException {
        final long startClock = System.currentTimeMillis();
        URL url = new URL("http://" + domain + "/check.txt");
        InputStream stream = null;
        FileUtils.loadKeystore("https://" + domain, context, null);
        try {
            final URLConnection connection = url.openConnection();
            stream = connection.getInputStream();
            // Reads only as many bytes as available() reports, which may be zero; the count is
            // only logged.
            final int bytesReaded = stream.read(new byte[stream.available()]);
            AdLog.logDebug("AdServerChooser -> ping(bytes received): ", Integer.toString(bytesReaded));
        } finally {
            StreamUtils.close(stream);
        }
        return System.currentTimeMillis() - startClock;
    }


    /**
     * With a null or empty list, or with no connected network, it returns the default host without
     * pinging. Otherwise it times each host in order and keeps the strictly fastest, so a tie goes
     * to the earlier host: times 120, 80, 80 pick the second host. If every ping throws,
     * bestDomain stays null and null is returned.
     */
    private String chooseBestHost(List<String> hosts) {
        if (hosts != null && hosts.size() != 0) {

            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            final boolean connected = networkInfo != null && networkInfo.isConnected();
            if (connected) {

                String bestDomain = null;
                long bestTime = Long.MAX_VALUE;
                for (String domain : hosts) {
                    try {

                        final long pingTime = pingHost(domain);
                        if (pingTime < bestTime) {
                            bestTime = pingTime;
                            bestDomain = domain;
                        }
                    } catch (IOException e) {
                        AdLog.logDebug("AdServerChooser -> chooseBestHost: ", e.getMessage());
                    }
                }


                return bestDomain;

            }

        }

        return "ads01.adnetwork.example";

    }

    /**
     * A null object, or a JSONException while reading the servers array, gives the default host.
     * Otherwise the hosts are collected in array order and the choice comes from chooseBestHost.
     */
    String getBestServerFromJson(JSONObject json) {
        if (json == null) {
            return "ads01.adnetwork.example";
        }

        try {
            final JSONArray servers = json.getJSONArray("servers");
            final List<String> list = new ArrayList<String>();
            for (int i = 0; i < servers.length(); i++) {
                list.add(servers.getString(i));

            }
            return chooseBestHost(list);
        } catch (JSONException e) {
            AdLog.logDebug("AdServerChooser -> getBestServerFromJSON: ", e.getMessage());
        }
        return "ads01.adnetwork.example";
    }


    /**
     * Returns null until ServerListLoader has stored a host; getHost treats null as nothing
     * cached.
     */
    private String getCachedHost() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.telveza.ads.AdServerChooser", Context.MODE_PRIVATE);
        return sharedPreferences.getString("cached_host", null);
    }


}
