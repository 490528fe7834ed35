/*
 * Turns HTTP requests into event datagrams and sends them as fabric requests, then pulls the
 * payload back out of the reply. createEvent reads the eventId, data and event parameters, and
 * createDataObject decodes a payload from JSON or XML. wrapRequest puts that payload into a
 * prototype event, and createEvent then copies envelope parameters onto it. raiseRequest makes
 * sure a cache exists for durable events and binds a producer. It then sends the event, either
 * directly on the connection or through a named service accessor. createEventFromWrapper fills a
 * prototype field by field, from a JSON object or from XML children through XmlParserHelper.
 */
package com.alvitra.sef.network.http.server.servlet;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.alvitra.Trace;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.thoughtworks.xstream.converters.ErrorWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.AbstractEventPrototypeOperation;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AbstractMutableEvent;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.event.RowArrayEvent;
import com.alvitra.sdo.event.RowEvent;
import com.alvitra.sdo.event.RowSetEvent;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sys.Text;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventCacheReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricEventSinkFactory;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.swagger.eventwrapper.EventWrapper;
import com.alvitra.sef.network.http.server.swagger.eventwrapper.EventWrapperFactory;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Extends AbstractRuntimeFactory so that static code here can call getContext() without
 * qualification, as the XML branch of createEventFromWrapper does when it looks up semantic types.
 */
public class ExchangeServletHelper extends AbstractRuntimeFactory
{
	/**
	 * Timeout used by getTimeout when the request has no 'timeout' parameter; it is passed
	 * unchanged to the raise calls.
	 */
	public static final long DEFAULT_TIMEOUT = 30000;

	/**
	 * Checks the concrete event class in a fixed order and returns the matching payload accessor's
	 * result. Any event type not listed throws IllegalArgumentException instead of returning null.
	 */
	public static Object getResultObject(ImmutableEventDatagram sourceEvent) throws Exception
	{
		if (sourceEvent instanceof DataEvent)
		{
			return ((DataEvent) sourceEvent).getData();
		} else if (sourceEvent instanceof BytesEvent)
		{
			return ((BytesEvent) sourceEvent).getBytes();
		} else if (sourceEvent instanceof RowSetEvent)
		{
			return ((RowSetEvent) sourceEvent).getRowSet();
		} else if (sourceEvent instanceof RowArrayEvent)
		{
			return ((RowArrayEvent) sourceEvent).getRowArray();
		} else if (sourceEvent instanceof RowEvent)
		{
			return ((RowEvent) sourceEvent).getRow();
		} else if (sourceEvent instanceof TextEvent)
		{
			return ((TextEvent) sourceEvent).getText();
		} else if (sourceEvent instanceof XMLEvent)
		{
			return ((XMLEvent) sourceEvent).getXML();
		}
		else if (sourceEvent instanceof OpaqueEvent)
		{
			return ((OpaqueEvent) sourceEvent).getData();
		}
		else
		{
			throw new IllegalArgumentException("Unsupported event type. Unable to extract its payload.");
		}
	}

