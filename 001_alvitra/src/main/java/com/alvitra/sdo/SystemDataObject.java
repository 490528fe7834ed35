package com.alvitra.sdo;

import java.util.Date;

/**
 * This interface is implemented by all common STATEDRIVEN event and information
 * objects.
 * <p>
 * Defines methods that are common to event and information objects.</p>
 */
public interface SystemDataObject  extends StructuredDataObject
{
	/**
	 * Gets the timestamp indicating the last time this object was modified.
	 *
	 * @return The timestamp for this object.
	 */
	public Date getTimestamp();

	/**
	 * <p>Update the timestamp of the object.</p>
	 */
	public void touch();
}
