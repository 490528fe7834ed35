package com.alvitra.sdo;

import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.enums.Severity;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Redeclares the shared property members and adds an error code, severity and event sink.
 */
public interface ExceptionEventDatagram extends
	ImmutableEventDatagram,
	EventDatagramWithProperties
{
	/**
	 * Semantic type name for ExceptionEventDatagram datagram
	 */
	public static final String SEMANTIC_TYPE_NAME = "exception";
	
	void setEventKey(String eventKey);
	
	/**
	 * Assigns event group identifier
	 * 
	 * @param eventGroupId event group identifier
	 */
	void setEventGroupId(String eventGroupId);

	/**
	 * Returns event correlation identifier as UTF8 string
	 */
	String getCorrelationId();
	
	/**
	 * Attempts to perform 'magic' event correlation id conversion from UTF8 string 
	 * to 16-byte binary array if correlation id is exactly long 32-characters and only
	 * hex digits.
	 */
	byte[] getCorrelationIdAsBytes();
	
	/**
	 * Specifies correlation identifier
	 * 
	 * @param correlationId correlation identifier
	 */
	void setCorrelationId(String correlationId);
	
	/**
	 * Specifies correlation identifier as UUID
	 * 
	 * @param correlationId correlation identifier
	 */
	void setCorrelationIdAsBytes(byte[] correlationId);

	/** 
	 * Sets exception event network processing error code
	 * 
	 * @param errorCode numeric error code
	 */
	void setErrorCode(int errorCode);
	
	/**
	 * Returns exception event network processing error code
	 * 
	 * @return numeric error code
	 */
	int getErrorCode();

	/**
	 * Returns error code as hex string
	 * 
	 * @return hex string identifying error code
	 */
	String getErrorCodeAsString();

	
	/**
	 * Severity of the exception event.
	 */
	void setSeverity(Severity severity);
	
	Severity getSeverity();
	
	/**
	 * Error message text carried by the exception event.
	 */
	String getErrorMessage();

	/**
	 * Assigns reply address for the response datagram replies. Can be relative ("/animals")
	 * or fully qualified ("/animals@MyRealm"). Note that replyTo value cannot be changed 
	 * for a protected datagram.
	 * 
	 * @param replyTo reply address
	 * 
	 * @throws SDOFormatException if address is invalid
	 * @throws SDOAuthorizationException datagram is protected and user's credentials 
	 *         does not match the credentials that created this event datagram
	 * @throws DatagramIntegrityException datagram is final
	 */
	void setReplyTo(String replyTo) throws SDOFormatException;

	/*
	 * Returns reply addresses for the response datagram
	 * 
	 * @return reply address string (i.e. "/animals@MyRealm") or "none" string if
	 *         replyTo was not explicitly set
	 */
	String getReplyTo();
	
	/**
	 * Resets replyTo to the default - source address.
	 * 
	 * @throws SDOAuthorizationException datagram is protected and user's credentials 
	 *         does not match the credentials that created this event datagram
	 * @throws DatagramIntegrityException datagram is final
	 */
	void resetReplyTo();
	
	/**
	 * Returns event sink information specifying binding with the event originator 
	 * within the source broker node
	 * 
	 * @return event sink binary blob or null, if event sink was not defined
	 */
	byte[] getEventSink();
	
	/**
	 * Binds event with the event originator within the message source brokerNode
	 * 
	 * @param eventSink event sink binary blob (typically session or datagram channel handler)
	 */
	void setEventSink(byte[] eventSink);
	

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
	@Override
	public Object getEventObjectProperty(String propertyName)
	throws SDOException;
		
	/**
	 * Typed property getters below follow the EventDatagramWithProperties contract.
	 */
	@Override
	public boolean getEventBooleanProperty(String propertyName)
	throws SDOException;
	
	@Override
	public byte getEventByteProperty(String propertyName)
	throws SDOException;
	
	@Override
	public short getEventShortProperty(String propertyName)
	throws SDOException;
	
	@Override
	public int getEventIntProperty(String propertyName)
	throws SDOException;
	
	@Override
	public long getEventLongProperty(String propertyName)
	throws SDOException;
	
	@Override
	public float getEventFloatProperty(String propertyName)
	throws SDOException;
	
	@Override
	public double getEventDoubleProperty(String propertyName)
	throws SDOException;
	
	@Override
	public BigDecimal getEventBigDecimalProperty(String propertyName)
	throws SDOException;
	
	@Override
	public String getEventStringProperty(String propertyName)
	throws SDOException;


	/**
	 * Typed property setters below follow the same contract.
	 */
	@Override
	public void setEventObjectProperty(String propertyName, Object propertyValue)
	throws SDOException;
	
	@Override
	public void setEventBooleanProperty(String propertyName, boolean propertyValue)
	throws SDOException;

	@Override
	public void setEventByteProperty(String propertyName, byte propertyValue)
	throws SDOException;

	@Override
	public void setEventShortProperty(String propertyName, short propertyValue)
	throws SDOException;

	@Override
	public void setEventIntProperty(String propertyName, int propertyValue)
	throws SDOException;

	@Override
	public void setEventLongProperty(String propertyName, long propertyValue)
	throws SDOException;

	@Override
	public void setEventFloatProperty(String propertyName, float propertyValue)
	throws SDOException;

	@Override
	public void setEventDoubleProperty(String propertyName, double propertyValue)
	throws SDOException;

	// will set the propertyValue if property does not exist yet
	@Override
	public void setEventBigDecimalProperty(String propertyName, BigDecimal propertyValue)
	throws SDOException;
	
	// will set empty BigDecimal value with fixed scale and precision
	// will assign the propertyValue if property already has fixed scale and constraint
	@Override
	public void setEventBigDecimalProperty(String propertyName, int precision, int scale)
	throws SDOException;
	
	@Override
	public void setEventStringProperty(String propertyName, String propertyValue)
	throws SDOException;
	
	/**
	 * Removes the specified property from event data
	 * 
	 * @param propertyName property name
	 *
	 * @throws SDOException operation not supported or event data is inconsistent
	 */

	@Override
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
	@Override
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
	@Override
	public Set<String> getEventPropertyNames();



	/**
	 * Clears all user defined properties from event.
	 */
	@Override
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
	@Override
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
	@Override
	public boolean canConvertEventProperty(String propertyName, PropertyType requestedType)
	throws SDOException;
}
