package com.alvitra.sef;

import java.util.List;

/**
 * The Source Exceptions Event Interface defines methods for discovering the source 
 * of exceptions that may be raised by an component.
 * 
 */

public interface FabricExceptionsSource {    

	/**
	 * Returns the list of exceptions as event id's that may have created by a component.
	 */
	public List<String> listExceptions();
	
	/**
	 * Returns true if a Component has any exceptions
	 */
	public boolean hasExceptions();
	 
	/**
	 * Returns true if a given exception eventName exists for the component
	 * @param exceptionName
	 */
	public boolean existsException( String exceptionName );

}
