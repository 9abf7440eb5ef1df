/*
 * Tests the public CommonCache: object and byte operations on a single cache, expiration checks,
 * and routing of REMOTE_ONLY cache keys to a distributed provider shared by two caches. It also
 * covers purging and flushing of the local and distributed providers. Items are kept locally
 * unless a cache key's affinity sends them to the distributed provider, so the assertions compare
 * what each provider and each cache can see.
 */
package com.ibm.team.jfs.app.cache;

import static org.junit.Assert.*;

import com.ibm.team.jfs.app.cache.ICache.CacheAffinity;
import com.ibm.team.jfs.app.cache.provider.local.LocalMemcacheProvider;
import com.ibm.team.jfs.internal.app.cache.CacheExpirationException;

import java.sql.Date;
import java.util.Arrays;

import org.junit.Test;

public class CommonCacheTest {

    /**
     * JUnit creates a new test instance for each test method, so each test starts with an empty
     * cache.
     */
    private final CommonCache cache = new CommonCache();

    @Test
    public void setGetUpdateRemoveObjectsAndBytes() throws Exception {
        cache.set("users", "u1", "alice");
        assertEquals("alice", cache.get("users", "u1"));
        cache.update("users", "u1", "bob");
        assertEquals("bob", cache.get("users", "u1"));
        assertEquals("bob", cache.remove("users", "u1"));
        assertNull(cache.get("users", "u1"));

        // Updating an absent item does not insert it, so u2 stays absent.
        cache.update("users", "u2", "carol");
        assertNull(cache.get("users", "u2"));

        byte[] bytes = { 1, 2 };
        byte[] other = { 3 };
        cache.setBytes("users", "b", bytes);
        cache.updateBytes("users", "b", other);
        assertArrayEquals(other, cache.getBytes("users", "b"));
        assertArrayEquals(other, cache.removeBytes("users", "b"));
        assertNull(cache.getBytes("users", "b"));

        // A null cache key or a null item key is refused with IllegalArgumentException, not
        // treated as a miss.
        try {
            cache.set(null, "u1", "alice");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            cache.get("users", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void expirationIsKeptAndChecked() throws Exception {
        byte[] bytes = { 1 };
        // All three expirations are 100 ms ahead. The 200 ms sleep leaves a margin, and the value
        // read before it shows the update replaced the item without dropping it.
        cache.setWithExpiration("users", "u1", "alice", in(100));
        cache.setBytesWithExpiration("users", "b", bytes, in(100));
        cache.updateWithExpiration("users", "u1", "bob", in(100));
        assertEquals("bob", cache.get("users", "u1"));
        Thread.sleep(200);
        assertNull(cache.get("users", "u1"));
        assertNull(cache.getBytes("users", "b"));

        // A null expiration and one 1000 ms in the past are both refused, and the loop checks each
        // through an object set and a byte update.
        for (Date expiration : Arrays.asList(null, in(-1000))) {
            try {
                cache.setWithExpiration("users", "u1", "alice", expiration);
                fail();
            } catch (CacheExpirationException expected) {
            }
            try {
                cache.updateBytesWithExpiration("users", "b", bytes, expiration);
                fail();
            } catch (CacheExpirationException expected) {
            }
        }
        // u1 expired above, and the refused sets stored nothing in its place.
        assertNull(cache.get("users", "u1"));
    }

    @Test
    public void remoteOnlyKeysGoToTheDistributedProvider() throws Exception {
        assertEquals(CacheAffinity.UNSPECIFIED, cache.getCacheAffinity("shared"));
        // With no distributed provider set, the cache reports itself as not distributed.
        assertFalse(cache.isDistributed());

        LocalMemcacheProvider distributed = new LocalMemcacheProvider();
        CommonCache other = new CommonCache();
        cache.setDistributedCacheProvider(distributed);
        other.setDistributedCacheProvider(distributed);
        assertTrue(cache.isDistributed());
        // Each server gets the same affinity for "shared", so both send that key to the
        // distributed provider.
        for (CommonCache server : Arrays.asList(cache, other)) {
            server.setCacheAffinity("shared", CacheAffinity.REMOTE_ONLY);
        }
        assertEquals(CacheAffinity.REMOTE_ONLY, cache.getCacheAffinity("shared"));

        cache.set("shared", "k", "remote");
        cache.set("mine", "k", "local");
        // "mine" keeps the default UNSPECIFIED affinity and stays in the first cache's local
        // provider. The distributed provider therefore holds only the one "shared" item.
        assertEquals("remote", other.get("shared", "k"));
        assertNull(other.get("mine", "k"));
        assertEquals(1, distributed.size());
    }

    @Test
    public void purgeAndFlushEmptyTheProviders() throws Exception {
        LocalMemcacheProvider local = new LocalMemcacheProvider();
        LocalMemcacheProvider distributed = new LocalMemcacheProvider();
        cache.setLocalCacheProvider(local);
        cache.setDistributedCacheProvider(distributed);
        cache.setCacheAffinity("shared", CacheAffinity.REMOTE_ONLY);

        // "old" expires after 50 ms and the sleep lasts 100 ms. The purge should leave "new"
        // locally and "z" remotely, one item in each provider.
        cache.setWithExpiration("users", "old", "x", in(50));
        cache.set("users", "new", "y");
        cache.set("shared", "k", "z");
        Thread.sleep(100);
        cache.purgeExpiredItems();
        assertEquals(1, local.size());
        assertEquals(1, distributed.size());

        cache.purgeAllItems();
        assertEquals(0, local.size());
        assertEquals(0, distributed.size());

        cache.set("users", "new", "y");
        // After the flush the cache still answers reads, with a miss, and no longer reports itself
        // as distributed.
        cache.flushCacheProviders();
        assertNull(cache.get("users", "new"));
        assertFalse(cache.isDistributed());
    }

    /**
     * Negative millis give a date in the past.
     */
    private static Date in(long millis) {
        return new Date(System.currentTimeMillis() + millis);
    }
}
