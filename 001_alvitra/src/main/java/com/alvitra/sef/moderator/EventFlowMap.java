package com.alvitra.sef.moderator;

import com.alvitra.sdo.CloneableObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The EventFlowMap class holds the additional event information about a FabricNode.
 */
public interface EventFlowMap extends CloneableObject
{

	public String getDomain();
	public String getNodeName();
	
	/**
	 * Keyed per event; existsEventFlows(eventId) tests for a key.
	 */
	public Map<String, ? extends EventFlows> getEventFlows();
	/**
	 * A component can take part in several events, so the flows come back as a list.
	 */
	public List<EventFlows> getComponentEventFlows(String componentName);
	public boolean existsEventFlows(String eventId);
	
	public Date getTimestamp();
	
	/**
	 * Both serialisers declare a checked Exception, so callers must handle failure.
	 */
	public String asXML() throws Exception;
	public String asJSON() throws Exception;
	
	/**
	 * Covariant override, so callers get an EventFlowMap without a cast.
	 */
	public EventFlowMap clone();
	
}	// end EventFlowMap
