package com.alvitra.sdo.event;

import com.alvitra.Trace;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.SerializerSupportException;
import com.alvitra.omf.serializer.SerializerFactory;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.IAbstractDatagramFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricEventSourceException;

/**
* Factory for concrete <code>EventDatagram</code>s constructs Event Datagrams based on a Prototype name or a Prototype.
*/
public class EventDatagramFactory extends IAbstractDatagramFactory
{
   // instance
private static EventDatagramFactory instance = null;


/**
* Default constructor.
*/
protected EventDatagramFactory()
{
super("EventDatagramFactory", "datagram");
Trace.logDebug(this, "Instantiated Event Datagram factory.");
}


/**
* Add datagram instances for the supported datagrams.
*/
@Override
protected void addDatagramEntries()
{
// Each entry is a prototype instance the factory can later create events from; XMPPEvent and
// FileEvent are supplied through their createPrototype methods rather than constructors.
addDatagramEntry(new DataEvent(), "Core data event object.");
addDatagramEntry(XMPPEvent.createPrototype(), "XMPP event object.");
addDatagramEntry(new XMLEvent(), "XML event object.");
addDatagramEntry(new RowArrayEvent(), "RowArray event object.");
addDatagramEntry(new RowSetEvent(), "RowSet event object.");
addDatagramEntry(new RowEvent(), "Row event object.");
addDatagramEntry(new RowChangeEvent(), "RowChange event object.");
addDatagramEntry(FileEvent.createPrototype(), "File event object.");
addDatagramEntry(new AuditEvent(), "Audit event object.");
addDatagramEntry(new TextEvent(), "Text event object.");
addDatagramEntry(new AcknowledgementEvent(), "Core acknowledgement datagram object.");
addDatagramEntry(new DeltaEvent(), "Core delta event datagram object.");
addDatagramEntry(new StreamStateEvent(), "Stream State event datagram object.");
addDatagramEntry(new BytesEvent(), "Bytes event datagram object.");
addDatagramEntry(new ExceptionEvent(), "Exception event datagram object.");
addDatagramEntry(new MapEvent(), "Map event datagram object.");
addDatagramEntry(new MailEvent(), "Mail event datagram object.");
addDatagramEntry(new StreamEvent(), "Streaming event datagram object.");
addDatagramEntry(new ObjectEvent(), "Object event datagram object.");
addDatagramEntry(new KafkaEvent(), "Kafka event datagram object.");
addDatagramEntry(new LogEvent(), "Log event datagram object.");

}


/**
* Initialize the Serialization field defaults.
* <ul>
* <li> Set defaults for serialization fields in the base event class.
* </ul>
* @param factory Serializer factory.
* @param serializerName Serializer name.
* @throws SerializerSupportException Serialization support failure.
*/
@Override
public void initSerializer(SerializerFactory factory, String serializerName)
   throws SerializerSupportException
{
// Only XML serializer factories get field defaults; any other factory is left unchanged.
if (factory instanceof XSerializerFactory)
   {
   XSerializer xserializer = (XSerializer) factory.lookupSerializer(serializerName);

   // Initialize defaults for the fields in the common base class.
   xserializer.getDefaultsProvider().setFieldDefault("eventSource", byte[].class, IAbstractDataEvent.class, new byte[0]);
   // The base event's string fields default to the empty string and its byte-array fields to an
   // empty array, so a missing field deserializes to an empty value instead of null.
   xserializer.getDefaultsProvider().setFieldStringDefault("eventId", String.class, IAbstractDataEvent.class, "");
   xserializer.getDefaultsProvider().setFieldStringDefault("eventKey", String.class, IAbstractDataEvent.class, "");
   xserializer.getDefaultsProvider().setFieldStringDefault("eventGroupId", String.class, IAbstractDataEvent.class, "");
   xserializer.getDefaultsProvider().setFieldDefault("correlationId", byte[].class, IAbstractDataEvent.class, new byte[0]);
   xserializer.getDefaultsProvider().setFieldStringDefault("eventReplyTo", String.class, IAbstractDataEvent.class, "");
   xserializer.getDefaultsProvider().setFieldStringDefault("principal", String.class, IAbstractDataEvent.class, "");
   xserializer.getDefaultsProvider().setFieldStringDefault("eventForwardTo", String.class, IAbstractDataEvent.class, "");
   xserializer.getDefaultsProvider().setFieldDefault("credential", byte[].class, IAbstractDataEvent.class,new byte[0]);
   }
}//initSerializer


/**
 * Singleton accessor method.
 * @return The singleton instance.
 */
public static EventDatagramFactory getInstance()
{
// Lazy creation with no synchronization, so two threads calling at once can each construct a
// factory.
if (instance == null)
   {
   instance = new EventDatagramFactory();
   }
return instance;
}//getInstance


// ------
// public methods
// ------

//--------------------------------------------------------
  // creation
  //--------------------------------------------------------

/**
* Create an Acknowledgement Datagram for a specific Event Datagram.
* No data from source event is copied.
* @param event Source event to be acknowledged.
* @return The resulting Acknowledgement Datagram.
* @throws DatagramFactoryException Creation failure.
* Error code: 5038.
*/
public AcknowledgementEvent createAcknowledgement(EventDatagram event)
   throws DatagramFactoryException
{
return createAcknowledgement(event, false);
}

/**
* Create an Acknowledgement Datagram for a specific Event Datagram.
* @param event Source event to be acknowledged.
* @param withSourceData If true, the source data is set on the acknowledgement.
* @return The resulting Acknowledgement Datagram.
* @throws DatagramFactoryException Creation failure.
* Error code: 5038.
*/
public AcknowledgementEvent createAcknowledgement(EventDatagram event, boolean withSourceData)
   throws DatagramFactoryException
{
// Declared outside the try so the ClassCastException handler can name the offending id in its
// message.
String resultEventId = null;
try
   {
   // create new datagram
   AcknowledgementEvent result;

   resultEventId = event.getReplyTo();
   // Without a reply-to id there is no event id for the acknowledgement, so creation fails with
   // code 5038.
   if (resultEventId == null)
      {
      throw new DatagramFactoryException(5038,
                                  "Event field 'ReplyTo' is null.");
      }
   // Reply ids are built from the generic acknowledgement prototype and renamed; any other id must
   // itself name a prototype whose event is an AcknowledgementEvent.
   if (resultEventId.startsWith("e.reply.") || resultEventId.startsWith("e.sys.reply."))
      {
      result = (AcknowledgementEvent) createEvent("e.prototype.AcknowledgementEvent");
      result.setEventId(resultEventId);
      }
   else
      {
      // A prototype of a different event type makes this cast throw, which is reported below as
      // "not an AcknowledgementEvent".
      result = (AcknowledgementEvent) createEvent(resultEventId);
      }

   // Source data is copied only on request, and before the correlation fields are set.
   if (withSourceData)
      {
      setAcknowledgementSourceData(event, result);
      }

   // common across all acks
   result.setCorrelationEventId(event.getEventId());
   result.setCorrelationEventSource(event.getEventSource());
   result.setCorrelationEventTimeStamp(event.getTimestamp());
   result.setCorrelationIdAsBytes(event.getCorrelationIdAsBytes());

   // return datagram
   return result;
   }
catch (ClassCastException cce)
   {
   throw new DatagramFactoryException(5038,
                               "Event id [" + resultEventId + "] is not an AcknowledgementEvent.");
   }
catch (SDOException se)
   {
   throw new DatagramFactoryException(5038,
                               "Creation of Acknowledgement failed.", se);
   }
catch (SecurityViolationException sde)
   {
   throw new DatagramFactoryException(5038,
                               "Acknowledgement security violation.", sde);
   }
catch (FabricEventSourceException fese)
   {
   throw new DatagramFactoryException(5038,
                               "Creation of Acknowledgement failed.", fese);
   }
}//createAcknowledgement

/**
* Create an Acknowledgement Datagram by an Event id.
* @param eventId Event id of the acknowledgement to be created.
* @return The resulting Acknowledgement Datagram.
* @throws DatagramFactoryException Creation failure.
* Error code: 5038.
*/
public AcknowledgementEvent createAcknowledgement(String eventId)
   throws DatagramFactoryException
{
// Same id rule as the event-based overload but with no correlation data; a null eventId is not
// checked and fails here.
try
   {
   // create new datagram
   if (eventId.startsWith("e.reply.") || eventId.startsWith("e.sys.reply."))
      {
      AcknowledgementEvent result = (AcknowledgementEvent) createEvent("e.prototype.AcknowledgementEvent");
      result.setEventId(eventId);
      return result;
      }
   else
      {
      return (AcknowledgementEvent) createEvent(eventId);
      }
   }
catch (ClassCastException cce)
   {
   throw new DatagramFactoryException(5038,
                               "Event id [" + eventId + "] is not an AcknowledgementEvent.");
   }
catch (SDOException se)
   {
   throw new DatagramFactoryException(5038,
                               "Creation of Acknowledgement failed.", se);
   }
}//createAcknowledgement

/**
* Create an Acknowledgement Datagram for a specific Exception Event Datagram.
* No data from source exception event is copied.
* @param event Source event to be acknowledged.
* @return The resulting Acknowledgement Datagram.
* @throws DatagramFactoryException Creation failure.
* Error code: 5038.
*/
public AcknowledgementEvent createAcknowledgement(ExceptionEventDatagram event)
   throws DatagramFactoryException
{
// Same steps as the EventDatagram overload, except that no source data is ever copied.
String resultEventId = null;
try
   {
   // create new datagram
   AcknowledgementEvent result;

   resultEventId = event.getReplyTo();
   if (resultEventId == null)
      {
      throw new DatagramFactoryException(5038,
                                  "Event field 'ReplyTo' is null.");
      }
   if (resultEventId.startsWith("e.reply.") || resultEventId.startsWith("e.sys.reply."))
      {
      result = (AcknowledgementEvent) createEvent("e.prototype.AcknowledgementEvent");
      result.setEventId(resultEventId);
      }
   else
      {
      result = (AcknowledgementEvent) createEvent(resultEventId);
      }

   // common across all acks
   result.setCorrelationEventId(event.getEventId());
   result.setCorrelationEventSource(event.getEventSource());
   result.setCorrelationEventTimeStamp(event.getTimestamp());
   result.setCorrelationIdAsBytes(event.getCorrelationIdAsBytes());

   // return datagram
   return result;
   }
catch (ClassCastException cce)
   {
   throw new DatagramFactoryException(5038,
                               "Event id [" + resultEventId + "] is not an AcknowledgementEvent.");
   }
catch (SDOException se)
   {
   throw new DatagramFactoryException(5038,
                               "Creation of Acknowledgement failed.", se);
   }
catch (SecurityViolationException sde)
   {
   throw new DatagramFactoryException(5038,
                               "Acknowledgement security violation.", sde);
   }
}//createAcknowledgement

/**
* Create an Event Datagram instance from a Prototype.
* XML events get their serializer initialized.
* 
* @param prototype Prototype.
* @return The new datagram instance.
* @throws DatagramFactoryException Creation failure.
*/
@Override
public EventDatagram createEvent(Prototype prototype)
   throws DatagramFactoryException
{
// create event
EventDatagram event = (EventDatagram) super.createEvent(prototype);

// init the serializer
if (event instanceof XMLEvent)
   {
   // XML events need a serializer bound to their event id before use; a lookup failure is rethrown
   // with its own error code.
   try
      {
      ((XMLEvent)event).initSerializer(XSerializerFactory.getInstance().getXMLEventSerializer(event.getEventId()));
      }
   catch (FactoryManagerException e)
      {
      throw new DatagramFactoryException(e.getErrorCode(), e);
      }
   }

return event;
}//createEvent

/**
* Create an Event Datagram instance from an Event ID.
* XML events get their serializer initialized.
* @param eventId Event id.
* @return The new datagram instance.
* @throws DatagramFactoryException Creation failure.
*/
@Override
public EventDatagram createEvent(String eventId)
   throws DatagramFactoryException
{
// create event
EventDatagram event = (EventDatagram) super.createEvent(eventId);

// init the serializer
if (event instanceof XMLEvent)
   {
   try
      {
      ((XMLEvent)event).initSerializer(XSerializerFactory.getInstance().getXMLEventSerializer(eventId));
      }
   catch (FactoryManagerException e)
      {
      throw new DatagramFactoryException(e.getErrorCode(), e);
      }
   }

return event;
}//createEvent

/**
* Create a copy of the Event Datagram.
* @param event Event to clone.
* @return Cloned event.
* @throws DatagramFactoryException Clone failure.
*/
@Override
public EventDatagram cloneEvent(ImmutableEventDatagram event)
   throws DatagramFactoryException
{
return (EventDatagram) super.cloneEvent(event);
}//cloneEvent

/**
* Create an Event Datagram instance from a Semantic Type.
* @param type Semantic type used to reference the definition repository.
* @return The new datagram instance.
* @throws DatagramFactoryException Creation failure.
*/
@Override
public EventDatagram newEventInstance(SemanticType type)
   throws DatagramFactoryException
{
return (EventDatagram) super.newEventInstance(type);
}//newEventInstance

/**
* Create an Event Datagram instance from a Semantic Type string.
* @param semanticType Semantic Type string used to reference the definition repository.
* @return The new datagram instance.
* @throws DatagramFactoryException Creation failure.
*/
@Override
public EventDatagram newEventInstance(String semanticType)
   throws DatagramFactoryException
{
return (EventDatagram) super.newEventInstance(semanticType);
}//newEventInstance

/**
* Create an Event Datagram instance from a Prototype associated with an Event ID.
* @param eventId Event id.
* @return The new datagram instance.
* @throws DatagramFactoryException Creation failure.
*/
@Override
public EventDatagram newEventInstanceFrom(String eventId)
   throws DatagramFactoryException
{
return (EventDatagram) super.newEventInstanceFrom(eventId);
}//newEventInstanceFrom

/**
* Create an Event Datagram instance from a Prototype associated with a reference event.
* @param event Reference event.
* @return The new datagram instance.
* @throws DatagramFactoryException Creation failure.
*/
@Override
public EventDatagram newEventInstanceFrom(ImmutableEventDatagram event)
   throws DatagramFactoryException
{
return (EventDatagram) super.newEventInstanceFrom(event);
}//newEventInstanceFrom


// ------
// protected/private utilities
// ------

//--------------------------------------------------------
  // event/field prototypes
  //--------------------------------------------------------

/**
* Load registered Prototypes into this factory.
* @throws DatagramFactoryException Loading failure.
* @throws SDOException Loading failure.
*/
@Override
protected void loadRegisteredPrototypes()
   throws DatagramFactoryException, SDOException
{
super.loadRegisteredPrototypes();
}//loadRegisteredPrototypes


//--------------------------------------------------------
  // supported types
  //--------------------------------------------------------

/**
* Add all supported SemanticTypes.
* @throws DatagramFactoryException Failure adding the types.
*/
@Override
protected void addSupportedTypes()
   throws DatagramFactoryException
{
super.addSupportedTypes();
}//addSupportedTypes

//--------------------------------------------------------
  // clean-up methods
  //--------------------------------------------------------

/**
* Set data directly to null.
*/
@Override
protected void resetData(ImmutableEventDatagram event)
{
// Other event types carry no data field here and are left unchanged.
if (event instanceof DataEvent)
   {
   ((DataEvent)event).data = null;
   }
else if (event instanceof DeltaEvent)
   {
   ((DeltaEvent)event).beforeImage = null;
   ((DeltaEvent)event).afterImage = null;
   }
}//resetData

/**
* Set data to a newly created instance of the given type, if the event carries data.
*/
@Override
protected void resetData(ImmutableEventDatagram event, SemanticType dataType)
   throws Exception
{
// The fresh images go through the normal setters, so the state, access and payload-type checks
// apply and their failures propagate.
if (event instanceof DataEvent)
   {
   ((DataEvent)event).setData(SDOUtils.createDataObject(dataType));
   }
else if (event instanceof DeltaEvent)
   {
   ((DeltaEvent)event).setBeforeImage(SDOUtils.createDataObject(dataType));
   ((DeltaEvent)event).setAfterImage(SDOUtils.createDataObject(dataType));
   }
}//resetData

}//EventDatagramFactory
