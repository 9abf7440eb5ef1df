package com.ibm.team.jfs.internal.app.cache.simple;

/**
 * Interface that provides additional notification methods for managing an object that resides
 * in the cache.
 */
public interface ICachedItem
{
    /**
     * Determines if the item allows remote caching. Remote caching typically implies that values
     * can be marshaled out of the current process and manipulated outside of the JVM.
     * @return <code>true</code> if the item allows remote caching.
     */
	public boolean allowsRemoteCaching();
	
	/**
	 * Marks the item as expired. This is a notification that a item is being discarded and 
	 * the caller should discard any tracking references due to the fact that it will *not* 
	 * stay in cache.
	 */
	public void expired();
}
