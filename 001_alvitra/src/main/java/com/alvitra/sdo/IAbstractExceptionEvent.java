package com.alvitra.sdo;

import com.alvitra.lib.analyzer.TypeAnalyzerException;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.utils.Utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base structure for Exception event.
 * <p>Provides standard methods for accessing properties.</p>
 */
public abstract class IAbstractExceptionEvent extends Exception implements ExceptionEventDatagram
{
	/**
	 * Instance field, not the static serialVersionUID that Java serialization reads; it is
	 * compared in equals and returned by getSerialVersionUID.
	 */
	protected long serialVersionUID = 9969000000302071L;

	protected byte[]				eventSource = null;
	protected String 				eventId = null;
	protected String 				eventKey = null;
	protected String 				eventGroupId = null;
	protected byte[]				correlationId = null;
	protected String				eventReplyTo = null;
	protected byte[]				eventSink = null;
	protected String				errPrefix = "OMF";
	protected int					errorCode = 0;
	protected Severity				severity = Severity.GENERIC;
	protected boolean				durable = false;
	protected long					timeStamp = 0;
	protected boolean				coalesced = false;
	protected HashMap<String, Object>	eventProperties = null;

	/**
	 * Every constructor ends up calling init(), so subclasses set eventId and errPrefix before any
	 * errorCode or severity is applied.
	 */
	protected IAbstractExceptionEvent()
	{
		super("?");
		init();
	}

	protected IAbstractExceptionEvent(String s)
	{
		super(s);
		init();
	}

	/**
	 * Runs from the superclass constructor, before subclass field initializers, so an
	 * implementation must not depend on its own initialized fields.
	 */
	protected abstract void init();

	/**
	 * Passing a null cause throws NullPointerException here, before init() runs.
	 */
	protected IAbstractExceptionEvent(Throwable cause)
	{
		super(cause.getMessage(), cause);
		init();
	}

	protected IAbstractExceptionEvent(String message, Throwable cause)
	{
		super(message, cause);
		init();
	}

	/**
	 * Only the severity is defaulted; errorCode and severity are applied after init(), so they
	 * override anything init() sets for them.
	 */
	protected IAbstractExceptionEvent(int errorCode, String message)
	{
		this(errorCode, message, Severity.GENERIC);
	}

	protected IAbstractExceptionEvent(int errorCode, Throwable cause)
	{
		this(errorCode, cause.getMessage(), cause, Severity.GENERIC);
	}

	protected IAbstractExceptionEvent(int errorCode, String message, Throwable cause)
	{
		this(message, cause);
		init(errorCode, Severity.GENERIC);
	}

	protected IAbstractExceptionEvent(int errorCode, String message, Severity severity)
	{
		this(message);
		init(errorCode, severity);
	}

	protected IAbstractExceptionEvent(int errorCode, Throwable cause, Severity severity)
	{
		this(cause);
		init(errorCode, severity);
	}

	protected IAbstractExceptionEvent(int errorCode, String message, Throwable cause, Severity severity)
	{
		this(message, cause);
		init(errorCode, severity);
	}

	/**
	 * Writes fields directly, with no coalesced check, because it is only reached while the object
	 * is still being built.
	 */
	private void init(int errorCode, Severity severity)
	{
		this.errorCode = errorCode;
 		this.severity = severity;
	}

	@Override
	public String getEventKey()
	{
		return eventKey;
	}

	@Override
	public void setEventKey(String key)
	{
		assertState();
		eventKey = key;
	}

	@Override
	public void setEventGroupId(String id)
	{
		assertState();
		eventGroupId = id;
	}

	@Override
	public String getEventGroupId()
	{
		return eventGroupId;
	}

	@Override
	public String getCorrelationId()
	{
		// Uses the platform default charset in both directions, so the bytes and the String forms
		// round-trip only on the same charset.
		return correlationId != null ? new String(correlationId) : null;
	}

	@Override
	public void setCorrelationId(String correlationId)
	{
		assertState();
		this.correlationId = correlationId != null ? correlationId.getBytes() : null;
	}

	@Override
	public byte[] getCorrelationIdAsBytes()
	{
		return correlationId != null ? correlationId.clone() : null;
	}

	@Override
	public void setCorrelationIdAsBytes(byte[] correlationId)
	{
		assertState();
		// Keeps the caller's array without copying, while the getter returns a copy.
		this.correlationId = correlationId;
	}

