/*
 * Defines the base for events: header metadata (id, key, group, correlation and token bytes, reply
 * and forward targets, timestamps), a protection flag with principal, credential and access
 * control, and a map of typed properties, some bound by annotations to SDR paths. Each mutator
 * first calls assertState, so nothing changes once coalesce has run until reset clears the flag.
 * Coalescing stamps time and source, and annotate copies values found at SDR paths into annotated
 * properties. Clones share reference counters, and cloneMetadata or cloneData copy the possibly
 * shared maps and arrays before a write, giving copy-on-write behaviour. isNormalEvent separates
 * normal events, which may only change existing properties, from prototypes, which may add, remove
 * and template them.
 */
package com.alvitra.sdo;

import com.alvitra.Trace;
import com.alvitra.lib.analyzer.TypeAnalyzerException;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.security.AccessControl;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.utils.Utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Internal base class for all object events
 *
 */
public abstract class IAbstractDataEvent extends IAbstractDataObject implements ImmutableEventDatagram {

	/**
	 * Binary form of the source fabric address, set by doCoalesce; together with a non-zero
	 * timeStamp it marks the event as already stamped.
	 */
	protected byte[] eventSource = null;

	protected String eventId = null;
	protected boolean durable = false;
	protected String eventKey = null;
	protected String eventGroupId = null;
	/**
	 * Held as bytes; the String accessors convert with the platform default charset, so text and
	 * byte forms round-trip only under the same charset.
	 */
	protected byte[] correlationId = null;
	protected byte[] saToken = null;
	protected String eventReplyTo = null;
	protected String eventForwardTo = null;
	/**
	 * Zero means not yet stamped; isCoalescedAndReset and reset rely on that sentinel.
	 */
	protected long timeStamp = 0;
	protected long eventExpiration = 0;

	// 11 marks the event as protected, 71 as unprotected
	protected byte[] dataProtected = new byte[] {71};
	/**
	 * Principal and credential given to protect; unprotect must receive equal values to lift
	 * protection.
	 */
	protected String principal = null;
	protected byte[] credential = null;
	/**
	 * Starts as one static instance shared by every unprotected event; getPermissions hands out a
	 * clone so callers cannot alter it.
	 */
	protected AccessControl acl = DEFAULT_ACCESS_CONTROL;

	/**
	 * Once true, assertState rejects every guarded mutator until reset(boolean) clears it.
	 */
	protected boolean coalesced = false;

	// sdFields property values
	protected HashMap<String, Object> eventProperties = null;
	/**
	 * Keyed by property name; each entry ties a property in eventProperties to an SDR path and
	 * carries a validity flag set by resolveAnnotations.
	 */
	protected HashMap<String, EventAnnotation> eventAnnotations = null;
	
	/**
	 * Set by setFinal; the next stamping in doCoalesce drops annotations and clears it again.
	 */
	protected transient boolean isFinal = false;
	/**
	 * Shared between an event and its clones; a count above one means the maps and protection
	 * array may be shared and must be copied before mutation.
	 */
	protected transient ReferenceCounter metadataCounter = null;
	/**
	 * Same role as metadataCounter but for the payload data that subclasses copy in
	 * doCloneReturnData.
	 */
	protected transient ReferenceCounter dataCounter = null;

	protected static final AccessControl DEFAULT_ACCESS_CONTROL = new AccessControl();


	protected IAbstractDataEvent() {
	}

	/**
	 * The id is validated before it is stored; assertState passes because a new instance is not
	 * coalesced.
	 */
	protected IAbstractDataEvent(String eventId) throws SDOFormatException {
		setEventId(eventId);
	}


	/**
	 * Guard called first by almost every mutator, so a coalesced event stays fixed until reset is
	 * called.
	 */
	protected void assertState() throws SDORuntimeException {
		if (isCoalesced())
			throw new SDORuntimeException(ErrorMessages.format("Event [%1$s] is coalesced and cannot be modified.", eventId));
	}

	/**
	 * Checks apply only while the event is protected; read access 24 raises security error 5041,
	 * 25 and 26 raise an unsupported-feature error, and every other value lets the read go ahead.
	 */
	protected void assertReadAccess() throws SecurityViolationException {
		if (isProtected()) {
			if (getReadAccess() == 27)
				;
			if (getReadAccess() == 24)
				throw new SecurityViolationException(5041, "Event [" + eventId + "] is protected against reading.");
			if (getReadAccess() == 25)
				throw new RuntimeException("Feature unsupported.");
			if (getReadAccess() == 26)
				throw new RuntimeException("Feature unsupported.");
		}
	}

	/**
	 * While protected, write access 37 (public write, as cloneReturnData notes) returns at once,
	 * 34 raises security error 5042, 35 and 36 are unsupported, and other values pass.
	 */
	protected void assertWriteAccess() throws SecurityViolationException {
		if (isProtected()) {
			if (getWriteAccess() == 37)
				return;
			if (getWriteAccess() == 34)
				throw new SecurityViolationException(5042, "Event [" + eventId + "] is protected against writing.");
			if (getWriteAccess() == 35)
				throw new RuntimeException("Feature unsupported.");
			if (getWriteAccess() == 36)
				throw new RuntimeException("Feature unsupported.");
		}
	}

