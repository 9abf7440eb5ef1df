package com.ibm.team.jfs.internal.app.cache.simple;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

/**
 * The interface for a cache provider that stores items addressed by a cache key and an item key.
 */
public interface ICacheProvider
{
    /**
     * Represents the value that should be used for a cache key operation to indicate "any" or 
     * "unknown" cache key.
     */
    public static final String CACHE_KEY_ANY = null;

    /**
     * Return the item referenced by a cache and item key pair.
     * 
     * @param cacheKey
     *            the cache key
     * @param itemKey
     *            the item key
     * @return the item if available or null
     * @throws TimeoutException
     * 			   Thrown if the operation times out.
     */
    public Object get(String cacheKey, String itemKey) throws TimeoutException;

    /**
     * Return the item as bytes referenced by a cache and item key pair.
     * 
     * @param cacheKey
     *            the cache key
     * @param itemKey
     *            the item key
     * @return the item if available or null
     * @throws TimeoutException
     * 			   Thrown if the operation times out.
     */
    public byte[] getBytes(String cacheKey, String itemKey) throws TimeoutException;

    /**
     * Gets the default timeout associated with entries added to this cache. This value is used
     * when the timeout is not otherwise specified. 
     * @return the default timeout for this cache
     */
    public long getDefaultTimeoutMillis();
    
    /**
     * Purges all cached items currently held by the cache.
     */
    public void purgeAllItems();

    /**
     * Purges all cache items that have expired.
     */
    public void purgeExpiredItems();

    /**
     * Removes an item from the cache.
     * 
     * @param cacheKey
     *            the cache category key
     * @param itemKey
     *            the cache item key
     * @return The item if it was in the cache or null
     * @throws TimeoutException
     * 			   Thrown if the operation times out.
     */
    public Object remove(String cacheKey, String itemKey) throws TimeoutException;

    /**
     * Removes an item from the cache and return the bytes.
     * 
     * @param cacheKey
     *            the cache category key
     * @param itemKey
     *            the cache item key
     * @return The item if it was in the cache as bytes or null
     * @throws TimeoutException
     * 			   Thrown if the operation times out.
     */
    public byte[] removeBytes(String cacheKey, String itemKey) throws TimeoutException;

    /**
     * Provide an object as a value for the cache entry
     * 
     * @param cacheKey
     *            category key
     * @param itemKey
     *            entry key
     * @param cacheObject
     *            object value
     * @param expiration
     *            the expiration time for the cache item
     * @throws TimeoutException
     * 			   Thrown if the operation times out.
     */
    public void set(String cacheKey, String itemKey, Object cacheObject, java.sql.Date expiration)
            throws TimeoutException;

    /**
     * Provide a set of bytes as a value for the cache entry
     * 
     * @param cacheKey
     *            category key
     * @param itemKey
     *            entry key
     * @param cacheBytes
     *            byte value
     * @param expiration
     *            the expiration time for the cache item
     * @throws TimeoutException
     * 			   Thrown if the operation times out.
     */
    public void setBytes(String cacheKey, String itemKey, byte[] cacheBytes, java.sql.Date expiration)
            throws TimeoutException;

    /**
     * Gets the size of the cache.
     * 
     * @return the size of the cache
     */
    public int size();

    /**
     * Replace an existing item in the cache with a new value and expiration.
     * 
     * @param cacheKey
     *            cache key
     * @param itemKey
     *            item key
     * @param cacheObject
     *            cacheObject to cache
     * @param expiration
     *            time at which the item should become expired
     * @throws TimeoutException
     * 			   Thrown if the operation times out.
     */
    public void update(String cacheKey, String itemKey, Object cacheObject, java.sql.Date expiration)
            throws TimeoutException;

    /**
     * Replace an existing item in the cache with a new value and expiration.
     * 
     * @param cacheKey
     *            cache key
     * @param itemKey
     *            item key
     * @param cacheObjectBytes
     *            cacheObject to cache
     * @param expiration
     *            time at which the item should become expired
     * @throws TimeoutException
     * 			   Thrown if the operation times out.
     */
    public void updateBytes(String cacheKey, String itemKey, byte[] cacheObjectBytes, java.sql.Date expiration)
            throws TimeoutException;
}