	@Override
	public void setErrorCode(int errorCode)
	{
		assertState();
		this.errorCode = errorCode;
	}

	@Override
	public int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public String getErrorCodeAsString()
	{
		// Negative codes already carry their own minus sign, so -5 gives "OMF-5" rather than
		// "OMF--5", and 12 gives "OMF-12".
		return errPrefix + (errorCode < 0 ? "" : "-") + errorCode;
	}

	/**
	 * Gets prefix of error code.
	 *
	 * @return Prefix of error code.
	 */
	public String getErrorPrefix()
	{
		return errPrefix;
	}

	@Override
	public void setSeverity(Severity severity)
	{
		assertState();
		this.severity = severity;
	}

	@Override
	public Severity getSeverity()
	{
		return severity;
	}

	@Override
	public byte[] getEventSource()
	{
		return eventSource != null ? eventSource.clone() : null;
	}

	@Override
	public byte[] getEventSink()
	{
		return eventSink != null ? eventSink.clone() : null;
	}

	@Override
	public void setEventSink(byte[] eventSink)
	{
		assertState();
		this.eventSink = eventSink;
	}

	@Override
	public Date getTimestamp()
	{
		// Before the first coalesce timeStamp is 0, so this returns the epoch.
		return new Date(timeStamp);
	}

	@Override
	public String getErrorMessage()
	{
		return getMessage();
	}

	@Override
	public long getSerialVersionUID()
	{
		return serialVersionUID;
	}

	protected void setSerialVersionUID(long serialVersionUID)
	{
		this.serialVersionUID = serialVersionUID;
	}

	@Override
	public String getEventId()
	{
		return eventId;
	}

	/**
	 * Sets event id.
	 *
	 * @param eventId EventId to set.
	 *
	 * @throws com.alvitra.sdo.SDOFormatException An error occurred while setting event id.
	 */
	protected void setEventId(String eventId) throws SDOFormatException
	{
		assertState();
		SDOUtils.validateEventId(eventId);
		this.eventId = eventId;
	}

	/**
	 * Resets the event id without validation.
	 */
	void resetEventId()
	{
		this.eventId = null;
	}

	/**
	 * Checks the state of this event.
	 *
	 * @throws com.alvitra.sdo.SDORuntimeException This event is coalesced.
	 */
	protected void assertState() throws SDORuntimeException
	{
		if (isCoalesced())
		{
			throw new SDORuntimeException(ErrorMessages.format(
				"Event [%1$s] is coalesced and cannot be modified.", eventId));
		}
	}

	/**
	 * Prepares this event for transport to fabric.
	 *
	 * @param source Fabric component which is the source of this event.
	 *
	 * @throws com.alvitra.sdo.SDORuntimeException This event is coalesced.
	 */
	protected void coalesce(FabricComponent source) throws SDORuntimeException
	{
		coalesce(source.getFabricAddress());
	}

	/**
	 * Prepares this event for transport to fabric.
	 * Sets source equal to specified address.
	 *
	 * @param sourceAddress Fabric address of the source of this event.
	 *
	 * @throws com.alvitra.sdo.SDORuntimeException This event is coalesced.
	 */
	protected void coalesce(FabricAddress sourceAddress) throws SDORuntimeException
	{
		// Throws if the event is already coalesced, so coalescing twice without a reset fails.
		assertState();
		// After a partial reset the earlier timestamp and source are kept, so re-sending an event
		// does not restamp it.
		if (!isCoalescedAndReset())
		{
			// set up timestamp and source for normal routing
			timeStamp = System.currentTimeMillis();
			eventSource = sourceAddress.toBinary();
		}
		coalesced = true;
	}

	/**
	 * Checks whether this event was coalesced.
	 *
	 * @return True if this event was coalesced, false otherwise.
	 */
	public boolean isCoalesced()
	{
		return coalesced;
	}

	/**
	 * Checks whether timestamp and source were already set by an earlier coalesce
	 * and kept by a partial reset.
	 *
	 * @return True if both timestamp and source address are set.
	 */
	protected boolean isCoalescedAndReset()
	{
		// Both must be set; a source without a timestamp, or the reverse, counts as not stamped.
		return timeStamp != 0 && eventSource != null;
	}

	/**
	 * Resets the coalesced flag and optionally values of timestamp and source address.
	 * 
	 * @param full True to widerange reset including values of timestamp and source address,
	 * false to reset only the coalesced flag.
	 */
	protected void reset(boolean full)
	{
		coalesced = false;
		if(full)
		{
		timeStamp = 0;
		eventSource = null;
		}
	}

