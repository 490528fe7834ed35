/*
 * Base contract for both channel directions: local and remote addresses, open state, open and
 * close, and cloning through CloneableObject.
 */
package com.alvitra.sef.network.tlp;

import com.alvitra.sdo.CloneableObject;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.Address;

public interface ConnectionChannel extends CloneableObject {
	
	Address getLocalAddress();
	
	Address getRemoteAddress();
	
	boolean isOpened();
	
	void open() throws FabricException;
	
	void close();
}
