package com.alvitra.sef;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sef.exchange.FabricExchangeException;

import java.util.List;

/**
 * Interface EventCache  
 * defines the contract for the Fabric Event Cache component. 
 *
 * Event cache is an area in Event Bus space used to store Events 
 * according to specific criteria driven by the event filter bound to the cache. 
 * Event cache behaves according its limits: 
 * <li>Maximum cache size and counter of Events in the cache.
 * <li>Threshold action that defines an action attached to a maximum cache size.
 * <p>
 * Eviction of the Events from the cache is completely user managed.
 *   
 *
 */
public interface EventCache
{
	/**
	 * Returns Event Filter defining all or  
	 * a subset of registered EventFabric Interface Elements 
	 * for caching.
	 * 
	 * @return	Event Filter defining all or a subset of 
	 * registered EventFabric Interface Elements for caching.
	 */
	public String getEventFilter();
	
	/**
	 * Returns maximum number of events to accumulate in the cache.
	 * 
	 * @return	maximum number of events cached or any negative number that 
	 * means that cache is unlimited.
	 */	
	public int getMaxSize();

	/**
	 * Sets maximum number of the events to accumulate in cache.
	 *
	 * @param maxSize an integer defining maximum queue depth,
	 * 		  negative number means that cache depth is unlimited
	 * 
	 * @throws FabricEventDispatcherException if dispatcher error occurs
	 * @throws FabricExchangeException if Exchange error occurs
	 */
	public void setMaxSize(
		int maxSize) throws FabricEventDispatcherException, FabricExchangeException;
	
	/**
	 * Returns {@link CacheThresholdAction}
	 * 
	 * @return	{@link CacheThresholdAction} to perform when cache size reaches maximum 
	 */
	public CacheThresholdAction getThresholdAction();
	
	/**
	 * Returns current cache size defined as number of the events 
	 * cached in the Event Cache
	 * 
	 * @return	current size of the event cache
	 * 			A nonnegative integer number
	 * @throws FabricExchangeException if Exchange error occurs
	 */
	public int getSize() throws FabricExchangeException;
	
	/**
	 * Returns a list of the Events in an Event cache.
	 * 
	 * @return	a list of the Events in an Event Cache.
	 * @throws FabricExchangeException if Exchange error occurs
	 */
	public List<ImmutableEventDatagram> getEvents() throws FabricExchangeException;

	/**
	 * Clears Event cache.
	 * 
	 * @throws FabricExchangeException if Exchange error occurs
	 * 
	 */	
	public void clear() throws FabricExchangeException;
}
