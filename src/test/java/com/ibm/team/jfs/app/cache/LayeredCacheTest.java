/*
 * Tests LayeredCache on two CommonCache servers that share one distributed provider, each wrapped
 * under the same name "user". The tests check that a value set on one server is readable on the
 * other and is copied into the reader's first level. They also cover removal from the second
 * level, least-recently-used eviction from a size-limited first level, a second reader waiting on
 * a load already running, and a failed second-level read that surfaces its TimeoutException
 * without blocking a later read.
 */
package com.ibm.team.jfs.app.cache;

import static org.junit.Assert.*;

import com.ibm.team.jfs.app.cache.provider.local.LocalMemcacheProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class LayeredCacheTest {

    private final CommonCache serverA = new CommonCache();
    private final CommonCache serverB = new CommonCache();

    /**
     * Both servers must get the same provider object for values to pass between them.
     */
    private void share(ICacheProvider distributed) {
        serverA.setDistributedCacheProvider(distributed);
        serverB.setDistributedCacheProvider(distributed);
    }

    @Test
    public void serversShareTheSecondLevel() throws Exception {
        share(new LocalMemcacheProvider());
        LayeredCache a = new LayeredCache(serverA, "user");
        LayeredCache b = new LayeredCache(serverB, "user");
        byte[] bytes = { 1, 2 };

        a.set("u1", "alice");
        a.setBytes("b1", bytes);
        assertEquals("alice", b.get("u1"));
        assertArrayEquals(bytes, b.getBytes("b1"));
        // After b's reads the values sit under b's CACHE_KEY_L1 in serverB, so a second-level hit
        // fills the reader's first level.
        assertEquals("alice", serverB.get(b.CACHE_KEY_L1, "u1"));
        assertArrayEquals(bytes, serverB.getBytes(b.CACHE_KEY_L1, "b1"));

        a.remove("u1");
        // Removing through a clears the second-level entry that serverB sees. B's first level is
        // not checked.
        assertNull(serverB.get(b.CACHE_KEY_L2, "u1"));
    }

    @Test
    public void lruDropsTheLeastRecentlyUsedKeyFromL1() throws Exception {
        // With room for 2, the order goes [a,b], then [b,a] after reading a, then [a,c] after
        // setting c. There is no distributed provider here, so b is gone entirely.
        LayeredCache cache = new LayeredCache(serverA, "user", 2);
        cache.set("a", "1");
        cache.set("b", "2");
        assertEquals("1", cache.get("a"));
        cache.set("c", "3");
        assertNull(cache.get("b"));
        assertEquals("1", cache.get("a"));
        assertEquals("3", cache.get("c"));
    }

    @Test
    public void concurrentMissWaitsForTheLoadingThread() throws Exception {
        // Each distributed read takes 300 ms. The second get starts 50 ms into the first one's
        // load, and both are expected to return the loaded value.
        share(new LocalMemcacheProvider() {
            @Override
            public Object get(String key) throws TimeoutException {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.get(key);
            }
        });
        new LayeredCache(serverA, "user").set("u1", "alice");
        final LayeredCache b = new LayeredCache(serverB, "user");

        ExecutorService threads = Executors.newFixedThreadPool(2);
        Future<Object> first = threads.submit(() -> b.get("u1"));
        Thread.sleep(50);
        Future<Object> second = threads.submit(() -> b.get("u1"));
        assertEquals("alice", first.get());
        assertEquals("alice", second.get());
        threads.shutdown();
    }

    @Test
    public void aFailedSecondLevelReadLeavesAMiss() throws Exception {
        share(new LocalMemcacheProvider() {
            // Only the first distributed read throws. Later reads go through to the stored item.
            boolean failed;

            @Override
            public Object get(String key) throws TimeoutException {
                if (!failed) {
                    failed = true;
                    throw new TimeoutException();
                }
                return super.get(key);
            }
        });
        new LayeredCache(serverA, "user").set("u1", "alice");
        final LayeredCache b = new LayeredCache(serverB, "user");
        try {
            b.get("u1");
            fail();
        } catch (TimeoutException expected) {
        }

        // The retry runs on another thread with a 1 s limit, so the test fails rather than hangs
        // if the failed read left the key blocked.
        ExecutorService threads = Executors.newSingleThreadExecutor();
        assertEquals("alice", threads.submit(() -> b.get("u1")).get(1, TimeUnit.SECONDS));
        threads.shutdown();
    }
}
