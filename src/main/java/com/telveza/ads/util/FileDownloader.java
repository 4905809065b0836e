/*
 * Background task that downloads one URL into the cache directory under a given file name and
 * reports to a LoadListener on the main thread. doInBackground returns the file name once the
 * whole body is written and renamed into place. It returns null on a non-200 response, on
 * cancellation or on any exception. onSuccess then calls onLoaded only if the cached file exists
 * and onFailed otherwise, and it skips a null listener.
 */
package com.telveza.ads.util;

import android.content.Context;
import android.util.Log;

import com.telveza.ads.async.BackgroundTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class FileDownloader extends BackgroundTask<String> {


    private LoadListener listener;
    private String fileName;
    private String url;
    private Context context;

    public FileDownloader(Context context, LoadListener listener, String fileName, String url) {
        this.context = context;
        this.listener = listener;
        this.fileName = fileName;
        this.url = url;
    }


    @Override
    protected final void onSuccess(String result) {
        try {
            if (result == null) {
                if (listener != null) {
                    // Passes null as the name because no file name came back.
                    listener.onFailed(null);
                }
            } else if (new File(FileUtils.getCacheDir(context) + "/" + result).exists()) {
                if (listener != null) {
                    listener.onLoaded(result);
                }
            } else {
                if (listener != null) {
                    listener.onFailed(result);
                }
            }
        } catch (Exception e) {
            DebugLog.info("FileCacheUtils", "onPostExecute exception");
        }
    }

    @Override
    protected final void onFailure(Exception e) {
    }

    @Override
    protected final String doInBackground() {

        HttpURLConnection connection = null;
        FileOutputStream outputStream = null;
        InputStream stream = null;
        // Written under a name of its own and renamed when whole, so that neither isCached nor a
        // reader of the cached file sees a partial download.
        File part = null;
        try {
            final URL downloadUrl = new URL(url);
            connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.connect();
            // Any status but 200 returns before a part file exists, so nothing is left to delete.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            stream = connection.getInputStream();
            // createTempFile adds random characters to the prefix, so two downloads of the same
            // name write separate part files. A prefix shorter than three characters makes it
            // throw, and the catch turns that into null.
            part = File.createTempFile(fileName, ".part", FileUtils.getCacheDir(context));
            outputStream = new FileOutputStream(part);

            byte[] buffer = new byte[4096];
            int c;

            while ((c = stream.read(buffer)) != -1) {
                // Cancellation is checked between reads of up to 4096 bytes, so a cancel stops
                // within one buffer and removes the partial file.
                if (isCancelled()) {
                    stream.close();
                    part.delete();
                    return null;
                }
                outputStream.write(buffer, 0, c);
            }
            // Closed before the rename so every byte is in the part file; the finally block closes
            // it again, which FileOutputStream allows.
            outputStream.close();
            // Only the rename gives the file its final name, which is what isCached checks for.
            part.renameTo(new File(FileUtils.getCacheDir(context) + "/" + fileName));


        } catch (Exception e) {
            Log.e("FILEUTILS", "Unable to load file " + fileName);
            if (part != null) {
                part.delete();
            }
            return null;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {

            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return fileName;
    }


}