	@Override
	public byte getTransmitAccess()
	{
		return 46;
	}

	public void setDurable(boolean isDurable)
	{
		assertState();
		this.durable = isDurable;
	}

	@Override
	public boolean getDurable()
	{
		return durable;
	}

	@Override
	public void setReplyTo(String eventId) throws SDOFormatException
	{
		assertState();
		SDOUtils.validateEventId(eventId);
		eventReplyTo = eventId;
	}

	@Override
	public void resetReplyTo()
	{
		assertState();
		eventReplyTo = null;
	}

	@Override
	public String getReplyTo()
	{
		return eventReplyTo;
	}

	//****************************************************************************//
	//                              Event Property                                //
	//****************************************************************************//

	@Override
	public void setEventObjectProperty(String name, Object  value) throws SDOException
	{
		// Strings go through their own setter so the encoded-length limit is applied.
		if(value instanceof String)
		{
			setEventStringProperty(name, (String)value);
		}
		else if(!((value instanceof Boolean) || (value instanceof Byte) ||
			(value instanceof Short) || (value instanceof Integer) || (value instanceof Long) ||
			(value instanceof Float) || (value instanceof Double) || (value instanceof BigDecimal)))
		{
			// Null fails the type test above, so it is reported separately before the generic type
			// error.
			if(value == null)
			{
				throw new SDOFormatException("Null value of property '" + name + "'" + inEventInfo());
			}
			throw new SDOFormatException("Invalid type of property '" + name + "'" + inEventInfo());
		}
		else
		{
			setProperty(name, value);
		}
	}

	@Override
	public Object  getEventObjectProperty(String name) throws SDOException
	{
		checkPropertyName(name);
		return eventProperties != null ? eventProperties.get(name) : null;
	}

	@Override
	public PropertyType getEventPropertyType(String name) throws SDOException
	{
		checkPropertyName(name);
		if (eventProperties != null)
		{
			Object prop = getEventObjectProperty(name);
			if (prop != null)
			{
				return PropertyType.resolveType(prop);
			}
		}
		return null;
	}

	@Override
	public boolean canConvertEventProperty(String name, PropertyType type) throws SDOException
	{
		checkPropertyName(name);
		if(eventProperties != null)
		{
			try
			{
				EventPropertyValidator.checkValue(type, getEventObjectProperty(name));
				return true;
			}
			catch(SDOPropertyException exc)
			{
				return false;
			}
		}
		return false;
	}

	@Override
	public synchronized void removeEventProperty(String name) throws SDOException
	{
		preparePropertyToChange(name, "removed");
		if(eventProperties != null && eventProperties.containsKey(name))
		{
			// Normal events have a fixed property set; only events without an id or with a reply
			// id may remove properties.
			if(isNormalEvent())
			{
				throw new SDOPropertyException("Property '" + name + "' cannot be removed" + fromEventInfo());
			}
			eventProperties.remove(name);
		}
	}

	@Override
	public boolean existsEventProperty(String name) throws SDOException
	{
		checkPropertyName(name);
		return eventProperties != null && eventProperties.containsKey(name);
	}

	@Override
	public Set<String> getEventPropertyNames()
	{
		return eventProperties != null ? new HashSet<String>(eventProperties.keySet()) :
			new HashSet<String>();
	}

	@Override
	public void clearEventProperties()
	{
		assertState();
		eventProperties = null;
	}

	@Override
	public boolean getEventBooleanProperty(String name) throws SDOException
	{
		return getProperty(name, Boolean.class);
	}

	@Override
	public byte getEventByteProperty(String name) throws SDOException
	{
		return getProperty(name, Byte.class);
	}

	@Override
	public short getEventShortProperty(String name) throws SDOException
	{
		return getProperty(name, Short.class);
	}

	@Override
	public int getEventIntProperty(String name) throws SDOException
	{
		return getProperty(name, Integer.class);
	}

	@Override
	public long getEventLongProperty(String name) throws SDOException
	{
		return getProperty(name, Long.class);
	}

	@Override
	public float getEventFloatProperty(String name) throws SDOException
	{
		return getProperty(name, Float.class);
	}

	@Override
	public double getEventDoubleProperty(String name) throws SDOException
	{
		return getProperty(name, Double.class);
	}

	@Override
	public BigDecimal getEventBigDecimalProperty(String name) throws SDOException
	{
		return getProperty(name, BigDecimal.class);
	}

