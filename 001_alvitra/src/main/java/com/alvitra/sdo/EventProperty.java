/*
 * Holds one named, typed property value. The type is stored as the enum constant's name and
 * rebuilt on each read, and setValue runs the value through the EventPropertyValidator check for
 * that type, so it is stored in the type's Java form (e.g. the string "42" on an Integer property
 * is stored as 42).
 */
package com.alvitra.sdo;

import com.alvitra.sdo.enums.PropertyType;

public class EventProperty
{
	public EventProperty()
	{
	}

	public EventProperty(String propertyName, PropertyType type)
	{
		this.propertyName = propertyName;
		// setType calls type.name(), so a null type throws NullPointerException here.
		setType(type);
	}


	public void setName(String name)
	{
		propertyName = name;
	}

	public String getName()
	{
		return propertyName;
	}

	/**
	 * Changing the type does not re-check a value that is already stored, so setValue must follow
	 * setType to keep the two consistent.
	 */
	public void setType(PropertyType type)
	{
		propertyType = type.name();
	}

	public PropertyType getType()
	{
		return (PropertyType.valueOf(propertyType));
	}
	
	public void setValue(Object value)
	throws SDOPropertyException
	{
		// Only the eight listed types are accepted; any other type, BigDecimal included, reaches
		// the default branch and throws.
		switch(getType())
		{
			case Boolean:
				propertyValue = EventPropertyValidator.checkBooleanValue(value);
				break;
				
			case Byte:
				propertyValue = EventPropertyValidator.checkByteValue(value);
				break;
			
			case Double:
				propertyValue = EventPropertyValidator.checkDoubleValue(value);
				break;
				
			case Float:
				propertyValue = EventPropertyValidator.checkFloatValue(value);
				break;

			case Integer:
				propertyValue = EventPropertyValidator.checkIntValue(value);
				break;
				
			case Long:
				propertyValue = EventPropertyValidator.checkLongValue(value);
				break;

			case Short:
				propertyValue = EventPropertyValidator.checkShortValue(value);
				break;
				
			case String:
				propertyValue = EventPropertyValidator.checkStringValue(value);
				break;
			
			default:
				throw new SDOPropertyException("Invalid property object.");
		}
	}
	
	public Object getValue()
	{
		return (propertyValue);
	}
	
	private String propertyName = "";
	/**
	 * Starts as String so getType works on an instance made with the no-argument constructor.
	 */
	private String propertyType = PropertyType.String.name();
	private Object propertyValue = null;

}
