package com.ibm.team.jfs.internal.app.cache.simple;

import java.lang.ref.WeakReference;
import java.sql.Date;

/**
 * Cache entries that provide a weak reference to a cached entry.
 */
class SimpleMemoryCacheEntry
{
	/**
	 * Weak reference so unpinned items can be reclaimed by the garbage collector; a null item
	 * leaves this null and get() returns null.
	 */
	private WeakReference<Object> reference = null;
	private Object stickyReference = null;
	private Date expiration = null;
	
	SimpleMemoryCacheEntry(Object item, Date expiration)
	{
		if (item != null)
		{
			this.reference = new WeakReference<Object>(item);
			
			// For a managed item, keep a strong reference so that it is not collected
			// while it stays in the cache.
			if (item instanceof ICachedItem)
			{
				// Strong reference only for ICachedItem values, so they live until the entry is
				// dropped and can be told expired().
				this.stickyReference = item;
			}		
		}
		
		this.expiration = expiration;
	}
	
	/**
	 * @return The item contained by this cache entry or <code>null</code> if there is none or it has been collected
	 */
	Object get()
	{
		if (this.reference == null)
		{
			return null;
		}
		
		return this.reference.get();
	}

	/**
	 * Gets the run state of the expire behavior of the underlying cache entry.
	 * @return <code>true</code> when the item has expired. 
	 */
	boolean hasExpired()
	{
		Date now = new Date(System.currentTimeMillis());
		// Strict comparison: an entry is still valid during the exact millisecond of its
		// expiration. A null expiration would throw here.
		return now.after(this.expiration);
	}
	
	/**
	 * Sets the internal store to reference a item. Note that this method
	 * does not alter the expiration characteristics of the cached item.
	 * @param item
	 */
	void set(Object item)
	{
		if (item != null)
		{
			this.reference = new WeakReference<Object>(item);
		}
		else
		{
			this.reference = null;
			// Clearing the item also releases the pin; a non-null item keeps any earlier strong
			// reference.
			this.stickyReference = null;
		}
	}
	
	/**
	 * Checks if the underlying item has been collected by the garbage collector. 
	 * @return <code>true</code> if the underlying item has been collected
	 */
	boolean wasCollected(){
		
		// Check for collection behaviors
		if (this.reference != null && this.reference.get() == null)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Checks if the supplied date would cause the underlying item to be
	 * expired.
	 * @param by Determines if the underlying expiration would occur by a date.
	 * @return <code>true</code> if this entry would expire by the supplied date.
	 */
	boolean willExpireBy(Date by)
	{
		return by.after(this.expiration);
	}
}
