package com.ibm.team.jfs.app.cache;

import java.sql.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Cache wrapper that offers 2-level caching with thread safety and LRU support.
 * Behind the scenes, <code>LayeredCache</code> splits the key space into two, one for local accesses that are faster but limited to this
 * machine's local cache, and one for distributed accesses that cost a bit more in terms of latency but is capable of sharing cached data
 * across all servers for the cluster.
 * You can also limit the number of items in the cache -based on the most recently used items; thus providing LRU support.
 */
public class LayeredCache {
    public final String CACHE_KEY_L1;
    public final String CACHE_KEY_L2;
    public final Object lruLock = new Object();
    public final LRU lru;
    public final int maxItems;

    /**
     * LRU implementation based on almost-empty-generic-maps.
     * The LRU bookkeeping (just the keys) is kept in a simple local map instead of in the cache.
     */
    class LRU extends LinkedHashMap<String, Object> {
        public LRU(int maxItems) {
            // Access order is on, so reads move keys to the tail and the eldest entry is the least
            // recently used.
            super(maxItems + 1, 1f, true);
            // Items can be flagged as "null" because it's just keeping track of keys here.
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            // Evicting the key from the LRU also removes it from L1; L2 keeps its copy.
            if (size() > maxItems) {
                try {
                    // Runs under the LRU monitor and then takes the L1 lock; get() takes the L1
                    // lock before touching the LRU, so the two locks are not always taken in one
                    // order.
                    synchronized (cache.getCacheLock(CACHE_KEY_L1)) {
                        cache.remove(CACHE_KEY_L1, eldest.getKey());
                    }
                } catch (TimeoutException e) {
                    // ignored, the entry is dropped from the LRU anyway
                }
                return true;
            }
            return false;
        }

        public synchronized void sGet(String itemKey) {
            get(itemKey);
        }

        public synchronized void sPut(String itemKey) {
            put(itemKey, null);
        }

        public synchronized void sRemove(String itemKey) {
            remove(itemKey);
        }

        public synchronized void sClear() {
            clear();
        }
    }
    
    private void lruTouch(String itemKey) {
        if (lru != null) lru.sGet(itemKey);
    }
    
    private void lruPut(String itemKey) {
        if (lru != null) lru.sPut(itemKey);
    }

    private void lruRemove(String itemKey) {
        if (lru != null) lru.sRemove(itemKey);
    }

    private void lruPurge() {
        if (lru != null) lru.sClear();
    }

    private final ICache cache;

    /**
     * A wrapper around an <code>ICache</code> instance where LRU is disabled.
     */
    public LayeredCache(ICache cache, String keyPrefix) {
        this(cache, keyPrefix, 0);
    }

    /**
     * @param cache underlying cache implementation
     * @param keyPrefix prefix where key names are derived from
     * @param maxItems sets a limit on the maximum amount of items that can be stored before older items are removed.
     */
    public LayeredCache(ICache cache, String keyPrefix, int maxItems) {
        if (cache == null)
            throw new IllegalArgumentException("cache must not be null"); //$NON-NLS-1$
        if (keyPrefix == null || keyPrefix.length() == 0)
            throw new IllegalArgumentException("keyPrefix must not be null or empty"); //$NON-NLS-1$

        // For example prefix "user" gives "user.LayeredCache.L1" and "user.LayeredCache.L2"; two
        // instances with one prefix share entries.
        this.CACHE_KEY_L1 = keyPrefix + '.' + LayeredCache.class.getSimpleName() + ".L1"; //$NON-NLS-1$
        this.CACHE_KEY_L2 = keyPrefix + '.' + LayeredCache.class.getSimpleName() + ".L2"; //$NON-NLS-1$
        this.cache = cache;
        this.maxItems = maxItems;
        // A maxItems of zero or less turns LRU off, and every lru helper is then a no-op.
        lru = (maxItems > 0) ? new LRU(maxItems) : null;

        // FIXME: set cache affinity for user of cache instead of setting it internally in LayeredCache - internally it belongs to L1 and L2
        cache.setCacheAffinity(CACHE_KEY_L1, ICache.CacheAffinity.LOCAL_ONLY);
        // The affinity map is shared, so this overrides any affinity set for this key by another
        // user of the same ICache.
        cache.setCacheAffinity(CACHE_KEY_L2, ICache.CacheAffinity.REMOTE_ONLY);
    }

