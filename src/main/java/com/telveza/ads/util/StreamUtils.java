/*
 * Closes streams and HTTP entities and reads streams into text. closeQuietly logs close or consume
 * failures instead of throwing them, close skips null, and streamToString copies a stream in 1 KB
 * chunks into memory and then decodes the bytes as UTF-8.
 */
package com.telveza.ads.util;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Null-safe closing of streams and HTTP entities, and reading a stream into text.
 */
public final class StreamUtils {

    public static void closeQuietly(Closeable closeable) {
        try {
            close(closeable);
        } catch (IOException e) {
            AdLog.logError("StreamUtils", "close failed: " + e.getMessage());
        }
    }

    /**
     * Reads the rest of the entity's content so its connection can be reused.
     */
    public static void closeQuietly(HttpEntity entity) {
        if (entity == null) {
            return;
        }
        try {
            EntityUtils.consume(entity);
        } catch (IOException e) {
            AdLog.logError("StreamUtils", "consume failed: " + e.getMessage());
        }
    }

    public static void close(Closeable closeable) throws IOException {
        if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * Reads the stream to its end but does not close it; closing stays with the caller.
     */
    public static String streamToString(InputStream pIn) throws IOException {
        if (pIn == null) {
            AdLog.logError("ADERROR", "streamToString argument is==null !!! ");
        }

        ByteArrayOutputStream bout = null;

        try {
            bout = new ByteArrayOutputStream();
            copyStream(pIn, bout);
            // Malformed UTF-8 sequences are replaced rather than rejected, as the String
            // constructor does with a named charset.
            return new String(bout.toByteArray(), "UTF-8");
        } finally {
            StreamUtils.closeQuietly(bout);
        }
    }

    private static void copyStream(InputStream pFrom, OutputStream pTo) throws IOException {
        if (pFrom == null) {
            AdLog.logError("ADERROR", "null pFrom");
        }
        if (pTo == null) {
            AdLog.logError("ADERROR", "null pTo");
        }
        final byte[] buffer = new byte[1024];
        int read;
        // read returns -1 at the end of the stream; each pass writes only the count actually read,
        // which may be under 1024.
        while ((read = pFrom.read(buffer)) != -1) {
            pTo.write(buffer, 0, read);
        }
        pTo.flush();
    }
}
