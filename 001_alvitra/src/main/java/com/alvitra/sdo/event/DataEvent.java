package com.alvitra.sdo.event;

import com.fasterxml.jackson.core.Base64Variants;
import com.alvitra.Trace;
import com.alvitra.cli.http.HTTPEventFactory;
import com.alvitra.cli.http.HTTPFabricConnection;
import com.alvitra.cli.http.HTTPFabricException;
import com.alvitra.lib.analyzer.TypeAnalyzerException;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.MapJsonParser;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.network.http.server.servlet.FormatAndMimeTypes;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.Arrays;
import java.util.Map;

/**
 * This event class serves for an access to payload represented as {@link #getData() data} object. Fields of the data object are accessible by
 * SDR paths starting with "//data/".
 * <p>
 * If payload set from JSON is a Map object, it is deserialized into the payload class of the event prototype using {@link JSONSerializer}.</p>
 */
public class DataEvent extends AbstractPayloadEvent implements EventDatagram, PayloadEvent {
	
	/**
	 * Payload data.
	 */
	protected Object data = null;
	
	/**
	 * Payload class. It is restored from the payload data when it is missing.
	 */
	protected transient Class dataClass = null;
	
	/**
	 * SDR path prefix of data object fields, used in {@link #getPropertyClass(String)} method.
	 */
	private static final String DATA = "//data/";
	
	/**
	 * Creates an instance.
	 */
	protected DataEvent() {
	}
	
	/**
	 * Creates an instance with the given event id.
	 *
	 * @param eventId Event id.
	 */
	protected DataEvent(String eventId) throws SDOFormatException {
		super(eventId);
	}
	
	/**
	 * Assigns payload data object.
	 *
	 * @param newData Event data object.
	 *
	 * @throws SDOException If data object is null, its type is not accepted or updating of data counter failed.
	 * @throws SecurityViolationException If the executing code does not have write access.
	 */
	public synchronized void setData(Object newData) throws SecurityViolationException, SDOException {
		// Null is refused before access checks, so a null payload is reported even without write
		// access.
		if (newData == null) {
			throw new SDOException("Data object is null.");
		}
		assertState();
		assertWriteAccess();
		checkPayloadType(this, newData);
		
		if (dataClass != newData.getClass()) {
			dataClass = newData.getClass();
		}
		data = newData;
		resetDataCounter();
	}
	
	/**
	 * Prohibits Object as payload class.
	 * @param payloadClass Payload class.
	 * @throws SDOException If payload class is Object.
	 */
	public void checkPayloadClass (Class payloadClass) throws SDOException {
		if (payloadClass.equals(Object.class)) {
			throw new SDOException("DataEvent cannot accept Object as a payload. Use ObjectEvent instead.");
		}
	}
	
	/**
	 * Returns payload class.
	 *
	 * @return Payload class.
	 */
	public Class getPayloadClass() {
		if (dataClass == null) {
			if (data != null) {
				dataClass = data.getClass();
			}
		}
		return dataClass;
	}
	
	/**
	 * Returns attached data object.
	 *
	 * @return Data object.
	 *
	 * @throws SDOException If data cloning failed.
	 * @throws SecurityViolationException If the executing code does not have read access.
	 *
	 * @see #setData(Object)
	 */
	public Object getData() throws SecurityViolationException, SDOException {
		assertReadAccess();
		// Lets the base class replace data with a copy before it is returned, so callers may not
		// get the stored object.
		cloneReturnData();
		return data;
	}
	
