package com.alvitra.sdo;

import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.security.AccessControl;

import java.math.BigDecimal;
import java.util.Set;

/**
 * EventDatagram represents datagram that can be posted to the Alvitra SDO Hub
 * (e.g., event, command, request, response, action, etc.)
 */
public interface EventDatagram extends
	ImmutableEventDatagram,
	EventDatagramWithProperties
{
	/**
	 * Semantic type name for EventDatagram datagram
	 */
	public static final String SEMANTIC_TYPE_NAME = "datagram";
	
	/**
	 * Setters below may be refused once the datagram is final or protected, as the throws clauses
	 * on the related methods state.
	 */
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
	 * Returns valid security assertion token
	 */
	String getSecurityAssertionToken();
	
	/**
	 * Sets structured security assertion token to be used in secure SDO processing.
	 *
	 * @param securityAssertionToken user application's active security assertion token.
	 * 
	 * @throws DatagramIntegrityException datagram is protected or status is posted/final
	 */
	void setSecurityAssertionToken(String securityAssertionToken);
	
	/**
	 * Returns security assertion token value as a raw byte array or null if
	 * security security assertion token is absent.
	 */
	byte[] getSecurityAssertionTokenAsBytes();
	
	/**
	 * Assigns security assertion token
	 * 
	 * @param securityAssertionToken structured security assertion token as a raw byte array
	 */
	void setSecurityAssertionTokenAsBytes(byte[] securityAssertionToken);
	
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
	
	/**
	 * Resets replyTo to the default - source address.
	 * 
	 * @throws SDOAuthorizationException datagram is protected and user's credentials 
	 *         does not match the credentials that created this event datagram
	 * @throws DatagramIntegrityException datagram is final
	 */
	void resetReplyTo();
	
	/**
	 * Returns reply addresses for the response datagram
	 * 
	 * @return reply address string (i.e. "/animals@MyRealm") or "none" string if
	 *         replyTo was not explicitly set
	 */
	String getReplyTo();
	
	/**
	 * Cause datagram to be forwarded to the specified address after it is posted to the Hub.
	 * @param forwardTo destination address.
	 * 
	 * @throws SDOFormatException address format is invalid
	 * @throws DatagramIntegrityException datagram is protected
	 */
	void setForwardTo(String forwardTo) throws SecurityViolationException, SDOFormatException;
	
	/**
	 * Returns forward to address
	 */
	String getForwardTo();
	
	/**
	 * Protects datagram by setting SecurityAssertionToken and encrypting V channel content
	 * 
	 * @param securityAssertionToken valid security assertion token that will be used by 
	 *        the message handler to unprotect the datagram
	 * 
	 * @param key symmetric key to be used to encrypt and decrypt the content
	 * 
	 * @param acl access control that defines security for the event datagram fields
	 * 
	 * @throws DatagramIntegrityException datagram is already protected
	 */
	void protect(String securityAssertionToken, byte [] key, AccessControl acl)
	throws SecurityViolationException, SDOException;
	
	/**
	 * Unprotects datagram by clearing security assertion token and decrypting V channel content
	 * 
	 * @throws DatagramIntegrityException datagram is not protected OR decryption key 
	 *         does not match key used for datagram protection
	 */
	void unprotect(String securityAssertionToken, byte [] key)
	throws SecurityViolationException, SDOException;
	
	/**
	 * Indicates if the datagram is protected
	 * 
	 * @return true if datagram is protected, otherwise false
	 */
	boolean isProtected();

	/**
	 * Get AccessControl that defines security for the event datagram fields
	 * 
	 * @return AccessControl instance
	 */
	AccessControl getPermissions();

	/**
	 * Get read access permissions; Pull-up method for 
	 * {@link AccessControl#getReadAccess()}
	 * @return read access permissions
	 */
	byte getReadAccess();
	

	/**
	 * Get write access permissions; Pull-up method for 
	 * {@link AccessControl#getWriteAccess()}
	 * @return write access permissions
	 */
	byte getWriteAccess();

	/**
	 * Get transmit access permissions; Pull-up method for 
	 * {@link AccessControl#getTransmitAccess()}
	 * @return transmit access permissions
	 */
	@Override
	byte getTransmitAccess();
	/**
	 * Specify if event datagram is durable (default = true). Non-durable events 
	 * are non-recoverable and are available only during active subscription.
	 * At subscription creation new (POST) and current snapshot (GET) requests 
	 * are not issued for non-durable events.  
	 * 
	 * @param durable -- boolean status of the flag
	 */
	void setDurable(boolean durable);
	
	/**
	 * Specifies date and time until the event must be processed. If event is not 
	 * processed by the expiration date and time it will be automatically hard-deleted
	 * from event storage by the Alvitra SDO Hub and will not be delivered to 
	 * the registered subscribers regardless of the most recent status. Event Listener 
	 * and Event Responder handlers will not be notified about the delete.
	 * 
	 * @param eventExpiration Expiration date and time. Zero value indicates Never 
	 *        expires event.
	 */
	void setEventExpiration(long eventExpiration);
	
	/**
	 * Returns date and time until the event must be processed. If event is not 
	 * processed by the expiration date and time it will be automatically hard-deleted
	 * from event storage by the Alvitra SDO Hub and will not be delivered to 
	 * the registered subscribers regardless of the most recent status. Event Listener 
	 * and Event Responder handlers will not be notified about the delete.
	 * 
	 * @return Expiration date and time. Zero value indicates Never expires event.
	 */
	long getEventExpiration();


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
	 * Typed getters below inherit the contract of the Object getter above; each may throw
	 * SDOException when the stored value cannot be converted.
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
	 * Typed setters below inherit the same contract; the BigDecimal overloads differ in how they
	 * treat an existing fixed precision and scale.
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
	
	// ------------------------------------------------------------
	//   Event Annotation Methods
	// ------------------------------------------------------------

	/**
	 * Annotates the specified event property
	 * 
	 * @param eventProperty property to be annotatated
	 * @param sdrPath path in service descriptor that the property will be mapped to
	 * 
	 * @throws DatagramIntegrityException if datagram is final, protected, or has 
	 *         invalid ACL
	 * 
	 * @throws SecurityViolationException if user has no transmit access
	 * 
	 * @throws SDOException if annotation has incorrect signature or does not conform 
	 *         to assigned service descriptor query
	 */
	void addAnnotation(String eventProperty, String sdrPath)
	throws SecurityViolationException, SDOException;
	
	/**
	 * Removes annotation for the specified property.
	 * 
	 * @param eventProperty event property to remove annotation from
	 * 
	 * @throws DatagramIntegrityException if datagram is final, protected, or has 
	 *         invalid ACL
	 * 
	 * @throws SecurityViolationException if user has no transmit access
	 */
	void removeAnnotation(String eventProperty)
	throws SecurityViolationException, SDOException;
	
	/**
	 * Returns collection of annotated properties of the event
	 * 
	 * @throws SecurityViolationException if user has no read access
	 */
	Set<String> getAnnotatedProperties()
	throws SecurityViolationException;
	
	/**
	 * Indicates if datagram has annotated properties
	 */
	boolean hasAnnotatedProperties();
	
	/**
	 * Returns annotation for the specified property. Returned annotation 
	 * could be inconsistent per service descriptor (see EventAnnotation#isValid())
	 * 
	 * @param eventProperty -- event property name to retrieve annotation for
	 * @return annotation instance of event is annotated OR null if event property
	 *         is not annotated
	 * 
	 * @throws SecurityViolationException if user has no read access
	 * 
	 * @throws SDOException if annotation has incorrect signature or does not 
	 *         conform to assigned service descriptor query
	 */
	EventAnnotation getAnnotation(String eventProperty)
	throws SecurityViolationException, SDOException;

	/**
	 * Marks the datagram as final. Can be used to defensively combat 
	 * unintentional changes to datagram.
	 */
	 void setFinal();

}
