package com.alvitra.sef;

import java.util.List;

/**
 * The Source Event Interface defines methods for discovering the source 
 * of a particular of events. Each event that a Component may source (either
 * sync or async) must have a name.
 * 
 */
public interface FabricEventSource {    

	/**
	 * List all events created on a Component as a List of event ID's.
	 */
	public List<String> listActionableEvents();

	/**
	 * Returns true if a Component has any sources.
	 */
	public boolean hasActionableEvents();

	/**
	 * Returns true if the given event ID exists as a source of the Component.
	 * @param eventID
	 */
	public boolean existsActionableEvent( String eventID );

}
