/*
 * Adapts the two-key SimpleInMemoryCache to the single-key ICacheProvider. Each method passes its
 * key on as the item key under the fixed cache key CACHE_KEY_ANY, so every item of the provider
 * shares one key space. Each method is a single call to the inherited method of the same name,
 * with the expiration passed unchanged.
 */
package com.ibm.team.jfs.app.cache.provider.local;

import com.ibm.team.jfs.app.cache.ICacheProvider;
import com.ibm.team.jfs.internal.app.cache.simple.SimpleInMemoryCache;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

/**
 * The local in-memory provider: a {@link SimpleInMemoryCache} whose items are all stored under
 * the cache key <code>CACHE_KEY_ANY</code>.
 */
public class LocalMemcacheProvider extends SimpleInMemoryCache implements ICacheProvider {

    public Object get(String key) throws TimeoutException {
        return get(CACHE_KEY_ANY, key);
    }

    public byte[] getBytes(String key) throws TimeoutException {
        return getBytes(CACHE_KEY_ANY, key);
    }

    public void set(String key, Object item, Date expiration) throws TimeoutException {
        set(CACHE_KEY_ANY, key, item, expiration);
    }

    public void setBytes(String key, byte[] item, Date expiration) throws TimeoutException {
        setBytes(CACHE_KEY_ANY, key, item, expiration);
    }

    /**
     * ICacheProvider's rule that update does not insert an absent item rests wholly on the
     * inherited update.
     */
    public void update(String key, Object item, Date expiration) throws TimeoutException {
        update(CACHE_KEY_ANY, key, item, expiration);
    }

    public void updateBytes(String key, byte[] item, Date expiration) throws TimeoutException {
        updateBytes(CACHE_KEY_ANY, key, item, expiration);
    }

    public Object remove(String key) throws TimeoutException {
        return remove(CACHE_KEY_ANY, key);
    }

    public byte[] removeBytes(String key) throws TimeoutException {
        return removeBytes(CACHE_KEY_ANY, key);
    }
}
