/*
 * Tests the internal CommonCache with no providers set, where it still stores items in memory. The
 * tests cover affinity and per-key locks, object and byte operations, expiration, and refusal of
 * overlong keys. They also check that ICachedItem values are told when they are replaced or
 * purged, and that a full store refuses new keys while still replacing one it holds.
 */
package com.ibm.team.jfs.internal.app.cache;

import static org.junit.Assert.*;

import com.ibm.team.jfs.app.cache.ICache.CacheAffinity;
import com.ibm.team.jfs.internal.app.cache.simple.ICachedItem;

import java.sql.Date;

import org.junit.Test;

public class CommonCacheTest
{
    private final CommonCache cache = new CommonCache();

    @Test
    public void operationsOnTheInMemoryProviders() throws Exception
    {
        byte[] bytes = { 1 };
        // No distributed provider is given, yet one REMOTE_ONLY key is enough to make the cache
        // report itself as distributed.
        cache.setCacheAffinity("shared", CacheAffinity.REMOTE_ONLY);
        assertTrue(cache.isDistributed());
        // Different cache keys get different lock monitors.
        assertNotSame(cache.getCacheLock("shared"), cache.getCacheLock("users"));

        cache.set("users", "u1", "alice");
        cache.update("users", "u1", "bob");
        cache.update("users", "u2", "carol");
        cache.setBytes("shared", "b", bytes);
        assertEquals("bob", cache.get("users", "u1"));
        assertNull(cache.get("users", "u2"));
        assertArrayEquals(bytes, cache.getBytes("shared", "b"));
        // "b" was stored under "shared", so the same item key under "users" misses: each cache key
        // has its own items.
        assertNull(cache.getBytes("users", "b"));
        assertEquals("bob", cache.remove("users", "u1"));
        assertNull(cache.get("users", "u1"));

        cache.setWithExpiration("users", "u1", "alice", new Date(System.currentTimeMillis() + 50));
        Thread.sleep(100);
        assertNull(cache.get("users", "u1"));
        try
        {
            cache.setWithExpiration("users", "u1", "alice", new Date(System.currentTimeMillis() - 1000));
            fail();
        }
        catch (CacheExpirationException expected)
        {
        }

        // Flushing drops the items of both kinds, including the one under the REMOTE_ONLY key.
        cache.flushCacheProviders();
        assertNull(cache.getBytes("shared", "b"));
    }

    @Test
    public void overlongKeysAreRefused() throws Exception
    {
        // Each key is padded with one "x", so the test refuses a 65-character cache key and a
        // 187-character item key.
        String key64 = String.format("%064d", 0);
        String key186 = String.format("%0186d", 0);
        try
        {
            cache.set(key64 + "x", "item", "value");
            fail();
        }
        catch (CacheKeyException expected)
        {
        }
        try
        {
            cache.set("users", key186 + "x", "value");
            fail();
        }
        catch (CacheKeyException expected)
        {
        }
    }

    @Test
    public void cachedItemsAreToldWhenReplacedOrPurged() throws Exception
    {
        Item first = new Item();
        Item second = new Item();
        // Setting a second item under the same key calls expired() on the one it replaces, and
        // purgeAllItems does the same for the item left.
        cache.set("users", "u1", first);
        cache.set("users", "u1", second);
        assertTrue(first.expired);
        assertFalse(second.expired);
        cache.purgeAllItems();
        assertTrue(second.expired);
    }

    @Test
    public void aFullProviderStillReplacesAKeyItHolds() throws Exception
    {
        cache.set("users", "u1", "old");
        // Together with u1 this fills the store to 10000 items. The next new key is dropped
        // silently, while u1, which is already held, can still be replaced.
        for (int i = 1; i < 10000; i++)
        {
            cache.set("users", "k" + i, "value");
        }
        cache.set("users", "full", "value");
        assertNull(cache.get("users", "full"));
        cache.set("users", "u1", "new");
        assertEquals("new", cache.get("users", "u1"));
    }

    /**
     * Records the expired() callback so the test can see when the cache lets go of it.
     */
    private static class Item implements ICachedItem
    {
        boolean expired;

        public boolean allowsRemoteCaching()
        {
            return false;
        }

        public void expired()
        {
            expired = true;
        }
    }
}