	@Override
	public String getEventStringProperty(String name) throws SDOException
	{
		return getProperty(name, String.class);
	}

	@Override
	public void setEventBooleanProperty(String name, boolean value) throws SDOException
	{
		setProperty(name, value);
	}

	@Override
	public void setEventByteProperty(String name, byte value) throws SDOException
	{
		setProperty(name, value);
	}

	@Override
	public void setEventShortProperty(String name, short value) throws SDOException
	{
		setProperty(name, value);
	}

	@Override
	public void setEventIntProperty(String name, int value) throws SDOException
	{
		setProperty(name, value);
	}

	@Override
	public void setEventLongProperty(String name, long value) throws SDOException
	{
		setProperty(name, value);
	}

	@Override
	public void setEventFloatProperty(String name, float value) throws SDOException
	{
		setProperty(name, value);
	}

	@Override
	public void setEventDoubleProperty(String name, double value) throws SDOException
	{
		setProperty(name, value);
	}

	@Override
	public void setEventBigDecimalProperty(String name, BigDecimal value) throws SDOException
	{
		setProperty(name, value);
	}

	/**
	 * Only prototypes may declare a BigDecimal template, which fixes the precision and scale used
	 * later by updatePropertyValue.
	 */
	@Override
	public void setEventBigDecimalProperty(String name, int precision, int scale) throws SDOException
	{
		preparePropertyToChange(name, "set");
		if(isNormalEvent())
		{
			throw new SDOPropertyException("Event is not an event prototype.");
		}
		if(precision < 0)
		{
			throw new SDOPropertyException("Precision must be a positive number.");
		}
		if(scale < 0)
		{
			throw new SDOPropertyException("Scale must not be a negative number.");
		}
		doSetProperty(name, EventPropertyValidator.makeBigDecimalTemplate(precision, scale));
	}

	@Override
	public synchronized void setEventStringProperty(String name, String value) throws SDOException
	{
		if(value == null)
		{
			throw new SDOFormatException("Null value of property '" + name + "'" + inEventInfo());
		}
		// limit the UTF-encoded length of the string value
		if(StringUtils.lengthUTF(value) - 2 > 65535)
		{
			throw new SDOFormatException("String property '" + name + "' too large" +
				inEventInfo());
		}
		Object newProperty = preparePropertyToSet(name, value);
		doSetProperty(name, newProperty);
	}

	/**
	 * Gets the type of property based on its SDR path.
	 *
	 * @param sdrPath SDR path of property. For example, "/data/extendedRules[@extendedRuleId='SCP Triggers']/serialRuleElement@userCondition".
	 *
	 * @return The type of property.
	 *
	 * @throws com.alvitra.sdo.SDOPropertyException Invalid SDR path.
	 */
	protected PropertyType getPropertyType(String sdrPath) throws SDOPropertyException
	{
		try
		{
			return doGetPropertyType(sdrPath);
		}
		catch(SDOPropertyException exc)
		{
			// Rethrown as a fresh exception so the stack trace starts from this call rather than
			// from the helper.
			throw new SDOPropertyException(exc.getMessage(), exc.getCause());
		}
	}