	/**
	 * While protected, transmit access 47 and 46 raise an unsupported-feature error; every other
	 * value passes. setForwardTo calls it before changing the forward target.
	 */
	protected void assertTransmitAccess() throws SecurityViolationException {
		if (isProtected()) {
			if (getTransmitAccess() == 45)
				;
			if (getTransmitAccess() == 44)
				;
			if (getTransmitAccess() == 47)
				throw new RuntimeException("Feature unsupported.");
			if (getTransmitAccess() == 46)
				throw new RuntimeException("Feature unsupported.");
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEventId() {
		return eventId;
	}

	/**
	 * Validation runs after the state check, so a coalesced event reports the state error even for
	 * a malformed id.
	 */
	protected void setEventId(String eventId) throws SDOFormatException {
		assertState();
		SDOUtils.validateEventId(eventId);
		this.eventId = eventId;
	}

	/**
	 * Package-private and unguarded: it skips both assertState and id validation, and clearing the
	 * id turns the event into a non-normal one for isNormalEvent.
	 */
	void resetEventId() {
		this.eventId = null;
	}

	@Override
	public String getEventKey() {
		return eventKey;
	}

	protected void setEventKey(String key){
		assertState();
		this.eventKey = key;
	}

	@Override
	public String getEventGroupId() {
		return eventGroupId;
	}

	protected void setEventGroupId(String group){
		assertState();
		this.eventGroupId = group;
	}

	/**
	 * Decodes the stored bytes with the platform default charset; null stays null.
	 */
	public String getCorrelationId() {
		return correlationId != null ? new String(correlationId) : null ;
	}

	protected void setCorrelationId(String correlationId) {
		assertState();
		// Encodes with the platform default charset; passing null clears the id.
		this.correlationId = correlationId != null ? correlationId.getBytes() : null;
	}
	
	public byte[] getCorrelationIdAsBytes() {
		// Returns a copy so callers cannot change the event's bytes through the result.
		return correlationId != null ? correlationId.clone() : null;
	}

	protected void setCorrelationIdAsBytes(byte[] correlationId) {
		assertState();
		// Stores the array reference given, so later changes by the caller to that array show in
		// the event.
		this.correlationId = correlationId;
	}

	public String getSecurityAssertionToken() {
		return saToken != null ? new String(saToken) : null ;
	}

	protected void setSecurityAssertionToken(String token) {
		assertState();
		this.saToken = token != null ? token.getBytes() : null;
	}
	
	public byte[] getSecurityAssertionTokenAsBytes() {
		return saToken != null ? saToken.clone() : null;
	}

	protected void setSecurityAssertionTokenAsBytes(byte[] token) {
		assertState();
		this.saToken = token;
	}

	/**
	 * The reply target uses the same format rule as event ids, so a malformed name fails with
	 * SDOFormatException.
	 */
	protected void setReplyTo(String eventId) throws SDOFormatException {
		assertState();
		SDOUtils.validateEventId(eventId);
		this.eventReplyTo = eventId;
	}

	protected void resetReplyTo() {
		assertState();
		this.eventReplyTo = null;
	}

	public String getReplyTo() {
		return eventReplyTo;
	}

	/**
	 * Needs three checks in order: the event is not coalesced, transmit access allows it, and the
	 * target id is well formed.
	 */
	protected void setForwardTo(String eventId) throws SecurityViolationException, SDOFormatException {
		assertState();
		assertTransmitAccess();
		SDOUtils.validateEventId(eventId);
		this.eventForwardTo = eventId;
	}

	public String getForwardTo() {
		return eventForwardTo;
	}

	@Override
	public Date getTimestamp() {
		// An unstamped event has timeStamp 0, so this returns the epoch date rather than null.
		return new Date(timeStamp);
	}

	public boolean isProtected() {
		return (dataProtected[0] == 11);
	}

	/**
	 * Metadata is split from any clone before the flag is written, because the dataProtected array
	 * itself may be shared; without cloneMetadata, protecting one copy would protect its siblings
	 * too. Protecting twice is rejected with error 5024.
	 */
	protected synchronized void protect(String principal, byte[] credential, AccessControl ACL) throws SecurityViolationException, SDOException {
		assertState();
		if (dataProtected[0] == 11)
			throw new SecurityViolationException(5024, "Event [" + eventId + "] is already protected.");
		cloneMetadata();
		this.principal = principal;
		this.credential = credential;
		this.acl = ACL;
		this.dataProtected[0] = 11;
	}

	/**
	 * Lifting protection on an unprotected event returns quietly; otherwise the principal must
	 * match by equals and the credential by content, failing with 5025 or 5026, before the split
	 * and the flag change.
	 */
	protected synchronized void unprotect(String principal, byte[] credential) throws SecurityViolationException, SDOException {
		assertState();
		if (dataProtected[0] == 71)
			return;

		if (!this.principal.equals(principal))
			throw new SecurityViolationException(5025, "Principal '" + principal + "' is invalid.");

		if (!Arrays.equals(this.credential, credential))
			throw new SecurityViolationException(5026, "Credential is invalid for principal '" +principal + "'.");

		cloneMetadata();
		dataProtected[0] = 71;
	}

	@Override
	public byte[] getEventSource() {
		return eventSource != null ? eventSource.clone() : null;
	}

	/**
	 * Convenience overload that takes the component's fabric address as the source.
	 */
	protected void coalesce(FabricComponent source) throws SDOException, SDORuntimeException {
		coalesce(source.getFabricAddress());
	}

	/**
	 * An event that was coalesced and then reset(false) keeps its stamp, so coalescing again only
	 * sets the flag; after reset(true) the time and source are taken anew.
	 */
	protected synchronized void coalesce(FabricAddress sourceAddress) throws SDOException, SDORuntimeException {
		assertState();
		if (!isCoalescedAndReset())
			doCoalesce(sourceAddress);
		this.coalesced = true;
	}

	/**
	 * If setFinal was called, annotations are dropped before stamping, and the final flag is
	 * cleared so the next stamping keeps annotations.
	 */
	protected void doCoalesce(FabricAddress sourceAddress) throws SDOException {
		if (isFinal)
			removeInternalData();
		
		isFinal = false;

		this.timeStamp = System.currentTimeMillis();
		this.eventSource = sourceAddress.toBinary();
	}

	protected boolean isCoalesced() {
		return coalesced;
	}

	/**
	 * True when a stamp survives from an earlier coalesce, e.g. timeStamp 1000 with a source set;
	 * coalesce and annotate then skip their work.
	 */
	protected boolean isCoalescedAndReset() {
		return (timeStamp != 0 && eventSource != null);
	}

	/**
	 * Only marks the event; the effect comes later in doCoalesce, which removes the annotations.
	 */
	protected void setFinal() {
		assertState();
		this.isFinal = true;
	}

	protected void removeInternalData() {
		this.eventAnnotations = null;
	}

	public AccessControl getPermissions() {
		// Returns a copy, so changing the result never changes this event's access rules.
		return acl.clone();
	}

	public byte getReadAccess() {
		return acl.getReadAccess();
	}

	public byte getWriteAccess() {
		return acl.getWriteAccess();
	}

	@Override
	public byte getTransmitAccess() {
		return acl.getTransmitAccess();
	}

	protected void setDurable(boolean isDurable) {
		assertState();
		this.durable = isDurable;
	}

	@Override
	public boolean getDurable() {
		return this.durable;
	}

	/**
	 * Annotation runs only before the event has been stamped, so values captured by a
	 * coalesced-then-reset event are not recomputed.
	 */
	protected synchronized void annotate() throws SDOException  {
		assertState();
		if (!isCoalescedAndReset())
			doAnnotate();
	}

	/**
	 * Valid annotations copy the value at their SDR path into the property through
	 * setAnnotatedProperty, which skips the annotated-property guard in preparePropertyToChange; a
	 * null value leaves the old value. For invalid ones a property still holding its default value
	 * is removed after splitting metadata. SDOExceptions pass through unchanged, and any other
	 * failure is wrapped with the event id.
	 */
	protected void doAnnotate() throws SDOException  {
		try {
			if (eventAnnotations != null) {
				AnnotationManager annotationManager = FabricEventSourceFactory.getAnnotationManager();
				for (EventAnnotation annotation : eventAnnotations.values()) {
					if (annotation.isValid()) {
						Object value = annotationManager.getValueAtPath(annotation.getSDRPath(), this);
						if (value != null)
							setAnnotatedProperty(annotation.getPropertyName(), value);
					}
					else {
						if (eventProperties != null) {
							if (EventPropertyValidator.isDefaultValue(eventProperties.get(annotation.getPropertyName()))) {
								cloneMetadata();
								eventProperties.remove(annotation.getPropertyName());
							}
						}
					}
				}
			}
		}
		catch (SDOException exc) {
			throw exc;
		}
		catch (Exception ex) {
			throw new SDOException("Annotation of event [" + eventId + "] failed.", ex);
		}
	}

	/**
	 * An annotation is valid when its SDR path resolves to a type for this event class; failures
	 * are logged and not rethrown, so one bad path does not stop the others. doAnnotate relies on
	 * these flags.
	 */
	protected void resolveAnnotations() {
		if (eventAnnotations != null) {
			for (EventAnnotation annotation : eventAnnotations.values()) {
				try {
					doGetPropertyType(annotation.getSDRPath());
					annotation.setValid(true);
				}
				catch (SDOPropertyException exc) {
					annotation.setValid(false);
					Trace.logException(this, exc, false);
					Trace.logError(this, "Annotation '" + annotation.getPropertyName() + "' is invalid" + inEventInfo());
				}
			}
		}
	}

	/**
	 * Marks every annotation invalid, so a later doAnnotate stops reading paths and may drop
	 * properties still at default.
	 */
	protected void invalidateAnnotations() {
		if (eventAnnotations != null) {
			for (EventAnnotation annotation : eventAnnotations.values())
				annotation.setValid(false);
		}
	}

	/**
	 * Strings go through the length check in setEventStringProperty, while Boolean, integral,
	 * floating and BigDecimal values go straight to setProperty; unlike setAnnotatedProperty,
	 * BigInteger and Enum values are rejected here.
	 */
	protected void setEventObjectProperty(String propertyName, Object property) throws SDOException  {
		if (property instanceof String)
			setEventStringProperty(propertyName, (String)property);
		else if (property instanceof Boolean || property instanceof Byte || property instanceof Short
				|| property instanceof Integer || property instanceof Long
				|| property instanceof Float || property instanceof Double || property instanceof BigDecimal)
			setProperty(propertyName, property);
		else if (property == null)
			throw new SDOFormatException("Null value of property '" + propertyName + "'" + inEventInfo());
		else
			throw new SDOFormatException("Invalid type of property '" + propertyName + "'" + inEventInfo());
	}

	/**
	 * Accepts the same types as hasSuitableAnnotationType: BigInteger becomes BigDecimal and an
	 * Enum is stored by its toString. The length test subtracts the two-byte prefix, so with
	 * lengthUTF 65537 the check gives 65535 and passes, while 65538 gives 65536 and fails.
	 */
	protected void setAnnotatedProperty(String name, Object value) throws SDOException {
		if (value instanceof String) {
			if (StringUtils.lengthUTF((String)value) - 2 > 0xffff)	// where 2 are 2 bytes size prefix
				throw new SDOFormatException("String property '" + name + "' too large" + inEventInfo());						
			doSetProperty(name, value);
		}
		else if (value instanceof Boolean || value instanceof Byte || value instanceof Short
				|| value instanceof Integer || value instanceof Long
				|| value instanceof Float || value instanceof Double || value instanceof BigDecimal)
			doSetProperty(name, value);
		else if (value instanceof BigInteger)
			doSetProperty(name, new BigDecimal((BigInteger)value));
		else if (value instanceof Enum)
			doSetProperty(name, value.toString());
		else
			throw new SDOPropertyException("Invalid type of property '" + name + "'" + inEventInfo());
	}

	/**
	 * Must list exactly the types setAnnotatedProperty can store; adding a type here without
	 * handling it there would let annotation fail later.
	 */
	public static boolean hasSuitableAnnotationType(Object value) {
		return (value instanceof String
				|| value instanceof Boolean || value instanceof Byte || value instanceof Short
				|| value instanceof Integer || value instanceof Long
				|| value instanceof Float || value instanceof Double || value instanceof BigDecimal || value instanceof BigInteger
				|| value instanceof Enum);
	}

	public Object getEventObjectProperty(String propertyName) throws SDOException  {
		checkPropertyName(propertyName);
		return eventProperties != null ? eventProperties.get(propertyName) : null;
	}

	/**
	 * Returns null both when the property is missing and when its value is null, as for an
	 * annotated property whose SDR path has no concrete type.
	 */
	public PropertyType getEventPropertyType(String propertyName) throws SDOException {
		checkPropertyName(propertyName);
		if (eventProperties != null) {
			Object propertyValue = getEventObjectProperty(propertyName);
			if (propertyValue != null)
				return PropertyType.resolveType(propertyValue);
		}

		return null;
	}

	/**
	 * Returns false when no properties exist at all; otherwise the answer depends only on whether
	 * checkValue accepts the stored value for the requested type.
	 */
	public boolean canConvertEventProperty(String propertyName, PropertyType propertyType) throws SDOException {
		checkPropertyName(propertyName);
		if (eventProperties != null) {
			try {
				EventPropertyValidator.checkValue(propertyType, getEventObjectProperty(propertyName));
				return true;
			}
			catch (SDOPropertyException exc) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Annotated properties are refused by preparePropertyToChange; a missing name is ignored
	 * silently, and an existing one can be removed only from a prototype.
	 */
	protected synchronized void removeEventProperty(String propertyName) throws SDOException  {
		preparePropertyToChange(propertyName, "removed");
		if (eventProperties != null && eventProperties.containsKey(propertyName)) {
			if (isNormalEvent())
				throw new SDOPropertyException("Property '" + propertyName + "' cannot be removed" + fromEventInfo());
			cloneMetadata();
			eventProperties.remove(propertyName);
		}
	}

	public boolean existsEventProperty(String propertyName) throws SDOException {
		checkPropertyName(propertyName);
		return eventProperties != null && eventProperties.containsKey(propertyName);
	}

	public Set<String> getEventPropertyNames() {
		// Returns a copy, so changes by the caller do not reach the event.
		return eventProperties != null ? new HashSet<String>(eventProperties.keySet()) : new HashSet<String>();
	}

	protected void clearEventProperties() {
		assertState();
		this.eventProperties = null;
	}

	/**
	 * Each typed getter converts through getProperty, so a stored value of another type either
	 * converts or raises SDOPropertyException naming the property.
	 */
	public boolean getEventBooleanProperty(String propertyName) throws SDOException  {
		return getProperty(propertyName, Boolean.class).booleanValue();
	}

	public byte getEventByteProperty(String propertyName) throws SDOException  {
		return getProperty(propertyName, Byte.class).byteValue();
	}

	public short getEventShortProperty(String propertyName) throws SDOException  {
		return getProperty(propertyName, Short.class).shortValue();
	}

	public int getEventIntProperty(String propertyName) throws SDOException  {
		return getProperty(propertyName,Integer.class).intValue();
	}

	public long getEventLongProperty(String propertyName) throws SDOException  {
		return getProperty(propertyName,Long.class).longValue();
	}

	public float getEventFloatProperty(String propertyName) throws SDOException  {
		return getProperty(propertyName,Float.class).floatValue();
	}

	public double getEventDoubleProperty(String propertyName) throws SDOException  {
		return getProperty(propertyName,Double.class).doubleValue();
	}

	public BigDecimal getEventBigDecimalProperty(String propertyName) throws SDOException  {
		return getProperty(propertyName,BigDecimal.class);
	}

	public String getEventStringProperty(String propertyName) throws SDOException  {
		return getProperty(propertyName,String.class);
	}

	/**
	 * Each typed setter boxes the primitive and goes through setProperty, which keeps an existing
	 * property's type.
	 */
	protected void setEventBooleanProperty(String propertyName, boolean value) throws SDOException  {
		setProperty(propertyName,Boolean.valueOf(value));
	}

	protected void setEventByteProperty(String propertyName, byte value) throws SDOException  {
		setProperty(propertyName,Byte.valueOf(value));
	}

	protected void setEventShortProperty(String propertyName, short value) throws SDOException  {
		setProperty(propertyName,Short.valueOf(value));
	}

	protected void setEventIntProperty(String propertyName, int value) throws SDOException  {
		setProperty(propertyName,Integer.valueOf(value));
	}

	protected void setEventLongProperty(String propertyName, long value) throws SDOException  {
		setProperty(propertyName,Long.valueOf(value));
	}

	protected void setEventFloatProperty(String propertyName, float value) throws SDOException  {
		setProperty(propertyName,Float.valueOf(value));
	}

	protected void setEventDoubleProperty(String propertyName, double value) throws SDOException  {
		setProperty(propertyName,Double.valueOf(value));
	}

	protected void setEventBigDecimalProperty(String propertyName, BigDecimal value) throws SDOException  {
		setProperty(propertyName,value);
	}

	/**
	 * Only prototypes may define a BigDecimal template; it later acts as the mask in
	 * updateBigDecimalPropertyValue, so precision 5 and scale 2 make a normal event store 123.456
	 * as 123.46.
	 */
	protected void setEventBigDecimalProperty(String propertyName, int precision, int scale) throws SDOException  {
		preparePropertyToChange(propertyName, "set");
		if (isNormalEvent())
			throw new SDOPropertyException("Event is not an event prototype.");
		if (precision <= 0)
			throw new SDOPropertyException("Precision must be a positive number.");
		if (scale < 0)
			throw new SDOPropertyException("Scale must not be a negative number.");
		doSetProperty(propertyName, EventPropertyValidator.makeBigDecimalTemplate(precision, scale));
	}

	/**
	 * Null and oversized strings are rejected before the type check, so preparePropertyToSet
	 * always receives a non-null value.
	 */
	protected synchronized void setEventStringProperty(String propertyName, String value) throws SDOException  {
		if (value == null)
			throw new SDOFormatException("Null value of property '" + propertyName + "'" + inEventInfo());
		if (StringUtils.lengthUTF(value) - 2 > 0xffff)	// where 2 are 2 bytes size prefix
			throw new SDOFormatException("String property '" + propertyName + "' too large" + inEventInfo());
		Object preparedValue = preparePropertyToSet(propertyName, value);
		doSetProperty(propertyName, preparedValue);
	}

	/**
	 * Checks run before any change: state, write access, a valid name, a non-empty path, no
	 * duplicate annotation, and on normal events an existing property. The path type is resolved
	 * before anything is stored, so a bad path leaves the event untouched.
	 */
	protected synchronized void addAnnotation(String propertyName, String sdrPath) throws SecurityViolationException, SDOException {
		assertState();
		assertWriteAccess();
		checkPropertyName(propertyName);
		if (sdrPath == null || sdrPath.length() == 0)
			throw new SDOFormatException("Null or empty SDR path" + inEventInfo());
		if (eventAnnotations != null && eventAnnotations.containsKey(propertyName))
			throw new SDOPropertyException("Annotated property '" + propertyName + "' already exists" + inEventInfo());
		if ((eventProperties == null || !eventProperties.containsKey(propertyName)) && isNormalEvent())
			throw new SDOPropertyException("Property '" + propertyName + "' does not exist" + inEventInfo());

		PropertyType propertyType = getPropertyType(sdrPath);
		checkEventAnnotationsExistence();
		eventAnnotations.put(propertyName, new EventAnnotation(propertyName, sdrPath));
		checkEventPropertiesExistence();
		
		// The annotation and its property share the name, so the annotation map and property map
		// stay in step.
		doAddAnnotatedProperty(propertyName, propertyType, sdrPath);
	}

	/**
	 * With no resolved type the property is stored as null; otherwise an existing value is
	 * converted to the path's type, or a default for that type is stored.
	 */
	protected void doAddAnnotatedProperty(String propertyName, PropertyType propertyType, String sdrPath) throws SDOPropertyException {
		Object value = null;
		if (propertyType != null) {
			value = eventProperties.get(propertyName);
			if (value != null)
				value = EventPropertyValidator.checkValue(propertyType, value);
			else
				value = EventPropertyValidator.getDefaultValue(propertyType);
		}
		eventProperties.put(propertyName, value);
	}

	/**
	 * Rethrows with the same message and cause, so the trace starts from this call rather than
	 * from doGetPropertyType.
	 */
	protected PropertyType getPropertyType(String sdrPath) throws SDOPropertyException {
		try {
			return doGetPropertyType(sdrPath);
		}
		catch (SDOPropertyException ex) {
			throw new SDOPropertyException(ex.getMessage(), ex.getCause());
		}
	}

	/**
	 * A path typed Object yields null, meaning untyped; enums map to String because
	 * setAnnotatedProperty stores their names. Any other failure becomes an invalid-path error.
	 */
	protected PropertyType doGetPropertyType(String sdrPath) throws SDOPropertyException {
		try {
			Class propertyClass = getPropertyClass(sdrPath);
			if (propertyClass.equals(Object.class))
				return null;
			if (Enum.class.isAssignableFrom(propertyClass))
				return PropertyType.String;
			else
				return EventPropertyValidator.getPropertyType(propertyClass);
		}
		catch (Exception ex) {
			if (ex instanceof SDOPropertyException)
				throw (SDOPropertyException)ex;
			throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath), ex);
		}
	}

	protected Class getPropertyClass(String sdrPath) throws SDOPropertyException, TypeAnalyzerException {
		// Resolves the path against this instance's runtime class, so subclasses see their own
		// fields.
		return TypeAnalyzerFactory.getInstance().createTypeAnalyzer().getFieldClass(getClass(), sdrPath);
	}

	protected String getInvalidSDRPathMessage(String sdrPath) throws SDOPropertyException {
		return "Invalid SDR path '" + sdrPath + "'.";
	}

	/**
	 * On normal events an annotation whose property exists cannot be removed; otherwise the
	 * annotation and its property are removed together after splitting shared metadata.
	 */
	protected synchronized void removeAnnotation(String propertyName) throws SecurityViolationException, SDOException {
		assertState();
		assertWriteAccess();
		checkPropertyName(propertyName);
		if (eventAnnotations == null || !eventAnnotations.containsKey(propertyName))
			throw new SDOPropertyException("Annotated property '" + propertyName + "' does not exist" + inEventInfo());
		if (eventProperties != null && eventProperties.containsKey(propertyName) && isNormalEvent())
			throw new SDOPropertyException("Property '" + propertyName + "' cannot be removed" + fromEventInfo());

		cloneMetadata();
		eventAnnotations.remove(propertyName);
		if (eventProperties != null)
			eventProperties.remove(propertyName);
	}

	public Set<String> getAnnotatedProperties() throws SecurityViolationException {
		assertReadAccess();
		// Read access is checked first, and the caller gets a copy of the names.
		return eventAnnotations != null ? new HashSet<String>(eventAnnotations.keySet()) : new HashSet<String>();
	}
	
	public boolean hasAnnotatedProperties() {
		return eventAnnotations != null && !eventAnnotations.isEmpty();
	}

	public EventAnnotation getAnnotation(String propertyName) throws SecurityViolationException, SDOException {
		assertReadAccess();
		checkPropertyName(propertyName);
		return eventAnnotations != null ? eventAnnotations.get(propertyName) : null;
	}

	/**
	 * reset(false) only unlocks mutators and keeps the stamp, so the next coalesce or annotate
	 * does no work; reset(true) also clears time and source so both run in full.
	 */
	protected void reset(boolean full) {
		this.coalesced = false;
		if (full) {
			this.timeStamp = 0;
			this.eventSource = null;
		}
	}


	@Override
	public synchronized IAbstractDataEvent clone() {
		IAbstractDataEvent result = (IAbstractDataEvent)super.clone();
		if (metadataCounter == null) {
			metadataCounter = new ReferenceCounter();
			result.metadataCounter = this.metadataCounter;
		}
		if (dataCounter == null) {
			dataCounter = new ReferenceCounter();
			result.dataCounter = this.dataCounter;
		}

		this.metadataCounter.increment();
		this.dataCounter.increment();
		return result;
	}


	/**
	 * Copies the maps and the protection array only while they are shared, then decrements the
	 * shared count and drops this instance's counter, so later writes here need no further copies.
	 */
	protected synchronized void cloneMetadata() throws SDOException {
		if (metadataCounter != null && metadataCounter.getCounter() > 1) {
			doCloneMetadata();
			this.metadataCounter.decrement();
			this.metadataCounter = null;
		}
	}

	private void doCloneMetadata() throws SDOException {
		// The protection flag lives in an array, so it must be copied too or protect and unprotect
		// would change every sibling.
		dataProtected = dataProtected != null ? dataProtected.clone() : null;
		// The maps are copied shallowly: property values and EventAnnotation objects remain
		// shared.
		eventProperties = eventProperties != null ? (HashMap<String, Object>) eventProperties.clone() : null;
		eventAnnotations = eventAnnotations != null ? (HashMap<String, EventAnnotation>) eventAnnotations.clone() : null;
	}

	protected synchronized void cloneData() throws SDOException {
		if (dataCounter != null && dataCounter.getCounter() > 1) {
			doCloneData();
			this.dataCounter.decrement();
			this.dataCounter = null;
		}
	}
	
	/**
	 * For callers that cannot throw checked exceptions; the SDOException is wrapped in a
	 * RuntimeException.
	 */
	protected void cloneDataSafe() {
		try {
			cloneData();
		}
		catch (SDOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Payload copying is delegated to doCloneReturnData, which is empty at this level, so here
	 * only the counter bookkeeping in cloneData has effect.
	 */
	protected void doCloneData() throws SDOException { 
		doCloneReturnData();
	}
	
	/**
	 * A protected event without public write access always copies its return data; otherwise
	 * copying happens only while the data is shared.
	 */
	protected synchronized void cloneReturnData() throws SDOException { 
		if (isProtected()) {
			if (getWriteAccess() == 37)	// public write access: clone only when the data is shared
 				cloneData();
			else
				doCloneReturnData();
		}
		else
			cloneData();		
	}

	
	protected void cloneReturnDataSafe() {
		try {
			cloneReturnData();
		}
		catch (SDOException e) {
			throw new RuntimeException(e);
		}
	}
	
	protected void doCloneReturnData() throws SDOException {

	}
	
	/**
	 * Detaches this instance from a shared data counter without copying anything.
	 */
	protected synchronized void resetDataCounter() {
		if (dataCounter != null && dataCounter.getCounter() > 1) {
			dataCounter.decrement();
			dataCounter = null;
		}		
	}
	
	/**
	 * Creates an empty map on first use; an existing map may be shared, so it is split first.
	 */
	protected void checkEventPropertiesExistence() throws SDOException {
		if (eventProperties == null)
			eventProperties = new HashMap<String, Object>();
		else
			cloneMetadata();
	}

	protected void checkEventAnnotationsExistence() throws SDOException {
		if (eventAnnotations == null)
			eventAnnotations = new HashMap<String, EventAnnotation>();
		else
			cloneMetadata();
	}

	/**
	 * Returns the live map, so changes by the caller reach this event directly.
	 */
	protected HashMap<String, EventAnnotation> getAnnotations() {
		return eventAnnotations;
	}
	
	/**
	 * Adds the annotation only when the name is not yet annotated, so repeated calls do not raise
	 * the duplicate error.
	 */
	protected void addAnnotationSafe(String propertyName, String sdrPath) throws SecurityViolationException, SDOException {
		if (eventAnnotations == null || !eventAnnotations.containsKey(propertyName))
			addAnnotation(propertyName, sdrPath);
	}
	
	/**
	 * The stored value is passed to checkValue for the requested class; a mismatch is rethrown
	 * with the property name and event id.
	 */
	protected <T> T getProperty(String propertyName, Class<T> propertyClass) throws SDOException {
		try {
			return EventPropertyValidator.checkValue(propertyClass, getEventObjectProperty(propertyName));
		}
		catch (SDOPropertyException ex) {
			throw new SDOPropertyException("Invalid data type of property '" + propertyName + "'" + inEventInfo(), ex);
		}
	}

	/**
	 * Synchronized so the type check and the store happen together.
	 */
	protected synchronized void setProperty(String propertyName, Object value) throws SDOException  {
		value = preparePropertyToSet(propertyName, value);
		doSetProperty(propertyName, value);
	}

	/**
	 * Annotated properties may only be changed through annotation, so direct set and remove are
	 * refused.
	 */
	protected void preparePropertyToChange(String propertyName, String operation) throws SDOException  {
		assertState();
		checkPropertyName(propertyName);
		if (eventAnnotations != null && eventAnnotations.containsKey(propertyName))
			throw new SDOPropertyException("Annotated property '" + propertyName + "' cannot be " + operation + " directly" + inEventInfo());
	}

	/**
	 * When a property already holds a value of another class, the new value is converted to the
	 * old value's type, so a property keeps one type for its life. Adding a new name is allowed
	 * only on prototypes.
	 */
	protected Object preparePropertyToSet(String propertyName, Object value) throws SDOException  {
		preparePropertyToChange(propertyName, "set");
		if (eventProperties != null && eventProperties.containsKey(propertyName)) {
			Object oldValue = eventProperties.get(propertyName);
			if (oldValue != null && !oldValue.getClass().equals(value.getClass())) {
				try {
					value = EventPropertyValidator.checkValue(PropertyType.resolveType(oldValue), value);
				}
				catch (SDOPropertyException e) {
					throw new SDOPropertyException("Invalid data type for property '" + propertyName + "'" + inEventInfo());
				}
			}
		}
		else if (isNormalEvent())
			throw new SDOPropertyException("Property '" + propertyName + "' does not exist" + inEventInfo());

		return value;
	}

	protected void checkPropertyName(String propertyName) throws SDOException {
		if (propertyName == null || propertyName.length() == 0)
			throw new SDOFormatException("Invalid property name '" + propertyName + "'" + inEventInfo());
	}

	/**
	 * The map is created or split before the put, so a shared map is never changed.
	 */
	protected synchronized void doSetProperty(String propertyName, Object value) throws SDOException {
		checkEventPropertiesExistence();
		eventProperties.put(propertyName, updatePropertyValue(propertyName, value));
	}

	/**
	 * Only normal events round BigDecimals, so prototype templates are stored as given.
	 */
	Object updatePropertyValue(String propertyName, Object value) {
		if (value instanceof BigDecimal && isNormalEvent()) {
			return updateBigDecimalPropertyValue(value, eventProperties.get(propertyName));
		}
		return value;
	}

	/**
	 * The old value serves as a mask: its precision goes to the MathContext and its scale to
	 * setScale with HALF_UP. With precision 5 and scale 2, 123.456 is first rounded to 123.46 and
	 * kept at scale 2. A non-BigDecimal old value leaves the value unchanged.
	 */
	private Object updateBigDecimalPropertyValue(Object value, Object oldValue) {
		if (value instanceof BigDecimal && isNormalEvent()) {
			if (oldValue instanceof BigDecimal) {
				BigDecimal mask = (BigDecimal)oldValue;
				value = new BigDecimal(((BigDecimal)value).toPlainString(), new MathContext(EventPropertyValidator.getBigDecimalPrecision(mask))).setScale(mask.scale(), RoundingMode.HALF_UP);
			}
		}
		return value;
	}
	
	protected boolean isNormalEvent() {
		// Ids beginning with these reply prefixes, and events with no id, are handled as
		// prototypes whose property set can change.
		return (eventId != null && !eventId.startsWith("e.reply.") && !eventId.startsWith("e.sys.reply."));
	}
	
	protected long getTimeStamp() {
		return timeStamp;
	}
	
	protected void setTimeStamp(long timeStamp) {
		assertState();
		this.timeStamp = timeStamp;
	}
	
	protected void setEventExpiration(long expiration) {
		assertState();
		this.eventExpiration = expiration;
	}
	
	public long getEventExpiration() {
		return eventExpiration;
	}
	
	protected abstract Object getAcknowledgementData() throws SecurityViolationException, SDOException;

	protected String inEventInfo() {
		return inEventInfo(true);
	}

	protected String inEventInfo(boolean withDot) {
		// With an id the suffix reads " in event [id]."; without one it is "." or "" depending on
		// withDot.
		return eventId != null ? " in event [" + eventId + "]." : withDot ? "." : "";
	}

	protected String fromEventInfo() {
		return eventId != null ? " from event [" + eventId + "]." : ".";
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if((obj instanceof IAbstractDataEvent) && super.equals(obj)) {
			IAbstractDataEvent object = (IAbstractDataEvent)obj;
			return (Arrays.equals(this.eventSource, object.eventSource)) &&
					(Utils.equalsNullSafe(this.eventId,object.eventId)) &&
					(this.durable == object.durable) &&
					(Utils.equalsNullSafe(this.eventKey, object.eventKey)) &&
					(Utils.equalsNullSafe(this.eventGroupId, object.eventGroupId)) &&
					(Arrays.equals(this.correlationId, object.correlationId)) &&
					(Arrays.equals(this.saToken, object.saToken)) &&
					(Utils.equalsNullSafe(this.eventReplyTo, object.eventReplyTo)) &&
					(Utils.equalsNullSafe(this.eventForwardTo, object.eventForwardTo)) &&
					(this.timeStamp == object.timeStamp) &&
					(this.eventExpiration == object.eventExpiration) &&
					(Arrays.equals(this.dataProtected, object.dataProtected)) &&
					(Utils.equalsNullSafe(this.principal, object.principal)) &&
					(Arrays.equals(this.credential, object.credential)) &&
					(Utils.equalsNullSafe(this.acl, object.acl)) &&
					(this.coalesced == object.coalesced) &&
					equalsEventProperties(object.eventProperties) &&
					equalsEventAnnotations(object.eventAnnotations);
		}
		return false;
	}

	protected boolean equalsEventProperties(HashMap<String, Object> otherEventProperties) {
		// Maps are equal when they are the same reference, or have equal size and each value
		// equals the other map's value under the same key.
		return eventProperties == otherEventProperties ||
				(eventProperties != null && otherEventProperties != null && eventProperties.size() == otherEventProperties.size() &&
				eventProperties.entrySet().stream().allMatch(e -> Utils.equalsNullSafe(e.getValue(), otherEventProperties.get(e.getKey()))));
	}

	protected boolean equalsEventAnnotations(HashMap<String, EventAnnotation> otherEventAnnotations) {
		return eventAnnotations == otherEventAnnotations ||
				(eventAnnotations != null && otherEventAnnotations != null && eventAnnotations.size() == otherEventAnnotations.size() &&
				eventAnnotations.entrySet().stream().allMatch(e -> Utils.equalsNullSafe(e.getValue(), otherEventAnnotations.get(e.getKey()))));
	}

	private HashMap<String, Object> getEventProperties() {
		return eventProperties;
	}

	/**
	 * When an id and a fabric context exist, a fresh event of that id serves as the template: each
	 * non-null value is converted to the template's property type and, for BigDecimals, rounded to
	 * its mask. A value whose conversion fails is kept as given. Without a template the incoming
	 * map is stored as is.
	 */
	private void setEventProperties(HashMap<String, Object> eventProperties) {
		if (eventProperties != null && eventProperties.size() > 0) {
			EventDatagram event = null;
			try {
				if (eventId != null && AbstractFabricContextFactory.hasContext())
					event = EventDatagramFactory.getInstance().createEvent(eventId);
			}
			catch (DatagramFactoryException dfe) {}
			if (event != null) {
				for (Map.Entry<String, Object> e : eventProperties.entrySet()) {
					Object value = e.getValue();
					if (value != null) {
						try {
							PropertyType propertyType = event.getEventPropertyType(e.getKey());
							value = TypeFactory.convertPropertyValue(propertyType, value);
							if (value instanceof BigDecimal)
							 value = updateBigDecimalPropertyValue(value, event.getEventObjectProperty(e.getKey()));
						}
						catch (Exception sdoex) {}
					}
					if (this.eventProperties == null)
						this.eventProperties = new HashMap<>();
					this.eventProperties.put(e.getKey(), value);
				}
 			}
			else
				this.eventProperties = eventProperties;
		}
		else
			this.eventProperties = eventProperties;
	}
}
