package com.alvitra.sef;

import java.util.List;

/**
 * The Sink Event Interface defines methods for discovering the sink
 * of a particular of events.
 * 
 */
public interface FabricEventSink {    

	/**
	 * List all events to be received by a Component as a List of event ID's.
	 */
	public List<String> listSinkEvents();

	/**
	 * Returns true if a Component has any sink events.
	 */
	public boolean hasSinkEvents();

}
