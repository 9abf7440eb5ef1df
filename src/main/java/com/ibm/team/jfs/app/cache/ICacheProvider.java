package com.ibm.team.jfs.app.cache;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

/**
 * A cache provider that stores items under a single key; {@link CommonCache} hands it the cache
 * key and the item key merged into one.
 */
public interface ICacheProvider {

    public Object get(String key) throws TimeoutException;

    public byte[] getBytes(String key) throws TimeoutException;

    public void set(String key, Object item, Date expiration) throws TimeoutException;

    public void setBytes(String key, byte[] item, Date expiration) throws TimeoutException;

    /**
     * Replaces an existing item; an absent item is not inserted.
     */
    public void update(String key, Object item, Date expiration) throws TimeoutException;

    public void updateBytes(String key, byte[] item, Date expiration) throws TimeoutException;

    public Object remove(String key) throws TimeoutException;

    public byte[] removeBytes(String key) throws TimeoutException;

    /**
     * Empties the provider, so its size drops to 0.
     */
    public void purgeAllItems();

    /**
     * Drops only items past their expiration. An item set without one stays.
     */
    public void purgeExpiredItems();

    /**
     * @return the time to live of an item set without an expiration
     */
    public long getDefaultTimeoutMillis();
}
