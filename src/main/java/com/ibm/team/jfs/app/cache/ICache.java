package com.ibm.team.jfs.app.cache;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

/**
 * A cache of items addressed by a cache key and an item key; the {@link CacheAffinity} of a cache
 * key decides whether its items are kept on this machine or in the distributed cache.
 */
public interface ICache {

    /**
     * A cache key that was never given an affinity reports UNSPECIFIED. In CommonCache its items
     * stay with the local provider.
     */
    public enum CacheAffinity {
        UNSPECIFIED, LOCAL_ONLY, REMOTE_ONLY
    }

    /**
     * In CommonCache a missing, expired or never-inserted item reads as null. A null cache key or
     * item key is refused with IllegalArgumentException.
     */
    public Object get(String cacheKey, String itemKey) throws TimeoutException;

    public byte[] getBytes(String cacheKey, String itemKey) throws TimeoutException;

    public void set(String cacheKey, String itemKey, Object item) throws TimeoutException;

    public void setBytes(String cacheKey, String itemKey, byte[] item) throws TimeoutException;

    /**
     * A null expiration or one already past is refused with CacheExpirationException, and nothing
     * is stored.
     */
    public void setWithExpiration(String cacheKey, String itemKey, Object item, Date expiration) throws TimeoutException;

    public void setBytesWithExpiration(String cacheKey, String itemKey, byte[] item, Date expiration) throws TimeoutException;

    /**
     * Replaces an existing item; an absent item is not inserted.
     */
    public void update(String cacheKey, String itemKey, Object item) throws TimeoutException;

    public void updateBytes(String cacheKey, String itemKey, byte[] item) throws TimeoutException;

    public void updateWithExpiration(String cacheKey, String itemKey, Object item, Date expiration) throws TimeoutException;

    public void updateBytesWithExpiration(String cacheKey, String itemKey, byte[] item, Date expiration) throws TimeoutException;

    public Object remove(String cacheKey, String itemKey) throws TimeoutException;

    public byte[] removeBytes(String cacheKey, String itemKey) throws TimeoutException;

    public void purgeAllItems();

    /**
     * Only items whose expiration has passed are dropped. Live items stay in both the local and
     * the distributed provider.
     */
    public void purgeExpiredItems();

    public CacheAffinity getCacheAffinity(String cacheKey);

    public void setCacheAffinity(String cacheKey, CacheAffinity affinity) throws IllegalStateException, IllegalArgumentException;

    /**
     * @return the monitor to hold around a check-then-set on the items of a cache key
     */
    public Object getCacheLock(String cacheKey);

    /**
     * @return <code>true</code> when distributed items are kept apart from the local ones
     */
    public boolean isDistributed();

    /**
     * Drops the cache providers, and with them every cached item.
     */
    public void flushCacheProviders();
}
