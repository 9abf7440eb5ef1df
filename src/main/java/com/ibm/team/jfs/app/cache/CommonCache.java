/*
 * CommonCache keeps two cache providers, one local and one distributed, and sends each call to one
 * of them according to the affinity registered for its cacheKey. Item keys are prefixed with the
 * cacheKey before they reach a provider. Both providers are created lazily: the local one becomes
 * a new LocalMemcacheProvider, and a missing distributed one falls back to the local one, so until
 * a distributed provider is set both names point at one object. Each provider reference is guarded
 * by its own lock object, and the affinity map is guarded by synchronizing on the map itself.
 */
package com.ibm.team.jfs.app.cache;

import com.ibm.team.jfs.app.cache.provider.local.LocalMemcacheProvider;
import com.ibm.team.jfs.internal.app.cache.CacheExpirationException;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Caching implementation (non-user visible).
 *
 */
public class CommonCache implements ICache {
    private ICacheProvider localOnlyCacheProvider;
    private Object localOnlyCacheProviderLock = new Object();
    private ICacheProvider distributedCacheProvider;
    private Object distributedCacheProviderLock = new Object();
    /**
     * Maps each cacheKey to its affinity. A key with no entry gets whatever default the calling
     * getCacheAffinity overload supplies.
     */
    private Map<String, CacheAffinity> affinityMap = new HashMap<String, CacheAffinity>(17);

    /**
     * Used by mergeKeys; e.g. cacheKey "p.LayeredCache.L1" and itemKey "x" give
     * "p.LayeredCache.L1::x", which keeps items of different caches apart when they share a
     * provider.
     */
    private static final String MERGE_KEY = "%s::%s"; //$NON-NLS-1$

    @Deprecated
    public void setLocalOnlyCacheProvider(ICacheProvider localCache) {
        setLocalCacheProvider(localCache);
    }

    public void setLocalCacheProvider(ICacheProvider localCache) {
        synchronized (localOnlyCacheProviderLock) {
            // Setting null here resets the slot, so the next getLocalCacheProvider call creates a
            // fresh LocalMemcacheProvider.
            localOnlyCacheProvider = localCache;
        }
    }

    public void setDistributedCacheProvider(ICacheProvider remoteCache) {
        synchronized (distributedCacheProviderLock) {
            // With null, the next getDistributedCacheProvider call aliases the local provider
            // again, and isDistributed turns false.
            distributedCacheProvider = remoteCache;
        }
    }

    /**
     * After this, both providers are rebuilt lazily on next use, with the distributed one aliasing
     * the new local one.
     */
    public void flushCacheProviders() {
        setLocalCacheProvider(null);
        setDistributedCacheProvider(null);
    }

    public Object getCacheLock(String cacheKey) {
        if (cacheKey == null)
            throw new IllegalArgumentException("cacheKey must not be null"); //$NON-NLS-1$

        // Uses the same routing rule as getCache, so the returned lock matches the provider the
        // key's operations go to. Callers can hold it to make a read-then-write on that key's
        // cache atomic against other holders. Holding it also blocks lazy creation or replacement
        // of that provider.
        CacheAffinity affinity = getCacheAffinity(cacheKey, CacheAffinity.LOCAL_ONLY);
        if (affinity.equals(CacheAffinity.REMOTE_ONLY)) {
            return distributedCacheProviderLock;
        }
        else {
            return localOnlyCacheProviderLock;
        }
    }

    private ICacheProvider getCache(String cacheKey) {
        if (cacheKey == null)
            throw new IllegalArgumentException("cacheKey must not be null"); //$NON-NLS-1$

        // An unregistered key defaults to LOCAL_ONLY here, so only an explicit REMOTE_ONLY
        // registration reaches the distributed provider; UNSPECIFIED and LOCAL_ONLY both go local.
        CacheAffinity affinity = getCacheAffinity(cacheKey, CacheAffinity.LOCAL_ONLY);
        ICacheProvider cache = getDistributedCacheProvider();

        if (affinity == CacheAffinity.REMOTE_ONLY && cache != null) {
            return cache;
        }
        else {
            cache = getLocalCacheProvider();
        }

        return cache;
    }

