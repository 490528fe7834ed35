package com.alvitra.sdo;

/**
 * <code>CloneableDataObject</code> is the base class of the fabric's data objects: event data,
 * requests, responses and descriptors that travel as datagram payload.
 * <p>
 * Its clone is a shallow copy; subclasses that hold mutable fields copy them in their own
 * clone.</p>
 */
public abstract class CloneableDataObject implements StructuredDataObject
{
	/**
	 * Returns the default serial version UID of structured data objects; subclasses that carry
	 * their own version override it.
	 */
	@Override
	public long getSerialVersionUID()
	{
		return DEFAULT_SERIAL_VERSION_ID;
	}

	/**
	 * Returns a shallow copy of this object.
	 */
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Not reached: StructuredDataObject extends Cloneable.
			throw new RuntimeException(e);
		}
	}
}
