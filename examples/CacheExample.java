/*
 * Runs two servers of a cluster against one shared distributed cache provider, each seen through a
 * LayeredCache named "users", so values written on the first server can be read on the second. It
 * then fills a size-limited LayeredCache to show least-recently-used eviction, and ends by trying
 * an expiration that is already past.
 */
import com.ibm.team.jfs.app.cache.CommonCache;
import com.ibm.team.jfs.app.cache.LayeredCache;
import com.ibm.team.jfs.app.cache.provider.local.LocalMemcacheProvider;
import com.ibm.team.jfs.internal.app.cache.CacheExpirationException;

import java.sql.Date;
import java.util.Arrays;

/**
 * Two servers of a cluster sharing one distributed cache, seen through a LayeredCache on each.
 * The shared LocalMemcacheProvider stands in for a cluster-wide cache server.
 */
public class CacheExample {

    public static void main(String[] args) throws Exception {
        LocalMemcacheProvider clusterCache = new LocalMemcacheProvider();
        CommonCache server1 = new CommonCache();
        CommonCache server2 = new CommonCache();
        // Both servers get the same provider object, which is what lets the reads on server2 see
        // what server1 wrote.
        server1.setDistributedCacheProvider(clusterCache);
        server2.setDistributedCacheProvider(clusterCache);

        LayeredCache users1 = new LayeredCache(server1, "users");
        LayeredCache users2 = new LayeredCache(server2, "users");
        byte[] avatar = { 1, 2, 3 };
        users1.set("u1", "alice");
        users1.set("u2", "bob");
        users1.setBytes("u1.avatar", avatar);
        System.out.println("server2 reads u1: " + users2.get("u1"));
        System.out.println("server2 reads u2: " + users2.get("u2"));
        System.out.println("server2 reads u1.avatar: " + Arrays.toString(users2.getBytes("u1.avatar")));

        // The third argument gives room for 2 keys, with no distributed provider behind it.
        LayeredCache recent = new LayeredCache(new CommonCache(), "recent", 2);
        recent.set("a", "first");
        recent.set("b", "second");
        // This read makes "a" the most recently used key. Setting "c" then pushes out "b": the
        // order goes [a,b], then [b,a], then [a,c], so b is expected to print null.
        recent.get("a");
        recent.set("c", "third");
        System.out.println("with room for 2, after reading a and setting c: a=" + recent.get("a") + " b="
                + recent.get("b") + " c=" + recent.get("c"));

        try {
            // The expiration is 60000 ms before now, so CacheExpirationException, a
            // RuntimeException, is thrown before anything is stored.
            users1.setWithExpiration("u3", "carol", new Date(System.currentTimeMillis() - 60000));
        } catch (CacheExpirationException e) {
            System.out.println("an expiration in the past is refused: " + e.getMessage());
        }
    }
}
