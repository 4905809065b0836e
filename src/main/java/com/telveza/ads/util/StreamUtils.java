package com.telveza.ads.util;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Null-safe closing of streams and HTTP entities.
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
}
