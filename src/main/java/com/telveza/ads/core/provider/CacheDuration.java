/*
 * Holds the lifetime of cached ad responses in milliseconds: 300000, or five minutes, by default.
 */
package com.telveza.ads.core.provider;

public final class CacheDuration
{

    public static final CacheDuration instance = new CacheDuration();
    public long millis;

    static
    {
        instance.millis = 300000L;
    }

    public final long getMillis()
    {
        return millis;
    }

}
