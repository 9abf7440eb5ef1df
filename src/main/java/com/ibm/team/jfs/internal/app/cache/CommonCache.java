/*
 * Routes each cache operation to one of two lazily created providers, choosing by the affinity
 * registered for the cache key with setCacheAffinity. Keys registered as REMOTE_ONLY go to the
 * distributed provider, and every other key, including unregistered ones, goes to the local-only
 * provider. Every keyed operation first runs validateKeys, and the explicit-expiration writes also
 * run validateExpiration, before getCache picks the provider and the call is forwarded with the
 * same keys. Writes without an explicit expiration compute one from the chosen provider's default
 * timeout. Affinities live in a map guarded by its own monitor, and the two provider fields are
 * guarded by this object's monitor; the two locks are never held together.
 */
package com.ibm.team.jfs.internal.app.cache;

import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.jfs.internal.app.cache.simple.ICacheProvider;
import com.ibm.team.jfs.internal.app.cache.simple.SimpleInMemoryCache;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * The class provides a common implementation of {@link ICache} that routes requests to a cache provider
 * according to the {@link ICache.CacheAffinity} of the cache key: <ul>
 * <li>{@link ICache.CacheAffinity#LOCAL_ONLY}</li>
 * <li>{@link ICache.CacheAffinity#REMOTE_ONLY}</li>
 * </ul>
 */
public class CommonCache implements ICache
{
    /**
     * Caching provider for the {@link ICache.CacheAffinity#LOCAL_ONLY} implementation.
     */
    private ICacheProvider localOnlyCacheProvider;

    /**
     * Caching provider for the {@link ICache.CacheAffinity#REMOTE_ONLY} implementation.
     */
    private ICacheProvider distributedCacheProvider;

    /**
     * Provides a mapping from cache key to cache affinity.
     * @see ICache#getCacheAffinity(String)
     */
    private Map<String, CacheAffinity> affinityMap = new HashMap<String, CacheAffinity>(17);
    
	/**
	 * Clears both provider fields rather than purging them. The next call to a getter creates
	 * fresh SimpleInMemoryCache instances, so previously cached items are no longer reachable
	 * through this object, and lock objects handed out earlier by getCacheLock no longer match the
	 * live providers.
	 */
	@Override
	public void flushCacheProviders() {
		setLocalOnlyCacheProvider(null);
		setDistributedOnlyCacheProvider(null);
	}
	
    /**
     * Returns null when the provider has no live entry. With SimpleInMemoryCache that covers an
     * absent key, an expired entry (which the provider removes during this read) and an item
     * already reclaimed through its weak reference.
     */
    public Object get(String cacheKey, String itemKey) throws TimeoutException
    {
        validateKeys(cacheKey, itemKey);
        
        ICacheProvider cache = getCache(cacheKey);
        Object entry = null;
        
        if (cache != null)
        {
            entry = cache.get(cacheKey, itemKey);
        }
        
        return entry;
    }
    
    /**
     * SimpleInMemoryCache reads through its object get and casts the result to byte[], so an item
     * stored with set that is not a byte array makes this call throw ClassCastException.
     */
    public byte[] getBytes(String cacheKey, String itemKey) throws TimeoutException
    {
        validateKeys(cacheKey, itemKey);
        
        ICacheProvider cache = getCache(cacheKey);
        byte[] entry = null;
        
        if (cache != null)
        {
            entry = cache.getBytes(cacheKey, itemKey);
        }
        
        return entry;
    }

    /**
     * Determines which cache provider should be for a particular cache key.
     * 
     * @param cacheKey
     *            The cache key
     * @return The {@link ICacheProvider} to used based upon the cache key and it's {@link ICache.CacheAffinity}.
     */
    private ICacheProvider getCache(String cacheKey)
    {
        // Get preference for the cache entry
        CacheAffinity affinity = getCacheAffinity(cacheKey, CacheAffinity.LOCAL_ONLY);
        
        // Remote-only entries use the distributed cache
        ICacheProvider cache = getDistributedCacheProvider();
        
        // The fallback is LOCAL_ONLY, not the UNSPECIFIED returned by the public getCacheAffinity.
        // For example, a key set to REMOTE_ONLY goes to the distributed provider, while a key
        // never registered, or registered with any other affinity, lands in the local one.
        if (affinity == CacheAffinity.REMOTE_ONLY && cache != null)
        {
            return cache;
        }
        
        // Default to local memory cache
        cache = getLocalOnlyCacheProvider();
        return cache;
    }
    
    /**
     * Hands back the provider instance itself as the monitor, so callers locking on different
     * cache keys with the same routing share one lock. After setCacheAffinity changes a key's
     * affinity, the same key can yield a different lock object.
     */
    @Override
    public Object getCacheLock(String cacheKey)
    {
        return getCache(cacheKey);
    }

    /**
     * Both getters create providers on demand, so neither side is null here. They build separate
     * SimpleInMemoryCache instances, which do not override equals, so the comparison is by
     * identity and is true unless one provider object sits in both fields.
     */
    @Override
    public boolean isDistributed()
    {
        return !getLocalOnlyCacheProvider().equals(getDistributedCacheProvider());
    }

    /**
     * Public lookup that reports UNSPECIFIED for keys never registered, unlike the LOCAL_ONLY
     * fallback that getCache uses for routing.
     */
    @Override
    public CacheAffinity getCacheAffinity(String cacheKey)
    {
        return getCacheAffinity(cacheKey, CacheAffinity.UNSPECIFIED);
    }
    
    private CacheAffinity getCacheAffinity(String cacheKey, CacheAffinity defaultCacheAffinity)
    {
        // Same 64-character limit that validateKeys and setCacheAffinity enforce, checked before
        // the map lookup so an overlong key fails even though it could never have been registered.
        if (cacheKey.length() > 64)
        {
            throw CacheKeyException.CacheKeyTooLong(cacheKey);
        }

        CacheAffinity affinity = null;
        // HashMap is not thread-safe, so every read and write of affinityMap locks on the map
        // itself.
        synchronized(this.affinityMap)
        {
            affinity = this.affinityMap.get(cacheKey);
        }
        
        // Set the affinity to the default value if unspecified
        if (affinity == null)
        {
            affinity = defaultCacheAffinity;
        }
        
        return affinity;
    }
    
    private ICacheProvider getDistributedCacheProvider()
    {
        // Checking and assigning under this object's monitor means threads racing on first use get
        // the same instance, and flushCacheProviders cannot interleave between the check and the
        // assignment.
        synchronized (this)
        {
            if (this.distributedCacheProvider == null)
            {
                this.distributedCacheProvider = new SimpleInMemoryCache();
            }
            return this.distributedCacheProvider;
        }
    }

    private ICacheProvider getLocalOnlyCacheProvider()
    {
        synchronized (this)
        {
            if (this.localOnlyCacheProvider == null)
            {
                this.localOnlyCacheProvider = new SimpleInMemoryCache();
            }
            return this.localOnlyCacheProvider;
        }
    }

    /**
     * Purges the distributed provider first, then the local one. Because both getters create a
     * provider when the field is empty, this may instantiate an empty cache only to purge it.
     */
    public void purgeAllItems()
    {
        ICacheProvider distributed = getDistributedCacheProvider();
        purgeAllItems(distributed);

        ICacheProvider local = getLocalOnlyCacheProvider();
        purgeAllItems(local);
    }

    private void purgeAllItems(ICacheProvider provider)
    {
        if (provider == null)
        {
            return;
        }
        
        provider.purgeAllItems();
    }

    /**
     * SimpleInMemoryCache drops entries whose weakly held item was collected as well as those past
     * their expiration, and calls expired() on values that implement ICachedItem.
     */
    public void purgeExpiredItems()
    {
        ICacheProvider distributed = getDistributedCacheProvider();
        purgeExpiredItems(distributed);

        ICacheProvider local = getLocalOnlyCacheProvider();
        purgeExpiredItems(local);
    }

    private void purgeExpiredItems(ICacheProvider provider)
    {
        if (provider == null)
        {
            return;
        }
        
        provider.purgeExpiredItems();
    }

    /**
     * An expired entry is still taken out of the provider, but the caller gets null instead of its
     * value.
     */
    public Object remove(String cacheKey, String itemKey) throws TimeoutException
    {
        validateKeys(cacheKey, itemKey);

        ICacheProvider cache = getCache(cacheKey);
        if (cache != null)
        {
            return cache.remove(cacheKey, itemKey);
        }

        return null;
    }

    public byte[] removeBytes(String cacheKey, String itemKey) throws TimeoutException
    {
        validateKeys(cacheKey, itemKey);

        ICacheProvider cache = getCache(cacheKey);
        if (cache != null)
        {
            return cache.removeBytes(cacheKey, itemKey);
        }

        return null;
    }

    /**
     * Expiration is now plus the chosen provider's default timeout. With SimpleInMemoryCache's
     * 2*60*1000 = 120000 ms, a call at 1,000,000 ms stores an expiry of 1,120,000 ms. That
     * provider skips a new key once it holds 10000 entries, so a set does not guarantee a later
     * hit.
     */
    public void set(String cacheKey, String itemKey, Object item) throws TimeoutException
    {
        validateKeys(cacheKey, itemKey);

        ICacheProvider cache = getCache(cacheKey);
        if (cache != null)
        {
            cache.set(cacheKey, itemKey, item, new Date(System.currentTimeMillis() + cache.getDefaultTimeoutMillis()));
        }
    }

    public void setBytes(String cacheKey, String itemKey, byte[] item) throws TimeoutException
    {
        validateKeys(cacheKey, itemKey);

        ICacheProvider cache = getCache(cacheKey);
        if (cache != null)
        {
            cache.setBytes(cacheKey, itemKey, item, new Date(System.currentTimeMillis() + cache.getDefaultTimeoutMillis()));
        }
    }

	/**
	 * The caller's expiration is checked by validateExpiration before routing, so a null or past
	 * date throws and nothing is stored.
	 */
	public void setBytesWithExpiration(String cacheKey, String itemKey, byte[] item, Date expiration)
            throws TimeoutException
    {
        validateKeys(cacheKey, itemKey);

        validateExpiration(expiration);

        ICacheProvider cache = getCache(cacheKey);
        if (cache != null)
        {
            cache.setBytes(cacheKey, itemKey, item, expiration);
        }
    }

    /**
     * Registering the same key again replaces its earlier affinity. The change only steers later
     * calls; items already stored in the old provider stay there and are not found through the new
     * route.
     */
    public void setCacheAffinity(String cacheKey, CacheAffinity affinity) throws IllegalStateException,
            IllegalArgumentException
    {
        // Validate the parameters
        if (cacheKey == null)
        {
            throw new IllegalArgumentException("cacheKey must not be null");
        }

        if (affinity == null)
        {
            throw new IllegalArgumentException("affinity must not be null");
        }

        if (cacheKey.length() > 64)
        {
            throw CacheKeyException.CacheKeyTooLong(cacheKey);
        }

        synchronized(this.affinityMap)
        {
            this.affinityMap.put(cacheKey, affinity);
        }
    }
    
    private void setDistributedOnlyCacheProvider(ICacheProvider distributedCacheProvider)
    {
        synchronized (this)
        {
            this.distributedCacheProvider = distributedCacheProvider;
        }
    }
    
    private void setLocalOnlyCacheProvider(ICacheProvider localOnlyCacheProvider)
    {
        synchronized (this)
        {
            this.localOnlyCacheProvider = localOnlyCacheProvider;
        }
    }

    public void setWithExpiration(String cacheKey, String itemKey, Object item, Date expiration) throws TimeoutException
    {
        validateKeys(cacheKey, itemKey);
        validateExpiration(expiration);

        ICacheProvider cache = getCache(cacheKey);
        if (cache != null)
        {
            cache.set(cacheKey, itemKey, item, expiration);
        }
    }

    /**
     * Unlike set, SimpleInMemoryCache only replaces a key that is already present, notifying an
     * ICachedItem old value through expired(). Updating an absent key, including one already
     * purged, does nothing.
     */
    public void update(String cacheKey, String itemKey, Object item) throws TimeoutException
    {
        validateKeys(cacheKey, itemKey);

        ICacheProvider cache = getCache(cacheKey);
        if (cache != null)
        {
            cache.update(cacheKey, itemKey, item, new Date(System.currentTimeMillis() + cache.getDefaultTimeoutMillis()));
        }
    }

    public void updateBytes(String cacheKey, String itemKey, byte[] item) throws TimeoutException
    {
        validateKeys(cacheKey, itemKey);

        ICacheProvider cache = getCache(cacheKey);
        if (cache != null)
        {
            cache.updateBytes(cacheKey, itemKey, item, new Date(System.currentTimeMillis() + cache.getDefaultTimeoutMillis()));
        }
    }

	public void updateBytesWithExpiration(String cacheKey, String itemKey, byte[] item, Date expiration)
            throws TimeoutException
    {
        validateKeys(cacheKey, itemKey);

        validateExpiration(expiration);

        ICacheProvider cache = getCache(cacheKey);
        if (cache != null)
        {
            cache.updateBytes(cacheKey, itemKey, item, expiration);
        }
    }

	public void updateWithExpiration(String cacheKey, String itemKey, Object item, Date expiration)
            throws TimeoutException
    {
        validateKeys(cacheKey, itemKey);

        validateExpiration(expiration);

        ICacheProvider cache = getCache(cacheKey);
        if (cache != null)
        {
            cache.update(cacheKey, itemKey, item, expiration);
        }
    }

    // -------------------------------------------------------------------------------------------
    // --- Validation methods ----------------------------------------------------------------
    // -------------------------------------------------------------------------------------------

	public void validateExpiration(Date expiration)
    {
        // Validate that the expiration is not null
        if (expiration == null)
        {
            throw CacheExpirationException.ExpirationNull();
        }

        // Validate that the expiration is not before current time
        Date now = new Date(System.currentTimeMillis());
        // before is strict, so an expiration equal to the current millisecond passes. For example,
        // with now at 5000 ms, 5000 is accepted and 4999 is rejected.
        if (expiration.before(now))
        {
            throw CacheExpirationException.ExpirationBeforeNow(expiration);
        }
    }

    /**
     * Validates that the cache and item keys are not null and do not exceed maximum lengths.
     * 
     * @param cacheKey
     *            the cache key
     * @param itemKey
     *            the item key
     */
    private void validateKeys(String cacheKey, String itemKey)
    {
        // Validate that the keys are not null
        if (cacheKey == null)
        {
            // The null checks run before the length checks so the length() calls below cannot
            // throw NullPointerException.
            throw new IllegalArgumentException("cacheKey must not be null");
        }

        if (itemKey == null)
        {
            throw new IllegalArgumentException("itemKey must not be null");
        }

        // Validate that the cache key is not too long
        if (cacheKey.length() > 64)
        {
            throw CacheKeyException.CacheKeyTooLong(cacheKey);
        }

        // Validate that the item key is not too long
        if (itemKey.length() > 186)
        {
            // Item keys may hold up to 186 characters. Since SimpleInMemoryCache joins keys as
            // cacheKey::itemKey, the longest merged key is 64 + 2 + 186 = 252 characters.
            throw CacheKeyException.ItemKeyTooLong(itemKey);
        }
    }
}