    public Object get(String cacheKey, String itemKey) throws TimeoutException {

        Object entry = null;
        String mergedKey = mergeKeys(cacheKey, itemKey);
        ICacheProvider cache = getCache(cacheKey);
        if (cache != null) {
            entry = cache.get(mergedKey);
        }

        return entry;
    }

    public byte[] getBytes(String cacheKey, String itemKey) throws TimeoutException {

        byte[] entry = null;
        String mergedKey = mergeKeys(cacheKey, itemKey);
        ICacheProvider cache = getCache(cacheKey);
        if (cache != null) {
            entry = cache.getBytes(mergedKey);
        }

        return entry;
    }

    public CacheAffinity getCacheAffinity(String cacheKey) {
        // The public form defaults to UNSPECIFIED, so callers can tell an unregistered key apart
        // from one registered as LOCAL_ONLY.
        return getCacheAffinity(cacheKey, CacheAffinity.UNSPECIFIED);
    }

    private CacheAffinity getCacheAffinity(String cacheKey, CacheAffinity defaultCacheAffinity) {
        if (cacheKey == null)
            throw new IllegalArgumentException("cacheKey must not be null"); //$NON-NLS-1$

        CacheAffinity affinity = null;
        // HashMap is not thread-safe, so every read and write of affinityMap synchronizes on it.
        synchronized (affinityMap) {
            affinity = affinityMap.get(cacheKey);
        }
        if (affinity == null) {
            affinity = defaultCacheAffinity;
        }
        return affinity;
    }

    private ICacheProvider getDistributedCacheProvider() {
        synchronized (distributedCacheProviderLock) {
            // This takes the local lock while holding the distributed lock, so nested locking runs
            // distributed first, then local. Any new code that takes both locks must keep that
            // order.
            if (distributedCacheProvider == null) {
                distributedCacheProvider = getLocalCacheProvider();
            }
            return distributedCacheProvider;
        }
    }

    private ICacheProvider getLocalCacheProvider() {
        synchronized (localOnlyCacheProviderLock) {
            if (localOnlyCacheProvider == null) {
                localOnlyCacheProvider = new LocalMemcacheProvider();
            }
            return localOnlyCacheProvider;
        }
    }

    /**
     * When no distributed provider has been set, both variables hold the same provider, and it is
     * purged twice.
     */
    public void purgeAllItems() {
        ICacheProvider distributed = getDistributedCacheProvider();
        purgeAllItems(distributed);
        ICacheProvider local = getLocalCacheProvider();
        purgeAllItems(local);
    }

    private void purgeAllItems(ICacheProvider provider) {
        if (provider == null) return;
        provider.purgeAllItems();
    }
    
    public void purgeExpiredItems() {
        ICacheProvider distributed = getDistributedCacheProvider();
        purgeExpiredItems(distributed);
        ICacheProvider local = getLocalCacheProvider();
        purgeExpiredItems(local);
    }

    private void purgeExpiredItems(ICacheProvider provider) {
        if (provider == null) return;
        provider.purgeExpiredItems();
    }

    public Object remove(String cacheKey, String itemKey) throws TimeoutException {

        String mergedKey = mergeKeys(cacheKey, itemKey);
        ICacheProvider cache = getCache(cacheKey);
        if (cache != null) {
            return cache.remove(mergedKey);
        }

        return null;
    }

    public byte[] removeBytes(String cacheKey, String itemKey) throws TimeoutException {

        String mergedKey = mergeKeys(cacheKey, itemKey);
        ICacheProvider cache = getCache(cacheKey);
        if (cache != null) {
            return cache.removeBytes(mergedKey);
        }
        return null;
    }

    public void set(String cacheKey, String itemKey, Object item) throws TimeoutException {

        String mergedKey = mergeKeys(cacheKey, itemKey);
        ICacheProvider cache = getCache(cacheKey);
        if (cache != null) {
            // Expiration is the time of the call plus the provider's default timeout; e.g. now =
            // 1,000 ms and a default of 60,000 ms give an expiry at 61,000 ms.
            cache.set(mergedKey, item, new Date(System.currentTimeMillis() + cache.getDefaultTimeoutMillis()));
        }
    }

    public void setBytes(String cacheKey, String itemKey, byte[] item) throws TimeoutException {

        String mergedKey = mergeKeys(cacheKey, itemKey);
        ICacheProvider cache = getCache(cacheKey);
        if (cache != null) {
            cache.setBytes(mergedKey, item, new Date(System.currentTimeMillis() + cache.getDefaultTimeoutMillis()));
        }
    }

