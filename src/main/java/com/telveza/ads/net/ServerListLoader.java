/*
 * Background task that fetches the server list JSON over plain HTTP, joins its lines and has
 * AdServerChooser pick the fastest host, all on its own thread. Back on the main thread it clears
 * the chooser's checking flag and, on success, stores the choice under cached_host for later
 * getHost calls. A null choice, which comes when every ping fails, removes that entry, because
 * putString with null acts as a remove.
 */
package com.telveza.ads.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.telveza.ads.async.BackgroundTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class ServerListLoader extends BackgroundTask {


    final AdServerChooser chooser;

    ServerListLoader(AdServerChooser chooser) {
        this.chooser = chooser;
    }

    @Override
    protected final void onFailure(Exception e) {
        // Clearing checking lets a later getHost call start another attempt; nothing is cached.
        chooser.checking = false;
    }

    @Override
    protected final void onSuccess(Object result) {
        String bestServer = (String) result;
        chooser.checking = false;
        SharedPreferences sharedPreferences = chooser.context.getSharedPreferences("com.telveza.ads.AdServerChooser", Context.MODE_PRIVATE);
        final SharedPreferences.Editor cacheEditor = sharedPreferences.edit();
        cacheEditor.putString("cached_host", bestServer).apply();
    }

    @Override
    protected final Object doInBackground()
            throws
            IOException,
            JSONException {

        final URL url = new URL("http://cfg.adnetwork.example/servers.json");
        final InputStream stream = url.openConnection().getInputStream();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        final StringBuilder builder = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped, which does not matter to the JSON parser.
                builder.append(line);
            }
        } finally {
            // Closing the reader also closes the connection's input stream beneath it.
            reader.close();
        }
        return chooser.getBestServerFromJson(new JSONObject(builder.toString()));
    }
}