	/**
	 * Returns payload data object as acknowledgement data.
	 */
	@Override
	protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
		return getData();
	}
	
	/**
	 * Replaces payload data with its copy.
	 */
	@Override
	protected void doCloneReturnData() throws SDOException {
		data = SDOUtils.clone (data);
	}
	
	/**
	 * Overriding superclass method for a support of dynamic scheme extension.
	 *
	 * @param sdrPath SDRPath.
	 *
	 * @return Property class.
	 */
	@Override
	protected Class getPropertyClass(String sdrPath) throws SDOPropertyException, TypeAnalyzerException {
		// The payload class is transient and is rebuilt from data when missing; with neither set
		// no field path can be resolved.
		if (dataClass == null) {
			if (data == null) {
				throw new SDOPropertyException("Data object is null.");
			} else {
				dataClass = data.getClass();
			}
		}
		
		if (sdrPath.equals("//data")) {
			// Payload class definition
			return dataClass;
		} else if (sdrPath.startsWith(DATA)) {
			// "//data/a/b" is looked up on the payload class as "//a/b".
			return TypeAnalyzerFactory.getInstance().createTypeAnalyzer().getFieldClass(dataClass, "//" + sdrPath.substring(DATA.length()));
		} else {
			throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath));
		}
	}
	
	/**
	 * Restores transient payload class after deserialization.
	 */
	private Object readResolve() {
		// dataClass is transient, so it is restored from the data after deserialization.
		if (data != null) {
			dataClass = data.getClass();
		}
		return this;
	}
	
	@Override
	public boolean equals(Object other) {
		return (this == other) || ((other instanceof DataEvent) && super.equals(other) && SDOUtils.equals(data, ((DataEvent) other).data));
	}
	
	/**
	 * Sets payload read from JSON, converting it to the payload class of the event prototype if the prototype is found.
	 */
	private void setDataFromJackson(Object newData) throws SDOException, SecurityViolationException {
		if (newData == null) {
			return;
		}
		
		boolean isHttpImport = false;
		EventDatagram event = null;
		// The prototype comes from the HTTP factory of the current thread first, then from the
		// fabric factory, which is skipped during HTTP prototype import.
		if (eventId != null) {
			HTTPEventFactory eventFactory = HTTPEventFactory.getCurrentThreadFactory();
			if (eventFactory != null) {
				try {
					event = (EventDatagram) eventFactory.createEvent(eventId, false);
				} catch (HTTPFabricException e) {
					Trace.logException(this, e, true);
				}
			}
			if (event == null) {
				isHttpImport = isHttpImport();
				if (!isHttpImport && AbstractFabricContextFactory.hasContext()) {
					try {
						event = EventDatagramFactory.getInstance().createEvent(eventId);
					} catch (DatagramFactoryException dfe) {/*ok*/}
				}
			}
		}
		if (event != null) {
			if (!(event instanceof DataEvent)) {
				throw new SDOException("Invalid event prototype. Should be DataEvent.");
			}
			Class<?> eventPayloadClass = ((DataEvent) event).getPayloadClass();
			// Classes are compared by name, so a same-named class from another class loader is
			// taken as a match.
			if (!newData.getClass().getName().equals(eventPayloadClass.getName())) {
				PropertyType type = PropertyType.resolveType(eventPayloadClass);
				if (type != null) {
					// Conversion to the property type
					newData = TypeFactory.convertPropertyValue(type, newData);
				} else if (eventPayloadClass == byte[].class && newData instanceof String) {
					// BASE64 decoding
					newData = Base64Variants.MIME.decode((String) newData);
				}
			}
			// newData can become null after conversion, and is then stored as null.
			if ((newData != null) && !newData.getClass().getName().equals(eventPayloadClass.getName())) {    // fromMap conversion is needed
				// With the runtime active, Maps are turned into the payload class with the REST
				// serializer; otherwise the context serializer is used.
				if (RuntimeState.isActive() && newData instanceof Map) {
					try {
						JSONSerializer serializer = HTTPUtils.getJsonSerializerForRest(FormatAndMimeTypes.JSON_SWAGGER);
						newData = serializer.deserialize(eventPayloadClass, new MapJsonParser((Map) newData));
					} catch (Exception ex) {
						throw new SDOException("Event data deserialization to class '" + eventPayloadClass.getName() + "' failed. Map data: " + newData, ex);
					}
				} else if (newData instanceof Map) {
					try {
						newData = JSONSerializer.getContextJsonSerializer().deserialize(eventPayloadClass, new MapJsonParser((Map) newData));
					} catch (Exception ex) {
						throw new SDOException("Event data deserialization to class '" + eventPayloadClass.getName() + "' failed. Map data: " + newData, ex);
					}
				} else {
					// A value that is not a Map and still does not match the prototype class is
					// refused.
					throwInvalidPayloadType(eventPayloadClass, newData.getClass());
				}
			}
			dataClass = newData.getClass();
			data = newData;
			// Clearing the counter stands in for resetDataCounter, since this path runs during
			// JSON reading.
			dataCounter = null;
		} else {
			// Without a prototype, only an event with no id or one read during HTTP prototype
			// import keeps its payload with its own class.
			if (eventId != null && !isHttpImport){
				throw new SDOException("Event prototype for [" + eventId + "] not found. Payload type and object cannot be defined.");
			}
			dataClass = newData.getClass();
			data = newData;
			dataCounter = null;
		}
	}
	
	/**
	 * Checks whether the call comes from an event prototype import request of the HTTP fabric connection.
	 */
	private static boolean isHttpImport() {
		// Found by scanning the current stack for the import method of HTTPFabricConnection, so it
		// depends on that method and class name.
		return Arrays.stream(new Exception().getStackTrace()).anyMatch(s -> s.getMethodName().equals("invokeImportEventPrototypeRequest") && s.getClassName().equals(HTTPFabricConnection.class.getName()));
	}
	
}
