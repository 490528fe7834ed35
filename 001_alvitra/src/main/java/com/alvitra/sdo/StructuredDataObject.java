package com.alvitra.sdo;

import java.io.Serializable;

/**
 * This interface is implemented by all STATEDRIVEN event and information
 * objects.
 * <p>
 * It is made public to allow API users to identify their own classes
 * as implementing this interface.</p>
 */
public interface StructuredDataObject extends Serializable, CloneableObject
{
	/**
	 * Default serial version UID of StructuredDataObject classes.
	 */
	public static final long DEFAULT_SERIAL_VERSION_ID = 9969000000302071L;

	/**
	 * Gets the long field indicating serial version of event class.
	 * 
	 * @return The serial version UID.
	 */
	public long getSerialVersionUID();
}
