package com.alvitra.sef;

import java.util.List;

/**
 * The Source Advisory Event Interface defines methods for discovering the source 
 * of component advisories.
 * 
 */
public interface FabricEventAdvisorySource {    

	/**
	 * List all event advisories created on a Component as a List of event ID's.
	 */
	public List<String> listAdvisories();

	/**
	 * Returns true if a Component has any advisories.
	 */
	public boolean hasAdvisories();

	/**
	 * Returns true if the given advisory exists as a source of the Component.
	 * @param advisoryID
	 */
	public boolean existsAdvisory( String advisoryID );

}
