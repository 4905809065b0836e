/*
 * Downloads a JSON document on a background thread and reports its "link" field on the UI thread
 * through a ResultCallback. Any failure, whether network, read or parse, is logged and reported as
 * null.
 */
package com.calvotor.ultimate.mortal.kombat.el.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.calvotor.ultimate.mortal.kombat.emulator.callback.ResultCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the emulator info JSON from the given url and hands its "link" to the callback (null on failure).
 */
public class InfoEmuAsyncTask extends AsyncTask<String, Void, String> {
    private final ResultCallback callback;

    public InfoEmuAsyncTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            // Only the first url is used; when none is given the index error is caught below and
            // the result is null.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // The stream is closed by try-with-resources and the connection released in finally,
            // whether the read succeeds or throws.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                return new JSONObject(out.toString("UTF-8")).optString("link");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("InfoEmuAsyncTask", Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    protected void onPostExecute(String link) {
        // Runs on the UI thread with the value returned by doInBackground, including null.
        callback.onResult(link);
    }
}
