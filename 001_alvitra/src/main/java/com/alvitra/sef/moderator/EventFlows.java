package com.alvitra.sef.moderator;

import java.util.List;

/**
 * The EventFlows class holds the additional event information pertaining to a producer/
 * consumer pair.
 */
public interface EventFlows
{

	public String getEventId();
	public String getEventModel();
	
	/**
	 * Source and sink lists for one event id; isEmpty() reports whether this entry has no flows.
	 */
	public List<? extends SourceEventFlow> getSourceEventFlows();
	public List<? extends SinkEventFlow> getSinkEventFlows();
	public boolean isEmpty();

}	// end EventFlows
