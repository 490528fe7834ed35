/*
 * Declares an endpoint view of an event cache: its filter, maximum size and threshold action, plus
 * getSize and getEvents, the only methods here that can throw FabricExchangeException.
 */
package com.alvitra.sef.moderator;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sef.exchange.FabricExchangeException;

import java.util.List;

/**
 * The EventCacheReference interface holds the details of an EventCache.
 */
public interface EventCacheReference extends EndpointReference
{
	public String getName();
	
	public String getEventFilter();
	public int getMaxSize();
	public CacheThresholdAction getThresholdAction();
	public int getSize() throws FabricExchangeException;
	
	public List<ImmutableEventDatagram> getEvents() throws FabricExchangeException;
}	// end EventCacheReference
