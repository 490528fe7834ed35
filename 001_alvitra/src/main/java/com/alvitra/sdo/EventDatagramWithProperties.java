package com.alvitra.sdo;

import com.alvitra.sdo.enums.PropertyType;

import java.math.BigDecimal;
import java.util.Set;

public interface EventDatagramWithProperties extends ImmutableEventDatagram
{
	//----------------------------------------------------------
	//   Getters and Setters for Event Properties
	//----------------------------------------------------------

	/**
	 * Get property's value as generic Object instance. 
	 * 
	 * @return Object that holds property's value or 
	 *         null if value of property was not assigned
	 *         
	 * @throws SDOException operation not supported or event data is inconsistent
	 */
	public Object getEventObjectProperty(String propertyName)
	throws SDOException;
		
	/**
	 * Each typed getter converts the stored value to the requested type or throws SDOException.
	 */
	public boolean getEventBooleanProperty(String propertyName)
	throws SDOException;
	
	public byte getEventByteProperty(String propertyName)
	throws SDOException;
	
	public short getEventShortProperty(String propertyName)
	throws SDOException;
	
	public int getEventIntProperty(String propertyName)
	throws SDOException;
	
	public long getEventLongProperty(String propertyName)
	throws SDOException;
	
	public float getEventFloatProperty(String propertyName)
	throws SDOException;
	
	public double getEventDoubleProperty(String propertyName)
	throws SDOException;
	
	public BigDecimal getEventBigDecimalProperty(String propertyName)
	throws SDOException;
	
	public String getEventStringProperty(String propertyName)
	throws SDOException;


	/**
	 * Each typed setter stores a value of that type under the given name.
	 */
	public void setEventObjectProperty(String propertyName, Object propertyValue)
	throws SDOException;
	
	public void setEventBooleanProperty(String propertyName, boolean propertyValue)
	throws SDOException;

	public void setEventByteProperty(String propertyName, byte propertyValue)
	throws SDOException;

	public void setEventShortProperty(String propertyName, short propertyValue)
	throws SDOException;

	public void setEventIntProperty(String propertyName, int propertyValue)
	throws SDOException;

	public void setEventLongProperty(String propertyName, long propertyValue)
	throws SDOException;

	public void setEventFloatProperty(String propertyName, float propertyValue)
	throws SDOException;

	public void setEventDoubleProperty(String propertyName, double propertyValue)
	throws SDOException;

	// will set the propertyValue if property does not exist yet
	public void setEventBigDecimalProperty(String propertyName, BigDecimal propertyValue)
	throws SDOException;
	
	// will set empty BigDecimal value with fixed scale and precision
	// will assign the propertyValue if property already has fixed scale and constraint
	public void setEventBigDecimalProperty(String propertyName, int precision, int scale)
	throws SDOException;
	
	public void setEventStringProperty(String propertyName, String propertyValue)
	throws SDOException;
	
	/**
	 * Removes the specified property from event data
	 * 
	 * @param propertyName property name
	 *
	 * @throws SDOException operation not supported or event data is inconsistent
	 */

	public void removeEventProperty(String propertyName)
	throws SDOException;


	/**
	 * Checks if property exists in the event data.
	 * 
	 * @param propertyName property name
	 * 
	 * @return true if property exists, false otherwise
	 * 
	 * @throws SDOException operation not supported or event data is inconsistent
	 */
	public boolean existsEventProperty(String propertyName)
	throws SDOException;

	/**
	 * Returns collection of all defined property names
	 * as unmodifiable Set<String> instance. Returned Set is
	 * populated with actual set names, so any property operations
	 * (e.g., set, delete) will automatically update underlying 
	 * the returned set. However, immutable event physically 
	 * cannot accept any changes (e.g. set/delete) and will treat 
	 * these operations as read no-ops by ignoring them. 
	 * 
	 * When {@link #clearEventProperties()} is called the set
	 * will be reset and new underlying set instance will be
	 * created and only new property operation(s) will reported.
	 * 
	 * @return set of property names
	 */
	public Set<String> getEventPropertyNames();



	/**
	 * Clears all user defined properties from event.
	 */
	public void clearEventProperties();


	/**
	 * Returns property type 
	 * 
	 * @param propertyName property name
	 * 
	 * @return PropertyType enum instance specifying event property type
	 * 
	 * @throws SDOException unrecognized format
	 */
	public PropertyType getEventPropertyType(String propertyName)
	throws SDOException;
	

	/**
	 * Indicates if specified property can be converted to the specified type
	 * 
	 * @param propertyName property name
	 * 
	 * @param requestedType requested type
	 * 
	 * @return true if property type can be converted to the requested type, otherwise false
	 * 
	 * @throws SDOException unrecognized property type
	 */
	public boolean canConvertEventProperty(String propertyName, PropertyType requestedType)
	throws SDOException;
	
}
