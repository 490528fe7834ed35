package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.CloneableDataObject;

/**
 * This class provide general implementation for all Event Handlers.
 */
public abstract class AbstractEventHandler extends CloneableDataObject
{
	/**
	 * Transient, so it is not carried over by serialization.
	 */
	protected transient boolean isValid = true;
	
	void setValid(boolean isValid)
	{
		this.isValid = isValid;
	}
}