	/**
	 * Create data object instance from request data and request data type.
	 *
	 * @param url engine request obj.
	 * @param semanticType type of requested data, deserialization will be attempted on this type.
	 * @return deserialized data object.
	 * @throws IOException if read of data from stream failed.
	 */
	public static Object createDataObject(FabricHTTPRequest url, String semanticType) throws ServletError, IOException
	{
		// Goes through getData, so a GET takes the 'data' parameter and any other method takes the
		// request body; a GET without 'data' gives null, which the overload returns as is.
		return createDataObject(url, getData(url, "data"), semanticType);
	}
	/**
	 * Decodes a payload string according to the request format. Null data gives null. Empty data
	 * with type "Void" gives a Void object. JSON and XML are deserialized. Any other format
	 * returns the raw string. Every failure becomes a ServletError with status 500.
	 */
	public static Object createDataObject(FabricHTTPRequest url, String data, String semanticType) throws ServletError, IOException
	{
		if (data == null) {
			return null;
		}

		// Resolved before the try so that the catch block can name the format in its error
		// message.
		FormatAndMimeTypes.FormatAndMimeType requestFormat = RestServletUtils.getRequestFormatAndMimeType(url);

		try
		{
			// Starts as the raw text, so a format that is neither json nor xml passes the string
			// through untouched.
			Object dataObject = data;

			// If data is empty and semanticType is set to Void return Void payload
			if ((data == null || data.length() == 0) && (semanticType != null && semanticType.equals("Void"))) {
				dataObject = new com.alvitra.sdo.sys.Void();
			}
			else if(requestFormat.isFormat("json"))
			{
				try
				{
					// Text that JSONSerializer reports as an unquoted string is kept verbatim when
					// no type, or type "string", was requested, instead of being parsed as JSON.
					if(JSONSerializer.isUnquotedString(data) && (semanticType == null || semanticType.equalsIgnoreCase("string")))
						dataObject = data;
					else
						dataObject = HTTPUtils.getJsonSerializerForRest(requestFormat).deserialize(data);

					// A generic map or plain object: deserialize again using the semantic type
					if (dataObject != null && (dataObject instanceof Map || dataObject.getClass() == Object.class))
					{
						dataObject = HTTPUtils.getJsonSerializerForRest(requestFormat).deserialize(semanticType, data);
					}
				}
				catch(Exception e)
				{
					// Retry with the semantic type and without the root wrapper
					if(semanticType == null)
					{
						throw e;
					}
					dataObject = HTTPUtils.getJsonSerializerForRestNoRoot(requestFormat).deserialize(semanticType, data);
				}
			}
			else if(requestFormat.isFormat("xml"))
			{
				// XML decoding ignores semanticType; the type comes from the XML itself.
				dataObject = HTTPUtils.getXmlSerializer().deserialize(data);
			}
			return dataObject;
		}
		catch (Exception e)
		{
			String error = "Data deserialization failed.";
			String tmp = Utils.formatExceptionWithUnrepeatedCauses(e);
			// The formatted exception may already contain the data, so it is not repeated then.
			if(tmp == null || tmp.indexOf(data) == -1)
				error += " Data: '" + data + "'.";
			error += " Data format: '" + requestFormat + "'.";

			throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "OMF", error, e);
		}
	}

	/**
	 * Parses the 'timeout' request parameter as a long. For example, "5000" gives 5000 and a
	 * missing parameter gives 30000. Text such as "5s" throws ServletErrorInvalidUri. The parsed
	 * value is not range-checked, so negatives pass through.
	 */
	public static long getTimeout(FabricHTTPRequest url) throws ServletErrorInvalidUri
	{
		long timeout = DEFAULT_TIMEOUT;

		String timeoutString = url.getParameter("timeout");
		if (timeoutString != null) {
			try {
				timeout = Long.parseLong(timeoutString);
			} catch ( NumberFormatException e) {
				throw new ServletErrorInvalidUri("Invalid timeout value specified '" + timeoutString + "'.");
			}
		}

		return timeout;
	}

	/**
	 * Attempt to parse any incoming data and wrap that data in a ImmutableEventDatagram prototype.
	 * @param url the request.
	 * @return an ImmutableEventDatagram.
	 * @throws ServletException if we couldn't determine the data type
	 */
	public static ImmutableEventDatagram createEvent(FabricHTTPRequest url, String operation)
			throws ServletException, IAbstractExceptionEvent, IllegalAccessException, SDOException, ServletError {
		// Trimming turns parameters that hold only whitespace into null, so they count as absent
		// in every check below.
		String eventId = trimAndNullIfEmpty(url.getParameter("eventId"));
		String data = trimAndNullIfEmpty(url.getParameter("data"));
		String eventString = trimAndNullIfEmpty(url.getParameter("event"));

		// 'event' carries a whole serialized event and 'data' only its payload; the two are
		// mutually exclusive.
		if ((eventString != null) && (data != null)) {
			throw new ServletErrorInvalidUri("'data' and 'event' can not be specified simulteneously.");
		}

		FormatAndMimeTypes.FormatAndMimeType requestFormat = RestServletUtils.getRequestFormatAndMimeType(url);

		ImmutableEventDatagram event = null;
		if (eventString != null && eventString.length() > 0) {
			// The deserializer is picked by format, so a missing or empty format is rejected here
			// as a client URI error.
			if (requestFormat == null || requestFormat.getFormat().length() == 0) {
				throw new ServletErrorInvalidUri("Request format is not specified.");
			}

			try {
				// try to deserialize as immutable event
				if(requestFormat.isFormat("json"))
				 event = (ImmutableEventDatagram)HTTPUtils.getJsonSerializerForRest(requestFormat).deserialize(eventString);
				else if(requestFormat.isFormat("xml"))
					event = (ImmutableEventDatagram)HTTPUtils.getXmlSerializer().deserialize(eventString);
				else {
					throw new ServletErrorInvalidUri("Unsupported request format '"+requestFormat+"' specified.");
				}

			} catch (SerializerException se) {
				// Only SerializerException is wrapped here; the message includes the raw event
				// text, the eventId and the format.
				throw new ServletError("Failed to deserialize event, event: '" + eventString +"', eventId ["+eventId+"], request data format: '"+requestFormat+"'.", se);
			}

			// Reset the deserialized event before it is raised
			HTTPFabricEventSinkFactory.reset(event);
		} else if (data != null) {
			// A raw payload needs eventId because the prototype that receives the payload is
			// looked up by it.
			if(eventId == null || eventId.length() == 0) {
				throw new ServletErrorInvalidUri("'eventId' is not specified.");
			}
			try
			{
				// No semantic type is passed, so JSON is decoded untyped; wrapRequest then fits
				// the result to the prototype's event kind.
				Object dataObject = createDataObject(url, data, null);
				event = wrapRequest(eventId, dataObject);
			}
			catch (Exception e)
			{
				// ServletException and ServletError are rethrown unchanged to keep their status
				// and message. Any other failure is wrapped with the data, eventId, format and
				// formatted cause.
				if (e instanceof ServletException)
					throw (ServletException) e;
				if (e instanceof ServletError)
					throw (ServletError) e;
				throw new ServletException("Event creation failed. Event data: '" + data + "'. EventId: [" + eventId + "]. Data format: '" + requestFormat + "'. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(e));
			}
		} else if (eventId != null) {
			// With only eventId given, the factory's prototype event is returned without any
			// payload set.
			event = EventDatagramFactory.getInstance().createEvent(eventId);
		}

		// Envelope parameters apply only to mutable events. When no event, data or eventId was
		// given, event is still null here, the test fails and the method returns null.
		if (event instanceof AbstractMutableEvent) {
			AbstractMutableEvent mutaEvent = (AbstractMutableEvent) event;
			String durable = trimAndNullIfEmpty(url.getParameter("durable"));
			String replyTo = trimAndNullIfEmpty(url.getParameter("replyTo"));
			String correlationId = trimAndNullIfEmpty(url.getParameter("correlationId"));
			String eventKey = trimAndNullIfEmpty(url.getParameter("eventKey"));
			String eventGroupId = trimAndNullIfEmpty(url.getParameter("eventGroupId"));
			String properties = trimAndNullIfEmpty(url.getParameter("eventProperties"));

			if (durable != null) {
				// Boolean.parseBoolean accepts only "true" in any case; any other text, such as
				// "yes", sets durable to false.
				mutaEvent.setDurable(Boolean.parseBoolean(durable));
			}

			// Only if the replyTo was provided and the operation is 'raiseRequest' is the value used.
			if ((operation != null) && operation.equals("raiseRequest") && (replyTo != null)) {
				mutaEvent.setReplyTo(replyTo);
			}
			if (correlationId != null) {
				mutaEvent.setCorrelationId(correlationId);
			}
			if (eventKey != null) {
				mutaEvent.setEventKey(eventKey);
			}
			if (eventGroupId != null) {
				mutaEvent.setEventGroupId(eventGroupId);
			}
			if (properties != null) {
				// eventProperties is a ';'-separated list of name=value pairs, each split at '='
				// into at most two parts. For example, "a=1;b=2" sets a to "1" and b to "2".
				// StringTokenizer skips empty tokens, so "a=1;;b=2" behaves the same.
				StringTokenizer st = new StringTokenizer(properties, ";");
				while (st.hasMoreTokens()) {
					String[] pos = FabricHTTPRequest.splitSafe(st.nextToken(), "=", 2);
					mutaEvent.setEventStringProperty(pos[0], pos[1]);
				}
			}
		}

		return event;
	}

	/**
	 * Example: "  x " becomes "x", while "   " and null both become null.
	 */
	private static String trimAndNullIfEmpty(String s) {
		if (s != null)
			s = s.trim();
		if (s != null && s.length() == 0)
			s = null;
		return s;
	}

	/**
	 * Creates the prototype for eventId and puts the payload into it when event kind and payload
	 * type match. The DataEvent check is a separate if, so the chain below is tested even after
	 * it. When no pair matches, the prototype is returned with its default payload and no error is
	 * raised.
	 */
	private static ImmutableEventDatagram wrapRequest(String eventId, Object invocationResult) throws Exception {
		ImmutableEventDatagram responseEvent = EventDatagramFactory.getInstance().createEvent(eventId);

		if (responseEvent instanceof DataEvent) {
			((DataEvent) responseEvent).setData(invocationResult);
		}
		if (responseEvent instanceof BytesEvent && invocationResult instanceof byte[]) {
			((BytesEvent) responseEvent).setBytes((byte[]) invocationResult);
		} else if (responseEvent instanceof RowSetEvent && invocationResult instanceof RowSet) {
			// Checks the metadata before installing the row set, so a shape mismatch fails before
			// the event is changed.
			RowMetaData resultMeta = ((RowSet)invocationResult).getRowMetaData();
			RowMetaData protoMeta = ((RowSetEvent)responseEvent).getRowSet().getRowMetaData();

			// Skip the metadata check when either side has no metadata defined (e.g. empty rowset)
			if(protoMeta != null && resultMeta != null)
			{
				compareRowMetaData(resultMeta, protoMeta);
			}

			//use field by reflection because of immutable event
			Field f = RowSetEvent.class.getDeclaredField("rowSet");
			f.setAccessible(true);
			f.set(responseEvent, invocationResult);
		} else if ((responseEvent instanceof RowArrayEvent) && (invocationResult instanceof RowArray)) {
			RowMetaData resultMeta = ((RowArray)invocationResult).getMetaData();
			RowMetaData protoMeta = ((RowArrayEvent)responseEvent).getRowArray().getMetaData();
			compareRowMetaData(resultMeta, protoMeta);

			//use field by reflection because of immutable event
			Field f = RowArrayEvent.class.getDeclaredField("rowArray");
			f.setAccessible(true);
			f.set(responseEvent, invocationResult);
		} else if ((responseEvent instanceof RowEvent) && (invocationResult instanceof Row)) {
			RowMetaData resultMeta = ((Row)invocationResult).getMetaData();
			RowMetaData protoMeta = ((RowEvent)responseEvent).getRow().getMetaData();
			compareRowMetaData(resultMeta, protoMeta);

			//use field by reflection because of immutable event
			Field f = RowEvent.class.getDeclaredField("row");
			f.setAccessible(true);
			f.set(responseEvent, invocationResult);
		} else if (responseEvent instanceof TextEvent && invocationResult instanceof String) {
			((TextEvent) responseEvent).setText((String) invocationResult);
		} else if (responseEvent instanceof TextEvent && invocationResult instanceof Text) {
			((TextEvent) responseEvent).setText(((Text) invocationResult).getText());
		} else if (responseEvent instanceof XMLEvent && invocationResult instanceof String) {
			((XMLEvent) responseEvent).setXML((String) invocationResult);
		} else if(responseEvent instanceof OpaqueEvent) {
			((OpaqueEvent) responseEvent).setData(invocationResult);
		}
		return responseEvent;
	}
	/**
	 * Compares columns by position: the counts first, then the name (equals) and the type (!=) at
	 * each index. The same columns in a different order are rejected. For example, a payload (id,
	 * name) against a prototype (name, id) fails at index 0.
	 */
	private static void compareRowMetaData(RowMetaData source, RowMetaData target) throws Exception
	{
		if(source.getColumnCount() != target.getColumnCount())
		{
			throw new IllegalArgumentException("Number of columns in returned row does not match number of columns in prototype.");
		}
		for(int i =0; i < source.getColumnCount(); ++i)
		{
			ColumnDescriptor sourceColumn = source.getColumnDescriptor(i);
			ColumnDescriptor targetColumn = target.getColumnDescriptor(i);
			if(!sourceColumn.getName().equals(targetColumn.getName()) || sourceColumn.getType() != targetColumn.getType())
			{
				throw new IllegalArgumentException("Column meta data in returned row does not match the one in prototype.");
			}
		}

	}
	/**
	 * Raise request, either directly on the fabric connection or through the named service.
	 *
	 * @return raise result
	 */
	public static ImmutableEventDatagram raiseRequest(HTTPServerFabricConnection fabricConnection, ImmutableEventDatagram event, String serviceName, FabricHTTPRequest url) throws IAbstractExceptionEvent, ServletException, ServletErrorInvalidUri {
		// Runs before the raise so that a durable event already has a cache when it goes out.
		addEventToCache(fabricConnection, event);

		String eventId = event.getEventId();

		// Binds a producer for an eventId only the first time this connection sees it.
		if (!fabricConnection.isBoundEventId(eventId)) {
			fabricConnection.bindProducerFor(eventId);
		}

		RequestDistributionStrategy strategy = null;
		String loadBalance = url.getParameter("loadBalance");
		if (loadBalance != null && loadBalance.length() > 0) {
			try {
				// The value is upper-cased and matched against enum constant names, so "auction"
				// selects AUCTION. Any unknown name becomes an invalid-URI error.
				strategy = RequestDistributionStrategy.valueOf(loadBalance.toUpperCase());
			} catch (Exception e) {
				throw new ServletErrorInvalidUri("Invalid loadBalance value: " + loadBalance);
			}
		}

		long timeout = getTimeout(url);

		if (serviceName == null) {
			// Direct raise: it uses inherited scope and reply-to matching, and falls back to the
			// AUCTION strategy when no loadBalance was given.
			return fabricConnection.raiseRequest((EventDatagram) event, EventScope.INHERITED, strategy == null ? RequestDistributionStrategy.AUCTION : strategy, ReplyMatchStrategy.REPLY_TO, timeout);
		} else {
			// Service routing is refused until the runtime context's run level reaches 4.
			if(RuntimeContext.getInstance().getRunLevel() < 4)
				throw new ServletException("Runtime context is not yet initialized.");
			ServiceAccessor accessor = fabricConnection.getOrCreateServiceAccessor(serviceName, serviceName+"_AccessorForExchangeServlet");
			// resync is attempted only when the accessor reports itself unavailable. The request
			// fails only if resync also returns false.
			if (!accessor.isAvailable() && !accessor.resync()) {
				throw new ServletException("Service '" + serviceName + "' not available.");
			}

			// Without loadBalance the accessor's own overload is used; with it, the chosen
			// strategy is passed explicitly.
			if (strategy == null) {
				return accessor.invokeServiceRequest(event, timeout);
			} else {
				return accessor.invokeServiceRequest((EventDatagram) event, strategy, timeout);
			}
		}
	}

	/**
	 * Acts only on durable events. It scans the moderator's caches for a filter equal to the
	 * eventId and creates one with addEventCache(eventId, 1, LRE_DISCARD) only when none matches.
	 * Non-durable events are left untouched.
	 */
	protected static void addEventToCache(HTTPServerFabricConnection fabricConnection, ImmutableEventDatagram event) throws IAbstractExceptionEvent {
		String eventId = event.getEventId();
		if (event.getDurable()) {
			// We only want to establish the event cache in the moderator if it doesn't already exist.
			Moderator moderator = fabricConnection.getModerator();
			boolean isCacheAlreadyPresent = false;
			for (EventCacheReference cache : moderator.getEventCaches()) {
				if (cache.getEventFilter().equals(eventId)) {
					isCacheAlreadyPresent = true;
					break;
				}
			}

			if (!isCacheAlreadyPresent) {
				fabricConnection.addEventCache(eventId, 1, CacheThresholdAction.LRE_DISCARD);
			}
		}
	}

	/**
	 * Lets a lambda throw the checked ServletError, which the standard java.util.function types do
	 * not allow.
	 */
	public static interface PropertyDeserializer<T>
	{
		Object apply(String name, T x) throws ServletError;
	}

	/**
	 * Read request data: the named parameter for GET requests, otherwise the POST body.
	 */
	public static String getData(FabricHTTPRequest url, final String parameterName) throws IOException
	{
		String data;
		// Any method other than GET, such as POST or PUT, reads the body and ignores the
		// parameter. A GET without the parameter returns null.
		boolean isGet = url.getRequest().getMethod().equalsIgnoreCase("get");

		if (isGet && url.getParameter(parameterName) != null)
		{
			data = url.getParameter(parameterName);
		}
		else if (!isGet)
		{
			data = HTTPUtils.readPostRequestAsString(url.getRequest());
		}
		else
		{
			return null;
		}
		return data;
	}

	public static ImmutableEventDatagram createEventFromWrapper(FabricHTTPRequest url, String eventWrapperString)
			throws ServletError, DatagramFactoryException
	{
		// A blank or null wrapper is rejected before any prototype lookup.
		if(eventWrapperString == null || eventWrapperString.trim().length() == 0)
		{
			throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "OMF", "Event wrapper is empty.");
		}

		String eventId = trimAndNullIfEmpty(url.getParameter("eventId"));
		// Only the event half of the pair is used; its fields are then overwritten one by one from
		// the wrapper.
		ImmutableEventDatagram event = createEventPrototype(eventId).second;

		// The wrapper implementation is picked from the event's class; null means that event model
		// has no field-level access.
		EventWrapper eventWrapper = EventWrapperFactory.createEventWrapper(event);
		if (eventWrapper == null) {
			throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "OMF", "Event wrapper doesn't support '"+event.getClass().getSimpleName()+"' model for now.");
		}

		FormatAndMimeTypes.FormatAndMimeType requestFormat = RestServletUtils.getRequestFormatAndMimeType(url);

		if (requestFormat.isFormat("json"))
		{
			final JSONSerializer serializer = HTTPUtils.getJsonSerializerForRestNoRoot(requestFormat);

			try (JsonParser parser = serializer.createParser(eventWrapperString))
			{
				if(parser.nextToken() != JsonToken.START_OBJECT)
				{
					throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "OMF", "JSON event wrapper should be in POST data.");
				}

				JsonToken token;
				// Reads name/value pairs until the object closes. For each one it moves to the
				// value token, resolves the field's class, and deserializes the value from the
				// current parser position. It relies on deserialize consuming the whole value, so
				// that the next token is the next field name.
				while((token = parser.nextToken()) != JsonToken.END_OBJECT)
				{
					if(token != JsonToken.FIELD_NAME)
					{
						throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "OMF", "JSON event wrapper has incorrect format.");
					}

					// Lambda helper for event property value deserialization
					PropertyDeserializer<Class<?>> deserializer = (fieldName, clazz) -> {
						try {
							return serializer.deserialize(clazz, parser);
						} catch (Exception e) {
							Trace.logException(ExchangeServletHelper.class, e, false);
							throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "OMF", "Implicit data marshaling from JSON failed for field '" + fieldName + "' failed. ", e);
						}
					};

					String name = parser.getCurrentName();
					parser.nextToken();

					String semanticType = "object";

					// Unknown field names are rejected rather than skipped.
					Class<?> fieldType = eventWrapper.getFieldType(event, name);
					if (fieldType == null) {
						throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "OMF", "Failed to resolve field '"+name+"' for event ["+event.getEventId()+"].");
					}

					Object property = deserializer.apply(name, fieldType);
					eventWrapper.setField(event, name, property);
				} //while
			}
			catch(Exception e)
			{
				Trace.logException(ExchangeServletHelper.class, e, false);
				throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "OMF", "Failed to parse JSON event wrapper.", e);
			}
		}
		else if (requestFormat.isFormat("xml"))
		{
			try{
				// XML path: each child element of the root names a field. The resolver maps that
				// field's class to a registered semantic type name, or null when none is found,
				// and the observer writes the decoded value into the event.
				new XmlParserHelper(
						// resolve type name
						fieldName -> {
							Class clazz = eventWrapper.getFieldType(event, fieldName);
							SemanticType semanticType = getContext().getSemanticTypeCache().lookupSemanticClass(clazz);
							if (semanticType != null)
								return semanticType.getTypeName();
							return null;
						},
						// process parameter
						(fieldName, value) -> {
							eventWrapper.setField(event, fieldName, value);
						},
						requestFormat).parse(eventWrapperString);
			}
			catch(Exception e) {
				Trace.logException(ExchangeServletHelper.class, e, false);
				throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "OMF", "Failed to parse event wrapper xml.", e);
			}
		}
		else
			throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "OMF", "JSON or XML tuple set are supported only.");

		return event;
	}

	/**
	 * Builds the prototype through a local subclass of AbstractEventPrototypeOperation, to reach
	 * its activate and getPrototype. Its abstract members are filled with null-returning stubs,
	 * since only get is used here.
	 */
	public static Pair<Prototype, ImmutableEventDatagram> createEventPrototype(String eventId) throws DatagramFactoryException
	{
		class L extends AbstractEventPrototypeOperation
		{
			public Pair<Prototype, ImmutableEventDatagram> get() throws DatagramFactoryException
			{
				// activate must run with the runtime context before getPrototype.
				activate(AbstractRuntimeFactory.getContext());
				return getPrototype(eventId);
			}

			@Override
			public SLResponse invoke(SLStatement noSLStatement, MFSession noMFSession, long noTimeout) throws Exception
			{
				return null;
			}

			@Override
			public SLStatement convertDslToSl(DSLStatement noDslStatement) throws ParsingException
			{
				return null;
			}
		}
		return new L().get();
	}

	/**
	 * Maps an XML element name to the semantic type name that the element's contents are
	 * unmarshalled as.
	 */
	public interface XmlParserHelperTypeResolver
	{
		String resolveType(String parameterName);
	}

	/**
	 * Receives each top-level element's name and decoded value. A thrown exception is reported as
	 * a failure to set that property.
	 */
	public interface XmlParserHelperObserver
	{
		void onParameter(String name, Object value) throws Exception;
	}

	/**
	 * Checked failure from XmlParserHelper.parse; the two-argument form keeps the cause.
	 */
	public static class XmlParserHelperException extends Exception
	{
		public XmlParserHelperException(String message)
		{
			super(message);
		}

		public XmlParserHelperException(String message, Exception e)
		{
			super(message, e);
		}
	}

	/**
	 * Helper class for parsing XML params and tuple sets.
	 */
	public static class XmlParserHelper
	{
		private final XmlParserHelperTypeResolver typeResolver;
		private final XmlParserHelperObserver observer;
		/**
		 * Read only to check for the 'swagger' parameter, which turns on the flat eventProperties
		 * map.
		 */
		private FormatAndMimeTypes.FormatAndMimeType requestFormat;

		public XmlParserHelper(XmlParserHelperTypeResolver typeResolver, XmlParserHelperObserver observer, FormatAndMimeTypes.FormatAndMimeType requestFormat) {
			this.typeResolver = typeResolver;
			this.observer = observer;
			this.requestFormat = requestFormat;
		}

		/**
		 * Walks the root's direct children in document order. A leaf gives its text. A 'swagger'
		 * eventProperties element gives a flat map. Any other element with children is
		 * unmarshalled as the resolved type. After each element the observer is notified, and a
		 * root without children is rejected.
		 */
		public void parse(String xml) throws XmlParserHelperException
		{
			final XSerializer serializer = HTTPUtils.getXmlSerializer();

			HierarchicalStreamReader reader;
			int childsCount=0;

			try
			{
				reader = HTTPUtils.getXmlSerializer().createReader(new StringReader(xml));
			}
			catch(Exception e)
			{
				Trace.logException(XmlParserHelper.class, e, false);
				throw new XmlParserHelperException("Failed to parse XML.", e);
			}

			while (reader.hasMoreChildren())
			{
				childsCount++;
				reader.moveDown();

				String name = reader.getNodeName();
				// Read before the children check, so a leaf keeps its text and complex elements
				// replace it below.
				Object value = reader.getValue();

				try
				{
					// Example: <eventProperties><a>1</a><b>2</b></eventProperties> gives {a="1",
					// b="2"}. A repeated name keeps the last value, and a nested element throws.
					if(name.equals("eventProperties") && requestFormat.existsParameter("swagger"))
					{
						Map<String, Object> properties = new HashMap<>();
						value = properties;
						while(reader.hasMoreChildren())
						{
							reader.moveDown();
							String propertyName = reader.getNodeName();
							Object propertyValue = reader.getValue();
							if(reader.hasMoreChildren())
							{
								throw new Exception("Invalid value for event property '"+propertyName+"'.");
							}
							properties.put(propertyName, propertyValue);
							reader.moveUp();
						}
					}
					else if (reader.hasMoreChildren())
					{
						// The resolver may return null when no semantic type is registered for the
						// field's class.
						String type = typeResolver.resolveType(name);

						// A one-element array so the anonymous reader can change the counter from
						// its methods.
						final Integer[] level = new Integer[]{ 0 };

						// Presents the current element as a root named by the resolved type. While
						// level is 0, node name and value report the type and no attributes exist.
						// The first hasMoreChildren call sets level to 1 and answers true
						// regardless. Afterwards every call goes straight to the real reader. So
						// for <f><x>1</x></f> with type T, unmarshal sees root T and then child x.
						value = serializer.unmarshal(new HierarchicalStreamReader()
						{
							@Override
							public boolean hasMoreChildren()
							{
								// we need here this child to emulate complex parameter
								return ++level[0] == 1 || reader.hasMoreChildren();
							}
							@Override
							public void moveDown() { reader.moveDown(); }
							@Override
							public void moveUp() { reader.moveUp(); }
							@Override
							public String getNodeName() { return level[0]==0 ? type : reader.getNodeName(); }
							@Override
							public String getValue() { return level[0]==0 ? type : reader.getValue(); }
							@Override
							public String getAttribute(String s) { return level[0]==0 ? null : reader.getAttribute(s); }
							@Override
							public String getAttribute(int i) { return level[0]==0 ? null : reader.getAttribute(i); }
							@Override
							public int getAttributeCount() { return level[0]==0 ? 0 : reader.getAttributeCount(); }
							@Override
							public String getAttributeName(int i) { return level[0]==0 ? null : reader.getAttributeName(i); }
							@Override
							public Iterator getAttributeNames() { return level[0]==0 ? new ArrayList().iterator() : reader.getAttributeNames(); }
							@Override
							public void appendErrors(ErrorWriter errorWriter) { reader.appendErrors(errorWriter); }
							@Override
							public void close() { reader.close(); }
							@Override
							public HierarchicalStreamReader underlyingReader() { return reader.underlyingReader(); }
						});
					}

					// Returns to root level for both leaf and complex elements, so the next
					// hasMoreChildren tests the following sibling.
					reader.moveUp();
				}
				catch (Exception e)
				{
					Trace.logException(this, e, false);
					throw new XmlParserHelperException("Implicit data marshaling from XML failed for field '" + name + "' failed.", e);
				}

				try {
					// Called after moveUp, so the observer runs with the reader back at root
					// level; its failures are reported separately from decode failures.
					observer.onParameter(name, value);
				} catch (Exception e) {
					throw new XmlParserHelperException("Failed to set property '" + name + "'.", e);
				}
			}

			// A root element with no children yields "Invalid XML." even when it parsed correctly.
			if(childsCount == 0)
			{
				throw new XmlParserHelperException( "Invalid XML.");
			}
		}
	}
}
