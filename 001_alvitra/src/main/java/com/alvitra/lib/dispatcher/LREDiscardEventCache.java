/*
 * Cache that keeps the most recent events: at capacity, each add evicts the oldest entry from the
 * head before appending to the tail, and shrinking also trims from the head.
 */
package com.alvitra.lib.dispatcher;

import com.alvitra.lib.filter.Filter;
import com.alvitra.sdo.enums.CacheThresholdAction;

/**
 * Event cache implementation supports Least-Recently-Arrived as
 * LRE_DISCARD threshold policy.
 * 
 * @see com.alvitra.sdo.enums.CacheThresholdAction#LRE_DISCARD
 * 
 */
public class LREDiscardEventCache extends EventCache {
	
//================================================================================
//	Constructors
//================================================================================
	
	LREDiscardEventCache(Filter eventFilter, int cacheSize, boolean createQueue) throws EventDispatcherException {
		super(eventFilter, cacheSize, createQueue);
	}
	
//================================================================================
//	EventCache implementation
//================================================================================
	
	@Override
	public CacheThresholdAction getThresholdAction() {
		return ( CacheThresholdAction.LRE_DISCARD );
	}
	
	@Override
	void addEvent(Object event) {
		// With maxSize 3 holding [a, b, c], adding d leaves [b, c, d].
		if (maxSize > 0 && events.size() >= maxSize) {
			events.removeFirst();
		}
		events.addLast(event);
	}

	@Override
	void removeRedundantEvents(int redundantEventsNumber) {
		// Called by setMaxSize with the surplus; 5 events cut to maxSize 2 removes the 3 oldest.
		for (int i = 0; i < redundantEventsNumber; i++) {
			events.removeFirst();
		}
	}
	
//================================================================================
//	Overridden methods
//================================================================================

	@Override
	public LREDiscardEventCache clone() {
		// Covariant clone so callers avoid a cast.
		return ( (LREDiscardEventCache)super.clone() );
	}	
}
