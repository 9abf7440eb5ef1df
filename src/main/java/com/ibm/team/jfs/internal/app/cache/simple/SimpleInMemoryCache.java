package com.ibm.team.jfs.internal.app.cache.simple;

import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Bounded in-memory provider keyed by "cacheKey::itemKey". Entries hold items weakly, so a value
 * can disappear before its expiration unless it is an ICachedItem or sits in the MRU ring of
 * recently read values.
 */
public class SimpleInMemoryCache implements ICacheProvider
{
	private static final int DEFAULT_CACHE_SIZE = 1000;
	private static final int DEFAULT_STICKY_PERCENTAGE = 10;
	/**
	 * Items are stored under the merged key, so a null cacheKey becomes "null::item" and a
	 * cacheKey containing "::" can collide with another pair.
	 */
	private static final String MERGE_KEY = "%s::%s";
	
	private long defaultExpirationMillis = 2 * 60 * 1000L;
	private int maxCacheSize = DEFAULT_CACHE_SIZE;
	
	// --- Internal Cache ----------------------------------------------------------------
	private Map<String, SimpleMemoryCacheEntry> internalCache;
	private final Object internalCacheLock = new Object();
	
	// --- MRU Sticky Cache --------------------------------------------------------------
	private Object[] cacheStickyItems;
	private int maxStickyItems;
	private int currentStickyItem;
	
	public SimpleInMemoryCache()
	{
		// Create the cache data structures
		initialize();
	}
	
	/**
	 * Ring buffer of recently read values; holding a strong reference here keeps weakly referenced
	 * entries alive until the slot is overwritten. Slot 0 is filled last in the first cycle
	 * because the index is advanced before writing.
	 */
	private void addMRU(Object item)
	{
		if (this.cacheStickyItems == null || this.maxStickyItems <= 0)
		{
			return;
		}
		
		if (item == null)
		{
			return;
		}
		
		this.currentStickyItem++;
		
		if (this.currentStickyItem == this.maxStickyItems)
		{
			this.currentStickyItem = 0;
		}
		
		this.cacheStickyItems[this.currentStickyItem] = item;
	}
	
	private int estimateHashedCollectionSize(int capacity)
	{
		if (capacity <= 0)
		{
			return 0;
		}
		
		// Add in an extra slot to avoid resizing and a load factor of 75%
		return ((capacity * 4) / 3) + 1;
	}
	
	public Object get(String cacheKey, String itemKey) throws TimeoutException
	{
        String key = String.format(MERGE_KEY, cacheKey, itemKey);
        
        // Get the entry from the cache and remove it if it has expired
        synchronized(this.internalCacheLock)
        {
            SimpleMemoryCacheEntry entry = this.internalCache.get(key);
            
            if (entry != null)
            {
            	// An expired entry is removed on read and its ICachedItem, if any, is notified; an
            	// entry whose value was collected returns null but stays until purgeExpiredItems.
            	if (!entry.hasExpired())
            	{
            		// Add the entry to the sticky cache
            		Object object = entry.get();
            		addMRU(object);
            		
            		// Return the cached object
            		return object;	            		
            	}
            	
            	// Remove the entry if it has expired
            	removeManagedItem(entry);
                this.internalCache.remove(key);
            }
        }

        return null;
	}

	public byte[] getBytes(String cacheKey, String itemKey) throws TimeoutException
	{
		return (byte[]) get(cacheKey, itemKey);
	}

	public long getDefaultTimeoutMillis() 
	{
		return this.defaultExpirationMillis;
	}
	
	private void initialize()
	{
		this.defaultExpirationMillis = 2 * 60 * 1000L;
		// The effective limit is ten times the default: 10000 entries, with 10000 / 10 = 1000 MRU
		// slots.
		this.maxCacheSize = DEFAULT_CACHE_SIZE * 10;
		
		// Create the internal cache data structure
		int size = estimateHashedCollectionSize(this.maxCacheSize);
		this.internalCache = new HashMap<String, SimpleMemoryCacheEntry>(size);
		
		// Create the sticky MRU data structure
		this.maxStickyItems = this.maxCacheSize / DEFAULT_STICKY_PERCENTAGE;
		this.cacheStickyItems = new Object[this.maxStickyItems];
	}
	
