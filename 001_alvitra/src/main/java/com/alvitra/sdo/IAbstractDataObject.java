package com.alvitra.sdo;

/**
 * <code>IAbstractDataObject</code> is a base class for data objects, 
 * derived from {@link CloneableDataObject}.
 */

abstract public class IAbstractDataObject extends CloneableDataObject
{
	/**
	 * The serial version UID of this instance.
	 */
	protected long serialVersionUID = 9969000000302071L;

	/**
	 * Returns the serialVersionUID of this instance. 
	 * @see CloneableDataObject
	 */
	@Override
	public long getSerialVersionUID()
	{
		return serialVersionUID;
	}

	/**
	 * Set the serial version UID.
	 * @param serialVersionUID the serial version UID.
	 */
	protected void setSerialVersionUID(long serialVersionUID)
	{
		// Changing this value changes how equals compares this object.
		this.serialVersionUID = serialVersionUID;
	}


	@Override
	public boolean equals(Object o)
	{
		// Two distinct objects count as equal whenever their serial version UIDs match, whatever
		// their other state.
		return (this == o) || ((o instanceof IAbstractDataObject) && (this.serialVersionUID == ((IAbstractDataObject) o).serialVersionUID));
	}
}