	/**
	 * Gets the type of property based on its SDR path.
	 *
	 * @param sdrPath SDR path of property. For example, "/data/extendedRules[@extendedRuleId='SCP Triggers']/serialRuleElement@userCondition".
	 *
	 * @return The type of property.
	 *
	 * @throws com.alvitra.sdo.SDOPropertyException Invalid SDR path.
	 */
	protected PropertyType doGetPropertyType(String sdrPath) throws SDOPropertyException
	{
		try
		{
			Class propertyClass = getPropertyClass(sdrPath);
			// A field declared as Object has no fixed type, so null is returned for it.
			if (propertyClass.equals(Object.class))
			{
				return null;
			}
			// Enum fields are handled as strings.
			if (Enum.class.isAssignableFrom(propertyClass))
			{
				return PropertyType.String;
			}
			return EventPropertyValidator.getPropertyType(propertyClass);
		}
		catch(Exception exc)
		{
			if(exc instanceof SDOPropertyException)
			{
				throw (SDOPropertyException)exc;
			}
			throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath), exc);
		}
	}

	/**
	 * Get the class of property based on its SDR path.
	 *
	 * @param sdrPath SDR path of property. For example, "extendedRules[@extendedRuleId='SCP Triggers']/serialRuleElement@userCondition".
	 *
	 * @return The class of property.
	 *
	 * @throws com.alvitra.sdo.SDOPropertyException Invalid SDR path. Root class doesn't contain the field specified by field path.
	 *
	 * @throws com.alvitra.lib.analyzer.TypeAnalyzerException Field type mismatch.
	 *
	 * @throws com.alvitra.lib.analyzer.TypeAnalyzerException Field class not found.
	 */
	protected Class getPropertyClass(String sdrPath)
		throws SDOPropertyException, TypeAnalyzerException
	{
		return TypeAnalyzerFactory.getInstance().createTypeAnalyzer().getFieldClass(getClass(), sdrPath);
	}

	/**
	 * Gets the error message to thrown during invalid SDR path.
	 *
	 * @param sdrPath SDR path of property. For example, "extendedRules[@extendedRuleId='SCP Triggers']/serialRuleElement@userCondition".
	 *
	 * @return The error message.
	 *
	 * @throws com.alvitra.sdo.SDOPropertyException Invalid SDR path.
	 */
	protected String getInvalidSDRPathMessage(String sdrPath) throws SDOPropertyException
	{
		return "Invalid SDR path '" + sdrPath + "'.";
	}

	protected <T> T getProperty(String name, Class<T> expectedType) throws SDOException
	{
		try
		{
			Object prop = getEventObjectProperty(name);
			return EventPropertyValidator.checkValue(expectedType, prop);
		}
		catch(SDOPropertyException exc)
		{
			throw new SDOPropertyException("Invalid data type of property '" + name + "'" +
				inEventInfo(), exc);
		}
	}

	protected synchronized void setProperty(String name, Object value) throws SDOException
	{
		value = preparePropertyToSet(name, value);
		doSetProperty(name, value);
	}

	protected void preparePropertyToChange(String name, String operation) throws SDOException
	{
		assertState();
		checkPropertyName(name);
	}

	/**
	 * Checks the value against the current one; the result may be a converted value of the same
	 * type as before.
	 */
	protected Object preparePropertyToSet(String name, Object value) throws SDOException
	{
		preparePropertyToChange(name, "set");
		if(eventProperties != null && eventProperties.containsKey(name))
		{
			Object oldValue = eventProperties.get(name);
			// A new value of a different class is converted to the stored type, for example an
			// Integer given to a Long property. Keys stored with a null value accept any type.
			if(oldValue != null && !oldValue.getClass().equals(value.getClass()))
			{
				try
				{
					value = EventPropertyValidator.checkValue(
						PropertyType.resolveType(oldValue), value);
				}
				catch(SDOPropertyException exc)
				{
					throw new SDOPropertyException("Invalid data type for property '" + name + "'" +
						inEventInfo());
				}
			}
		}
		else if(isNormalEvent())
		{
			throw new SDOPropertyException("Property '" + name + "' does not exist" + inEventInfo());
		}
		return value;
	}

	/**
	 * Check that property name is specified.
	 *
	 * @param name The name of property.
	 *
	 * @throws com.alvitra.sdo.SDOFormatException An empty name specified.
	 */
	protected void checkPropertyName(String name) throws SDOException
	{
		if(name == null || name.length() == 0)
		{
			throw new SDOFormatException("Invalid property name '" + name + "'" + inEventInfo());
		}
	}

	/**
	 * Insert or update custom property.
	 *
	 * @param name Name of property.
	 * @param value Value of property.
	 *
	 * @throws com.alvitra.sdo.SDOException Invalid type of property, or event id is not
	 * defined yet, or an error occurred while writing property value.
	 */
	protected synchronized void doSetProperty(String name, Object value) throws SDOException
	{
		checkEventPropertiesExistence();
		eventProperties.put(name, updatePropertyValue(name, value));
	}

	/**
	 * Enforces precision when setting BigDecimal values to event properties.
	 *
	 * @param name Name of property being set
	 * @param value Value to set to the property
	 *
	 * @return The value itself, or, for a normal event whose previous value is a BigDecimal,
	 * the value rounded to the precision and scale of the previous value.
	 */
	Object updatePropertyValue(String name, Object value)
	{
		if(value instanceof BigDecimal && isNormalEvent())
		{
			Object oldValue = eventProperties.get(name);
			if(oldValue instanceof BigDecimal)
			{
				BigDecimal oldBigDec = (BigDecimal) oldValue;
				BigDecimal newBigDec = (BigDecimal)value;
				return new BigDecimal(newBigDec.toPlainString(), new MathContext(
					EventPropertyValidator.getBigDecimalPrecision(oldBigDec))
					).setScale(oldBigDec.scale(), RoundingMode.HALF_UP);
			}
		}
		return value;
	}

	/**
	 * No id, or a reply id, marks a prototype or reply event, whose property set may change
	 * freely.
	 */
	protected boolean isNormalEvent()
	{
		return eventId != null && !eventId.startsWith("e.reply.") &&
			!eventId.startsWith("e.sys.reply.");
	}

	protected void checkEventPropertiesExistence() throws SDOException
	{
		if(eventProperties == null)
		{
			eventProperties = new HashMap<String, Object>();
		}
	}

	/**
	 * Generates "in event eventId" piece of message.
	 * 
	 * @return "in event eventId", where eventId is left for completion of message (if exists),
	 * or "." (else).
	 */
	protected String inEventInfo()
	{
		return inEventInfo(true);
	}

	/**
	 * Generates "in event eventId" piece of message.
	 * 
	 * @param withDot Indicates whether "." is returned when there is no event ID.
	 * 
	 * @return "in event eventId", where eventId is left for completion of message (if exists),
	 * or "." or an empty string (else).
	 */
	protected String inEventInfo(boolean withDot)
	{
		return eventId != null ? " in event [" + eventId + "]." : (withDot ? "." : "");
	}

	/**
	 * Generates "from event eventId" piece of message.
	 * 
	 * @return "from event eventId", where eventId is left for completion of message (if exists),
	 * or "." (else).
	 */
	protected String fromEventInfo()
	{
		return eventId != null ? " from event [" + eventId + "]." : ".";
	}

	@Override
	public IAbstractExceptionEvent clone()
	{
		try
		{
			IAbstractExceptionEvent result = (IAbstractExceptionEvent) super.clone();
			if(eventProperties != null)
			{
				// Shallow copy: the map is new but its values are shared. Byte arrays such as
				// eventSource are shared with the clone too.
				result.eventProperties = (HashMap) eventProperties.clone();
			}
			return result;
		}
		catch(CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		return getPrefix() + ": " + getMessage() +
			((getCause() != null) && (getCause().getMessage() != null) ? " Cause: " + getCause().getMessage() : "");
	}

	/**
	 * Gets type of message.
	 * Is used as prefix of toString() method of concrete message.
	 */
	protected abstract String getPrefix();

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		if(obj instanceof IAbstractExceptionEvent)
		{
			IAbstractExceptionEvent that = (IAbstractExceptionEvent) obj;
			return Utils.equalsNullSafe(getMessage(), that.getMessage()) &&
				this.serialVersionUID == that.serialVersionUID &&
				Arrays.equals(this.eventSource, that.eventSource) &&
				Utils.equalsNullSafe(this.eventId, that.eventId) &&
				Utils.equalsNullSafe(this.eventKey, that.eventKey) &&
				Utils.equalsNullSafe(this.eventGroupId, that.eventGroupId) &&
				Arrays.equals(this.correlationId, that.correlationId) &&
				Utils.equalsNullSafe(this.eventReplyTo, that.eventReplyTo) &&
				Arrays.equals(this.eventSink, that.eventSink) &&
				Utils.equalsNullSafe(this.errPrefix, that.errPrefix) &&
				this.errorCode == that.errorCode &&
				Utils.equalsNullSafe(this.severity, that.severity) &&
				this.durable == that.durable &&
				this.timeStamp == that.timeStamp &&
				this.coalesced == that.coalesced &&
				equalsEventProperties(that.eventProperties);
		}
		return false;
	}

	/**
	 * Compares properties of this event with properties
	 * of another event.
	 */
	protected boolean equalsEventProperties(HashMap<String, Object> props)
	{
		if(eventProperties == props)
		{
			// if both objects are null - they are equal
			return true;
		}
		if(eventProperties != null && props != null)
		{
			if(eventProperties.size() != props.size())
			{
				return false;
			}
			// Matching sizes plus a lookup for every entry means both maps hold the same keys,
			// unless a missing key here matches a null stored value there.
			for(Map.Entry<String, Object> entry : eventProperties.entrySet())
			{
				// values may be null
				if(!Utils.equalsNullSafe(entry.getValue(), props.get(entry.getKey())))
				{
					return false;
				}
			}
			return true;
		}
		// if one object is null but other is not, they are not equal
		return false;
	}
}