    public ICache getCache() {
        return cache;
    }

    /**
     * Same as the underlying <code>ICache.get</code> except this is without any cacheKey name.
     */
    public Object get(String itemKey) throws TimeoutException {
        lruTouch(itemKey);

        Object item = null;
        CacheFuture future = null;

        // Holding the L1 lock makes the check and the placeholder insert one step, so only one
        // thread per key loads from L2.
        synchronized (cache.getCacheLock(CACHE_KEY_L1)) {
            item = cache.get(CACHE_KEY_L1, itemKey);
            if (item == null && cache.isDistributed()) {
                // The placeholder sits in L1 while L2 is read; concurrent get() calls wait on it
                // for the loaded value.
                future = new CacheFuture(null);
                cache.set(CACHE_KEY_L1, itemKey, future);
            }
        }

        // L2 is read outside the lock so others are not blocked on the distributed fetch.
        if (future != null) {
            try {
                item = cache.get(CACHE_KEY_L2, itemKey);
            } finally {
                // Refresh value in L1 from L2; a failed read leaves a miss in place of the placeholder
                cache.set(CACHE_KEY_L1, itemKey, item);
                // Release The item object to anyone waiting on the future to complete
                future.complete(item);
            }
        } else if (item instanceof CacheFuture) {
            try {
                item = ((CacheFuture) item).get();
            } catch (InterruptedException e) {
                // An interrupted waiter stops waiting and sees a miss
                Thread.currentThread().interrupt();
                item = null;
            } catch (ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }

        // On a local-only cache a miss returns null with no placeholder set.
        return item;
    }

    /**
     * Same as the underlying <code>ICache.getBytes</code> except this is without any cacheKey name.
     */
    public byte[] getBytes(String itemKey) throws TimeoutException {
        lruTouch(itemKey);

        byte[] item = cache.getBytes(CACHE_KEY_L1, itemKey);
        // Unlike get(), this has no placeholder, so concurrent misses may each read L2.
        if (item == null && cache.isDistributed()) {
            item = cache.getBytes(CACHE_KEY_L2, itemKey);
            // Refresh value in L1 from L2
            if (item != null) {
                cache.setBytes(CACHE_KEY_L1, itemKey, item);
            }
        }
        return item;
    }
    
    /**
     * Same as <code>ICache.purgeAllItems</code>.
     * @see ICache
     */
    public void purgeAllItems() {
        // The LRU is cleared along with the cache; purgeExpiredItems leaves it alone, so it may
        // still hold keys whose entries have expired.
        lruPurge();
        cache.purgeAllItems();
    }

    /**
     * Same as <code>ICache.purgeExpiredItems</code>.
     * @see ICache
     */
    public void purgeExpiredItems() {
        // Do not flush LRU for this one
        cache.purgeExpiredItems();
    }
    
    /**
     * Same as the underlying <code>ICache.remove</code> except this is without any cacheKey name.
     */
    public Object remove(String itemKey) throws TimeoutException {
        lruRemove(itemKey);

        Object item = cache.remove(CACHE_KEY_L1, itemKey);
        if (cache.isDistributed()) {
            // If distributed, also remove anything stored in L2
            cache.remove(CACHE_KEY_L2, itemKey);
        }

        return item;
    }

    /**
     * Same as the underlying <code>ICache.removeBytes</code> except this is without any cacheKey name.
     */
    public byte[] removeBytes(String itemKey) throws TimeoutException {
        lruRemove(itemKey);

        byte[] item = cache.removeBytes(CACHE_KEY_L1, itemKey);
        if (cache.isDistributed()) {
            cache.removeBytes(CACHE_KEY_L2, itemKey);
        }

        return item;
    }

    /**
     * Same as the underlying 3 parameter <code>ICache.set</code> except this is without any cacheKey name.
     */
    public void set(String itemKey, Object item) throws TimeoutException {
        // Only set methods add keys to the LRU; update methods only touch them, so updated keys
        // not in the LRU are not counted.
        lruPut(itemKey);

        // L1 is written first, so a failure writing L2 leaves the local copy newer than the shared
        // one.
        cache.set(CACHE_KEY_L1, itemKey, item);
        if (cache.isDistributed()) {
            cache.set(CACHE_KEY_L2, itemKey, item);
        }
    }

    /**
     * Same as the underlying 3 parameter <code>ICache.setBytes</code> except this is without any cacheKey name.
     */
    public void setBytes(String itemKey, byte[] item) throws TimeoutException {
        lruPut(itemKey);

        cache.setBytes(CACHE_KEY_L1, itemKey, item);
        if (cache.isDistributed()) {
            cache.setBytes(CACHE_KEY_L2, itemKey, item);
        }
    }

    /**
     * Same as the underlying <code>ICache.setBytesWithExpiration</code> except this is without any cacheKey name.
     * @see ICache
     */
    public void setBytesWithExpiration(String itemKey, byte[] item, Date expiration) throws TimeoutException {
        lruPut(itemKey);

        cache.setBytesWithExpiration(CACHE_KEY_L1, itemKey, item, expiration);
        if (cache.isDistributed()) {
            cache.setBytesWithExpiration(CACHE_KEY_L2, itemKey, item, expiration);
        }
    }

    /**
     * Same as the underlying <code>ICache.setWithExpiration</code> except this is without any cacheKey name.
     */
    public void setWithExpiration(String itemKey, Object item, Date expiration) throws TimeoutException {
        lruPut(itemKey);

        cache.setWithExpiration(CACHE_KEY_L1, itemKey, item, expiration);
        if (cache.isDistributed()) {
            cache.setWithExpiration(CACHE_KEY_L2, itemKey, item, expiration);
        }
    }

    /**
     * Same as the underlying 3 parameter <code>ICache.update</code> except this is without any cacheKey name.
     */
    public void update(String itemKey, Object item) throws TimeoutException {
        lruTouch(itemKey);

        cache.update(CACHE_KEY_L1, itemKey, item);
        if (cache.isDistributed()) {
            cache.update(CACHE_KEY_L2, itemKey, item);
        }
    }

    /**
     * Same as the underlying 3 parameter <code>ICache.updateBytes</code> except this is without any cacheKey name.
     */
    public void updateBytes(String itemKey, byte[] item) throws TimeoutException {
        lruTouch(itemKey);
        cache.updateBytes(CACHE_KEY_L1, itemKey, item);
        if (cache.isDistributed()) {
            cache.updateBytes(CACHE_KEY_L2, itemKey, item);
        }
    }

    /**
     * Same as the underlying <code>ICache.updateBytesWithExpiration</code> except this is without any cacheKey name.
     * @see ICache
     */
    public void updateBytesWithExpiration(String itemKey, byte[] item, Date expiration) throws TimeoutException {
        lruTouch(itemKey);

        cache.updateBytesWithExpiration(CACHE_KEY_L1, itemKey, item, expiration);
        if (cache.isDistributed()) {
            cache.updateBytesWithExpiration(CACHE_KEY_L2, itemKey, item, expiration);
        }
    }

    /**
     * Same as the underlying <code>ICache.updateWithExpiration</code> except this is without any cacheKey name.
     */
    public void updateWithExpiration(String itemKey, Object item, Date expiration) throws TimeoutException {
        lruTouch(itemKey);

        cache.updateWithExpiration(CACHE_KEY_L1, itemKey, item, expiration);
        if (cache.isDistributed()) {
            cache.updateWithExpiration(CACHE_KEY_L2, itemKey, item, expiration);
        }
    }
}
