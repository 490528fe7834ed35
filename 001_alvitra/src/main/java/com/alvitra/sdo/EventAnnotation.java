package com.alvitra.sdo;

import com.alvitra.sef.utils.Utils;

/**
 * Maps one event property to a path in a service descriptor; the validity flag is transient, so it
 * is not kept by serialization and a restored annotation reads as false until set again.
 */
public class EventAnnotation
{
	private String propertyName;
	private String SDRPath;
	private transient boolean isValid = true;
	
	/**
	 * Constructor
	 * 
	 * @param eventProperty property to be annotatated
	 * @param sdrPath path in service descriptor that the property will be mapped to
	 */
	public EventAnnotation(String eventProperty, String sdrPath)
	{
		propertyName = eventProperty;
		SDRPath = sdrPath;
	}
	
	/**
	 * Returns property name
	 */
	public String getPropertyName()
	{
		return propertyName;
	}
	
	/**
	 * Returns path in service descriptor that the property is mapped to
	 */
	public String getSDRPath()
	{
		return SDRPath;
	}
	
	/**
	 * Indicates if annotation is valid (i.e. if property contents conforms to service descriptor)
	 */
	public boolean isValid()
	{
		return isValid;
	}
	
	/**
	 * Package-private so only code in this package can mark an annotation valid or invalid.
	 */
	void setValid(boolean isValid)
	{
		this.isValid = isValid;
	}
	
	/**
	 * Equality covers only property name and path; the validity flag is ignored. hashCode is not
	 * overridden, so equal annotations may hash differently in hash-based collections.
	 */
	@Override
	public boolean equals(Object other)
	{
		return
			this == other ||
			other instanceof EventAnnotation &&
			Utils.equalsNullSafe(propertyName, ((EventAnnotation)other).propertyName) &&
			Utils.equalsNullSafe(SDRPath, ((EventAnnotation)other).SDRPath);
	}

	
}
