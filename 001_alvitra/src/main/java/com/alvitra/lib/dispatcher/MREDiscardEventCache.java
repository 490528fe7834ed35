/*
 * Cache that keeps the earliest events: once full, new arrivals are silently dropped, and
 * shrinking removes entries from the tail, newest first.
 */
package com.alvitra.lib.dispatcher;

import com.alvitra.lib.filter.Filter;
import com.alvitra.sdo.enums.CacheThresholdAction;

/**
 * Event cache implementation supports Most-Recently-Arrived as
 * MRE_DISCARD threshold policy.
 * 
 * @see com.alvitra.sdo.enums.CacheThresholdAction#MRE_DISCARD
 * 
 */
public class MREDiscardEventCache extends EventCache {
	
//================================================================================
//	Constructors
//================================================================================
	
	MREDiscardEventCache(Filter eventFilter, int cacheSize, boolean createQueue) throws EventDispatcherException {
		super(eventFilter, cacheSize, createQueue);
	}
	
//================================================================================
//	EventCache implementation
//================================================================================
	
	@Override
	public CacheThresholdAction getThresholdAction() {
		return ( CacheThresholdAction.MRE_DISCARD );
	}
	
	@Override
	void addEvent(Object event) {
		// With maxSize 3 holding [a, b, c], adding d leaves the list unchanged.
		if (maxSize <= 0 || events.size() < maxSize) {
			events.addLast(event);
		}
	}

	@Override
	void removeRedundantEvents(int redundantEventsNumber) {
		for (int i = 0; i < redundantEventsNumber; i++) {
			// Called by setMaxSize with the surplus; 5 events [a, b, c, d, e] cut to maxSize 2
			// removes e, d and c, leaving [a, b].
			events.removeLast();
		}
	}
	
//================================================================================
//	Overridden methods
//================================================================================

	@Override
	public MREDiscardEventCache clone() {
		// Covariant clone so callers avoid a cast.
		return ( (MREDiscardEventCache)super.clone() );
	}	
}
