/*
 * Wraps an event with its consumer name and a process-wide unique id, which matches a client
 * confirmation to its waiter. Ids start at 0 and rise by one under a class-level lock.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.sdo.CloneableDataObject;

public class HTTPEventTransmitter extends CloneableDataObject 
{
	String consumerName = "";
	Object event = null;
	long eventUniqueId;

	private static long eventUniqueIdCounter = 0;
	
	
	public HTTPEventTransmitter( String consumer, Object transmittedEvent ) 
	{
		consumerName = consumer;
		event = transmittedEvent;
		
		eventUniqueId = getNextEventUniqueId();
	}
	
	/**
	 * Leaves the id at 0 and the consumer name empty.
	 */
	public HTTPEventTransmitter()
	{
	}

	public String getConsumerName() 
	{
		return consumerName;
	}
	
	public Object getEvent() 
	{
		return event;
	}
	
	public long getEventUniqueId() 
	{
		return eventUniqueId;
	}	

	private static synchronized long getNextEventUniqueId() 
	{	return eventUniqueIdCounter++;
	}		
}
