package com.alvitra.sef.dispatcher;

import com.alvitra.cli.http.HTTPFabricException;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.sef.FabricNamingException;

/**
 * Abstract common class for HTTP fabric connections.
 * 
 */
public abstract class AbstractHTTPFabricConnection {
	
	/**
	 * Sets name of connection representing system component.
	 * 
	 * @param name Name to be set
	 */
	void setSystemName (String name) throws HTTPFabricException {
		// The name is first converted to its system form, then validated as a system name.
		name = InternalUtils.getSystemName(name);
		doSetName(name, true);
	}
	
	/**
	 * Sets name.
	 * 
	 * @param name Name
	 * @param isSystem Flag indicating whether specified name represents name of system component
	 */
	protected void doSetName (String name, boolean isSystem) throws HTTPFabricException {
		// Names may only change before the connection is opened.
		checkNotOpened();
		
		try {
			AbstractFabricComponent.checkValue(name, isSystem, "name");
		} catch (FabricNamingException e) {
			// Naming errors are rethrown as HTTPFabricException and keep only the message.
			throw new HTTPFabricException(e.getMessage());				
		}

		doSetName(name);
	}
	
	/**
	 * Sets name.
	 * 
	 * @param name Name to be set
	 */
	protected abstract void doSetName (String name);
	
	/**
	 * Check that connection is not opened.
	 */
	protected abstract void checkNotOpened() throws HTTPFabricException;

	/**
	 * Checks whether specified description has allowed length.
	 *
	 * @param desc Description specified
	 */
	protected static void checkDescription (String desc)  {
		try {
			AbstractFabricConnection.checkDescription(desc);
		} catch (FabricConnectionException e) {
			throw new HTTPFabricException (e.getMessage());
		}
	}
}
