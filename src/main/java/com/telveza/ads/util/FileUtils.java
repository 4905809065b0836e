package com.telveza.ads.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Static helpers for the asset file cache and for private object storage; every method except
 * isCached is synchronized on the class. Cached assets live in the external cache directory when
 * storage is mounted and the directory is available, and in the internal one otherwise. isCached,
 * getCachedFile and FileDownloader all build the same dir/name path. downloadFile starts a
 * FileDownloader thread and returns at once, and preload and loadKeystore use it only for files
 * not yet cached. readObject and writeObject serialize one object to a prefixed file in
 * app-private storage.
 */
public final class FileUtils {


    /**
     * Used by preload; it only logs each result.
     */
    private static final LoadListener defaultListener = new LogLoadListener();


    /**
     * Assets preload fetches into the cache when they are absent; keystore.bks is also one of the
     * names HttpClientFactory requests through ResourceLoader.
     */
    private static final String[] commonFiles = {
            "keystore.bks",
            "ormma.js",
            "mraid.js",
            "btn_clozed_normal.png",
            "btn_clozed_presed.png",
            "sandpaper.png",
            "slider_btt.png",
            "slider_ltr.png",
            "slider_rtl.png",
            "slider_ttb.png",
            "bg_progress.png",
            "placeholder.png",
            "bg_progress_secondary.png"
    };

    /**
     * Chosen again on every call, so if external storage is mounted or removed between calls,
     * files cached in one directory are not found in the other.
     */
    public static synchronized File getCacheDir(Context context) {
        File cacheDir;
        if ("mounted".equals(Environment.getExternalStorageState())
                && context.getExternalCacheDir() != null) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }

        return cacheDir;
    }


    /**
     * Returns null when the file is missing or unreadable, or when it holds a class that cannot be
     * loaded; the failure is only logged.
     */
    public static synchronized Object readObject(String name, Context context) {
        String fullFileName = "com.telveza.ads.util.ads.FileCacheUtils" + name;
        Object object = null;
        ObjectInputStream stream = null;
        try {
            stream = new ObjectInputStream(context.openFileInput(fullFileName));
            object = stream.readObject();
        } catch (IOException e) {
            Log.w("FILEUTILS", e.getMessage());
        } catch (ClassNotFoundException e) {
            Log.w("FILEUTILS", e.getMessage());
        } finally {
            StreamUtils.closeQuietly(stream);
        }
        return object;
    }

    private static synchronized void loadCommonFiles(Context context, LoadListener listener) {
        DebugLog.info("FILEUTILS", "load common files");


        for (String fileName : commonFiles) {
            final String host = "https://stats.adnetwork.example/" + fileName;
            if (!isCached(fileName, context)) {
                DebugLog.info("FILEUTILS", "Loading -> " + fileName);
                downloadFile(fileName, host, context, listener);
            }
        }
    }

    /**
     * A null object deletes the stored file, so a later readObject returns null; write failures
     * are only logged.
     */
    public static synchronized void writeObject(Object objectToWrite, String fileName, Context context) {
        String fullFileName = "com.telveza.ads.util.ads.FileCacheUtils" + fileName;
        try {
            if (objectToWrite == null) {
                context.deleteFile(fullFileName);
            } else {
                ObjectOutputStream stream = new ObjectOutputStream(context.openFileOutput(fullFileName, Context.MODE_PRIVATE));
                stream.writeObject(objectToWrite);
                stream.close();
            }
        } catch (IOException e) {
            DebugLog.info("FILEUTILS", Log.getStackTraceString(e));
        }
    }

    /**
     * The listener may be null, in which case FileDownloader reports to no one. The download is
     * started but not waited for.
     */
    public static synchronized void loadKeystore(String host, Context context, LoadListener listener) {

        DebugLog.info("FILEUTILS", "load common files");
        String fileName = "ads_keystore.bks";


        if (!isCached(fileName, context)) {
            DebugLog.info("FILEUTILS", "Loading -> " + fileName);
            downloadFile(fileName, host + "/" + fileName, context, listener);
        }

    }


    /**
     * Returns before the download finishes; the outcome reaches the listener later on the main
     * thread.
     */
    public static synchronized void downloadFile(String fileName, String urlString, Context context, LoadListener listener) {
        final FileDownloader downloader = new FileDownloader(context, listener, fileName, urlString);
        downloader.start();

    }

    public static synchronized void preload(Context context) {
        loadCommonFiles(context, defaultListener);
    }

    /**
     * A file counts as cached as soon as its final name exists, which FileDownloader creates only
     * by renaming a finished download.
     */
    public static boolean isCached(String assetName, Context context) {
        final File file = new File(getCacheDir(context) + "/" + assetName);
        return file.exists();
    }

    /**
     * Only builds the path; the file may not exist.
     */
    public static synchronized File getCachedFile(String assetName, Context context) {
        DebugLog.info("SampleSDK", "Loading  from cache");
        return new File(getCacheDir(context) + "/" + assetName);
    }


}
