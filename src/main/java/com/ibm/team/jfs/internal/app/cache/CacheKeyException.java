package com.ibm.team.jfs.internal.app.cache;

/**
 * Thrown when a cache key or an item key is longer than the cache accepts.
 */
public class CacheKeyException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Private, so instances come only from the factories below, whose message includes the full
     * rejected key.
     */
    private CacheKeyException(String message)
    {
        super(message);
    }

    public static CacheKeyException CacheKeyTooLong(String cacheKey)
    {
        return new CacheKeyException("cacheKey is too long: " + cacheKey);
    }

    public static CacheKeyException ItemKeyTooLong(String itemKey)
    {
        return new CacheKeyException("itemKey is too long: " + itemKey);
    }
}