    public void setBytesWithExpiration(String cacheKey, String itemKey, byte[] item, Date expiration) throws TimeoutException {

        String mergedKey = mergeKeys(cacheKey, itemKey);
        // Validation runs before routing, so a bad expiration throws before any provider is
        // created or touched.
        validateExpiration(expiration);
        ICacheProvider cache = getCache(cacheKey);
        if (cache != null) {
            cache.setBytes(mergedKey, item, expiration);
        }
    }

    /**
     * A later call for the same key replaces the earlier affinity. Items already stored stay in
     * the provider where they were written, so later lookups may miss them.
     */
    public void setCacheAffinity(String cacheKey, CacheAffinity affinity) throws IllegalStateException, IllegalArgumentException {

        if (cacheKey == null)
            throw new IllegalArgumentException("cacheKey must not be null"); //$NON-NLS-1$

        if (affinity == null)
            throw new IllegalArgumentException("affinity must not be null"); //$NON-NLS-1$

        synchronized (affinityMap) {
            affinityMap.put(cacheKey, affinity);
        }
    }

    public void setWithExpiration(String cacheKey, String itemKey, Object item, Date expiration) throws TimeoutException {

        String mergedKey = mergeKeys(cacheKey, itemKey);
        validateExpiration(expiration);
        ICacheProvider cache = getCache(cacheKey);
        if (cache != null) {
            cache.set(mergedKey, item, expiration);
        }
    }

    public void update(String cacheKey, String itemKey, Object item) throws TimeoutException {
        String mergedKey = mergeKeys(cacheKey, itemKey);
        ICacheProvider cache = getCache(cacheKey);
        if (cache != null) {
            // Like set, an update gets a fresh default expiration counted from the time of the
            // call.
            cache.update(mergedKey, item, new Date(System.currentTimeMillis() + cache.getDefaultTimeoutMillis()));
        }
    }

    public void updateBytes(String cacheKey, String itemKey, byte[] item) throws TimeoutException {
        String mergedKey = mergeKeys(cacheKey, itemKey);
        ICacheProvider cache = getCache(cacheKey);
        if (cache != null) {
            cache.updateBytes(mergedKey, item, new Date(System.currentTimeMillis() + cache.getDefaultTimeoutMillis()));
        }
    }

    public void updateBytesWithExpiration(String cacheKey, String itemKey, byte[] item, Date expiration) throws TimeoutException {

        String mergedKey = mergeKeys(cacheKey, itemKey);
        validateExpiration(expiration);
        ICacheProvider cache = getCache(cacheKey);
        if (cache != null) {
            cache.updateBytes(mergedKey, item, expiration);
        }
    }

    public void updateWithExpiration(String cacheKey, String itemKey, Object item, Date expiration) throws TimeoutException {

        String mergedKey = mergeKeys(cacheKey, itemKey);
        validateExpiration(expiration);
        ICacheProvider cache = getCache(cacheKey);
        if (cache != null) {
            cache.update(mergedKey, item, expiration);
        }
    }

    private void validateExpiration(Date expiration) {
        // A null expiration is rejected outright.
        if (expiration == null) {
            throw CacheExpirationException.ExpirationNull();
        }

        Date now = new Date(System.currentTimeMillis());
        // before() is strict, so an expiration equal to the current millisecond passes.
        if (expiration.before(now)) {
            throw CacheExpirationException.ExpirationBeforeNow(expiration);
        }
    }

    /**
     * Rejects null parts before formatting; String.format would otherwise render a null as "null"
     * and silently produce a shared key.
     */
    private String mergeKeys(String cacheKey, String itemKey) {
    		if (cacheKey == null)
    			throw new IllegalArgumentException("cacheKey must not be null"); //$NON-NLS-1$

        if (itemKey == null)
        		throw new IllegalArgumentException("itemKey must not be null"); //$NON-NLS-1$

        return String.format(MERGE_KEY, cacheKey, itemKey);
    }

    public boolean isDistributed() {
        // True only after a distributed provider that is not equal to the local one has been set.
        // The call may also create both providers as a side effect.
        return !getLocalCacheProvider().equals(getDistributedCacheProvider());
    }
}