	@Override
	public void purgeAllItems() 
	{
        synchronized(this.internalCacheLock)
        {
            Set<String> set = internalCache.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext())
            {
                String key = iterator.next();
                SimpleMemoryCacheEntry entry = this.internalCache.get(key);
                
                // Remove the entry and the iterator for the entry
                removeManagedItem(entry);
                // Removal goes through the iterator, since removing through the map while
                // iterating would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
	}
	
	@Override
	public void purgeExpiredItems() 
	{
		Date now = new Date(System.currentTimeMillis());
		
        synchronized(this.internalCacheLock)
        {
            Set<String> set = this.internalCache.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext())
            {
                String key = iterator.next();
                SimpleMemoryCacheEntry entry = this.internalCache.get(key);

                // Early expiration determination
                if (entry.willExpireBy(now) || entry.wasCollected())
                {
	                // Remove the entry and the iterator for the entry
	                removeManagedItem(entry);
	                iterator.remove();
                }
            }
        }		
	}
	
	public Object remove(String cacheKey, String itemKey) throws TimeoutException
	{
        String key = String.format(MERGE_KEY, cacheKey, itemKey);
        
        synchronized(this.internalCacheLock)
        {
            SimpleMemoryCacheEntry entry = this.internalCache.remove(key);
            if (entry != null)
            {
            	// When expired, return null
            	if (entry.hasExpired())
            	{
            		// An entry removed while expired is still notified, but the caller gets null,
            		// as if it had been absent.
            		removeManagedItem(entry);
            		return null;
            	}
            	
            	return entry.get();
            }
        }
        
        return null;
	}
	
	public byte[] removeBytes(String cacheKey, String itemKey) throws TimeoutException
	{
		return (byte[]) remove(cacheKey, itemKey);
	}
	
	private void removeManagedItem(SimpleMemoryCacheEntry entry)
	{
		Object object = entry.get();
		if (object instanceof ICachedItem)
		{
			ICachedItem item = (ICachedItem) object;
			item.expired();
		}
	}
	
	public void set(String cacheKey, String itemKey, Object item, Date expiration) throws TimeoutException
	{
        String key = String.format(MERGE_KEY, cacheKey, itemKey);
		
        synchronized(this.internalCacheLock)
        {            
            // If the cache isn't maxed out, or already holds the key, then add or replace the item
            if (this.internalCache.size() < this.maxCacheSize || this.internalCache.containsKey(key))
            {
                SimpleMemoryCacheEntry entry = new SimpleMemoryCacheEntry(item, expiration);
                
                if (this.internalCache.containsKey(key))
                {
                	// Find the existing item and mark it as expired (notify)
                	SimpleMemoryCacheEntry old = this.internalCache.get(key);
                	removeManagedItem(old);
                }
                
                // Push the new item into the cache which replaces any existing
                this.internalCache.put(key, entry);
            }
        }
	}
	
	public void setBytes(String cacheKey, String itemKey, byte[] item, Date expiration) throws TimeoutException
	{
		set(cacheKey, itemKey, item, expiration);
	}
	
	public int size()
	{
		synchronized(this.internalCacheLock)
		{
			return this.internalCache.size();
		}
	}
	
	public void update(String cacheKey, String itemKey, Object item, Date expiration) throws TimeoutException
	{
        String key = String.format(MERGE_KEY, cacheKey, itemKey);
		
        synchronized(this.internalCacheLock)
        {
            // update never inserts; it notifies the old item and then swaps in a new entry with
            // the new expiration.
            if (this.internalCache.containsKey(key))
            {
            	// Find the existing item and mark it as expired (notify)
            	SimpleMemoryCacheEntry old = this.internalCache.get(key);
                removeManagedItem(old);
                
                // Create a new cache entry and push it into the cache
            	SimpleMemoryCacheEntry entry = new SimpleMemoryCacheEntry(item, expiration);
            	this.internalCache.put(key, entry);
            }
        }
	}
	
	public void updateBytes(String cacheKey, String itemKey, byte[] item, Date expiration) throws TimeoutException
	{
		update(cacheKey, itemKey, item, expiration);
	}
}
