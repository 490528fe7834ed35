/*
 * Analyses one event datagram as soon as it is constructed, sorting what it finds into
 * insertion-ordered maps of system properties, user properties and annotations, and noting the
 * payload class. parseEvent records the fields common to all datagrams and then picks one branch
 * by instanceof: advisory, data event or plain abstract event. Mutable data events go on to a
 * handler chosen by concrete class. Most of those handlers catch and log failures through Trace,
 * which leaves the maps partly filled. Property.getTypeName turns the declared or observed Java
 * types into names through TypeFactory.
 */
package com.alvitra.lib.analyzer;

import com.alvitra.Trace;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventPropertyValidator;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.IAbstractEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.enums.ReadAccess;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.enums.StreamState;
import com.alvitra.sdo.enums.WriteAccess;
import com.alvitra.sdo.event.AbstractMutableEvent;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.DeltaEvent;
import com.alvitra.sdo.event.ExceptionEvent;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.event.RowArrayEvent;
import com.alvitra.sdo.event.RowChangeEvent;
import com.alvitra.sdo.event.RowEvent;
import com.alvitra.sdo.event.RowSetEvent;
import com.alvitra.sdo.event.StreamStateEvent;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class EventAnalyzer {
    /**
     * Set once in the constructor before parseEvent reads it, and read again by every handler.
     */
    private ImmutableEventDatagram event = null;
    /**
     * Insertion order is kept, so callers see entries in the order the parse steps added them.
     * Putting an existing name again replaces the value but keeps its first position.
     */
    private final LinkedHashMap<String, Property> systemProps = new LinkedHashMap<>();
    private final LinkedHashMap<String, Property> userProps = new LinkedHashMap<>();
    private final LinkedHashMap<String, Annotation> annotatedProps = new LinkedHashMap<>();
    /**
     * Stays null unless a handler sets it. That is the case for advisory events, acknowledgement,
     * exception, mail and map events, and for datagrams that match no branch.
     */
    private Class payLoadClass = null;

    /**
     * All analysis happens here. The getters below only expose the results.
     */
    public EventAnalyzer(ImmutableEventDatagram event) {
        this.event = event;

        parseEvent();
    }

    /**
     * Returns the internal map itself, so changes made by a caller alter this analyzer's state.
     */
    public LinkedHashMap<String, Property> getSystemProperties()
    {
        return systemProps;
    }

    public LinkedHashMap<String, Property> getUserProperties()
    {
        return userProps;
    }

    public LinkedHashMap<String, Annotation> getAnnotations()
    {
        return annotatedProps;
    }

    public Class getPayLoadClass()
    {
        return payLoadClass;
    }

    /**
     * These five fields come first for every datagram. EventSource is stored as Arrays.toString
     * text even though its declared type is byte[].
     */
    private void parseEvent() {
        putSystemProperty("Timestamp", event.getTimestamp(), Long.TYPE);
        putSystemProperty("EventId", event.getEventId(), String.class);
        putSystemProperty("TransmitAccess", event.getTransmitAccess(), Byte.TYPE);
        putSystemProperty("Durable", event.getDurable(), Boolean.TYPE);
        putSystemProperty("EventSource", Arrays.toString(event.getEventSource()), byte[].class);
        // Only the first matching branch runs, so a datagram that is both advisory and a data
        // event is treated as advisory only. A datagram matching none of the branches keeps just
        // the five common fields.
        if (event instanceof AdvisoryEventDatagram) {
            handleAdvisoryEventDatagram();
        } else if (event instanceof IAbstractDataEvent) {
            handleIAbstractDataEvent();
        } else if (event instanceof IAbstractEvent) {
            handleIAbstractEvent();
        }
    }

    /**
     * Adds correlation, group and key fields, plus entity, info and type for moderator advisories.
     * No payload class is set on this path.
     */
    private void handleAdvisoryEventDatagram() {
        AdvisoryEventDatagram aed = (AdvisoryEventDatagram)event;
        putSystemProperty("CorrelationId", aed.getCorrelationId(), String.class);
        putSystemProperty("CorrelationIdAsBytes", Arrays.toString(aed.getCorrelationIdAsBytes()), byte[].class);
        putSystemProperty("EventGroupId", aed.getEventGroupId(), String.class);
        putSystemProperty("EventKey", aed.getEventKey(), String.class);
        
        if (aed instanceof AdvisoryEvent ae) {
            if (ae instanceof FabricModeratorAdvisory fae) {
                putSystemProperty("Entity", fae.getEntity(), String.class);
                putSystemProperty("Info", fae.getInfo(), String.class);
                putSystemProperty("Type", fae.getType(), ModeratorAdvisoryType.class);
            }
        }
    }

    /**
     * Read and write access are stored as the strings produced by their toString helpers, under a
     * declared type of byte.
     */
    private void handleIAbstractDataEvent() {
        IAbstractDataEvent iade = (IAbstractDataEvent)event;
        putSystemProperty("CorrelationId", iade.getCorrelationId(), String.class);
        putSystemProperty("CorrelationIdAsBytes", Arrays.toString(iade.getCorrelationIdAsBytes()), byte[].class);
        putSystemProperty("EventGroupId", iade.getEventGroupId(), String.class);
        putSystemProperty("EventKey", iade.getEventKey(), String.class);
        putSystemProperty("ForwardTo", iade.getForwardTo(), String.class);
        putSystemProperty("ReadAccess", ReadAccess.toString(iade.getReadAccess()), Byte.TYPE);
        putSystemProperty("ReplyTo", iade.getReplyTo(), String.class);
        putSystemProperty("WriteAccess", WriteAccess.toString(iade.getWriteAccess()), Byte.TYPE);

        // Each user property is read separately, so an SDOException on one is logged and the loop
        // moves on to the next.
        for (String propName : iade.getEventPropertyNames()) {
            try {
                // User properties carry no declared type or getter name, so Property.getTypeName
                // later derives the type from the value.
                putUserProperty(propName, iade.getEventObjectProperty(propName), iade.getEventPropertyType(propName));
            } catch (SDOException exception) {
                Trace.logException(this, exception, true);
            }
        }

        // A SecurityViolationException while listing annotated properties skips the whole
        // annotation step. An SDOException on a single annotation skips only that one.
        try {
            for (String annotatedPropName : iade.getAnnotatedProperties()) {
                try {
                    putAnnotatedProperty(annotatedPropName, iade.getAnnotation(annotatedPropName).getSDRPath(), iade.getAnnotation(annotatedPropName).isValid());
                } catch (SDOException exception) {
                    Trace.logException(this, exception, true);
                }
            }
        } catch (SecurityViolationException exception) {
            Trace.logException(this, exception, true);
        }

        // Only mutable events get the per-kind details and a payload class from this path.
        if (iade instanceof AbstractMutableEvent) {
            handleAbstractMutableEvent();
        }
    }

    /**
     * The first matching instanceof wins, so a subtype must be tested before any supertype that
     * also appears in this chain.
     */
    private void handleAbstractMutableEvent() {
        if (event instanceof AcknowledgementEvent) {
            handleAcknowledgementEvent();
        } else if (event instanceof AuditEvent) {
            handleAuditEvent();
        } else if (event instanceof BytesEvent) {
            handleBytesEvent();
        } else if (event instanceof DataEvent) {
            handleDataEvent();
        } else if (event instanceof DeltaEvent) {
            handleDeltaEvent();
        } else if (event instanceof ExceptionEvent) {
            handleExceptionEvent();
        } else if (event instanceof FileEvent) {
            handleFileEvent();
        } else if (event instanceof MailEvent) {
            handleMailEvent();
        } else if (event instanceof MapEvent) {
            handleMapEvent();
        } else if (event instanceof RowArrayEvent) {
            handleRowArrayEvent();
        } else if (event instanceof RowChangeEvent) {
            handleRowChangeEvent();
        } else if (event instanceof RowEvent) {
            handleRowEvent();
        } else if (event instanceof RowSetEvent) {
            handleRowSetEvent();
        } else if (event instanceof StreamStateEvent) {
            handleStreamStateEvent();
        } else if (event instanceof TextEvent) {
            handleTextEvent();
        } else if (event instanceof XMLEvent) {
            handleXMLEvent();
        } else if (event instanceof XMPPEvent) {
            handleXMPPEvent();
        }
    }

    /**
     * Everything is inside one try, so a failure stops the remaining fields from being recorded
     * while keeping those already added.
     */
    private void handleAcknowledgementEvent() {
        try {
            AcknowledgementEvent ae = (AcknowledgementEvent)event;
            putSystemUserProperty("Action", ae.getAction(), AcknowledgeAction.class);
            putSystemUserProperty("CorrelationEventExpiration", ae.getCorrelationEventExpiration(), Long.TYPE);
            putSystemUserProperty("CorrelationEventId", ae.getCorrelationEventId(), String.class);
            // A null source is stored as an empty FabricAddress. A source that fails to parse is
            // stored as null, because parseEventSource returns null. In both cases the declared
            // type stays byte[].
            FabricAddress ces = (ae.getCorrelationEventSource()) != null ? parseEventSource(ae.getCorrelationEventSource()) : new FabricAddress();
            putSystemUserProperty("CorrelationEventSource", ces, byte[].class);
            putSystemUserProperty("CorrelationEventTimeStamp", ae.getCorrelationEventTimeStamp(), Long.TYPE);
            putSystemUserProperty("RecipientID", ae.getRecipientID(), String.class);
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Lowercase names need explicit getter names. For example, the default rule would turn "data"
     * into "getdata" instead of "getAuditData".
     */
    private void handleAuditEvent()  {
        try {
            AuditEvent ae = (AuditEvent)event;
            putSystemUserProperty("data", ae.getAuditData(), String.class, "getAuditData");
            putSystemUserProperty("severity", ae.getSeverity(), Severity.class, "getSeverity");
            payLoadClass = String.class;
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    private void handleBytesEvent() {
        try {
            BytesEvent be = (BytesEvent)event;
            // The payload class is set only after the length is read, so a failure here leaves it
            // null.
            putSystemUserProperty("BytesLength", be.getBytesLength(), Long.TYPE);
            payLoadClass = byte[].class;
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Unlike most handlers this one has no catch, so anything thrown here leaves the constructor.
     */
    private void handleDataEvent() {
        DataEvent de = (DataEvent)event;
        payLoadClass = de.getPayloadClass();
    }

    private void handleDeltaEvent() {
        DeltaEvent de = (DeltaEvent)event;
        payLoadClass = de.getPayloadClass();
    }

    private void handleExceptionEvent() {
        try {
            ExceptionEvent ee = (ExceptionEvent)event;
            putSystemUserProperty("ErrorCode", ee.getErrorCode(), Integer.TYPE);
            putSystemUserProperty("ErrorMessage", ee.getErrorMessage(), String.class);
            // EventSink is declared as byte[] and is stored as whatever value the event returns.
            putSystemUserProperty("EventSink", ee.getEventSink(), byte[].class);
            putSystemUserProperty("Severity", ee.getSeverity(), Severity.class);
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    private void handleFileEvent() {
        payLoadClass = byte[].class;
    }

    private void handleMailEvent() {
        try {
            MailEvent me = (MailEvent)event;
            putSystemUserProperty("From", me.getFrom(), List.class);
            putSystemUserProperty("To", me.getTo(), List.class);
            putSystemUserProperty("Cc", me.getCc(), List.class);
            putSystemUserProperty("Bcc", me.getBcc(), List.class);
            putSystemUserProperty("Subject", me.getSubject(), String.class);
            putSystemUserProperty("ContentType", me.getContentType(), String.class);
            putSystemUserProperty("SentDate", me.getSentDate(), Date.class);
            putSystemUserProperty("ReceivedDate", me.getReceivedDate(), Date.class);
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Map events add nothing beyond the common and data-event fields, and their payload class
     * stays null.
     */
    private void handleMapEvent() {
    }

    private void handleRowArrayEvent() {
        try {
            RowArrayEvent rae = (RowArrayEvent)event;
            putSystemUserProperty("Capacity", rae.getCapacity(), Integer.TYPE);
            // A boolean accessor needs an explicit getter name. The default rule would give
            // "getHasKeyIndex" rather than "hasKeyIndex".
            putSystemUserProperty("HasKeyIndex", rae.hasKeyIndex(), Boolean.TYPE, "hasKeyIndex");
            putSystemUserProperty("IndexColumnName", rae.getIndexColumnName(), String.class);
            putSystemUserProperty("MRUEnabled", rae.isMRUEnabled(), Boolean.TYPE, "isMRUEnabled");
            payLoadClass = RowArray.class;
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Row change and row events both report Row as their payload class.
     */
    private void handleRowChangeEvent() {
        payLoadClass = Row.class;
    }

    private void handleRowEvent() {
        payLoadClass = Row.class;
    }

    private void handleRowSetEvent() {
        payLoadClass = RowSet.class;
    }

    private void handleStreamStateEvent() {
        try {
            StreamStateEvent sse = (StreamStateEvent)event;
            // Both stream fields are written before the payload class, so a failure in either one
            // leaves the payload class null.
            putSystemUserProperty("StreamState", sse.getStreamState(), StreamState.class);
            putSystemUserProperty("StreamPosition", sse.getStreamPosition(), Long.TYPE);
            payLoadClass = String.class;
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    private void handleTextEvent() {
        payLoadClass = String.class;
    }

    private void handleXMLEvent() {
        try {
            XMLEvent xmle = (XMLEvent)event;
            // The explicit getter name matches the accessor that is called, "hasConstraint".
            putSystemUserProperty("HasConstraint", xmle.hasConstraint(), Boolean.TYPE, "hasConstraint");
            payLoadClass = String.class;
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    private void handleXMPPEvent() {
        try {
            // The body is recorded as an empty string with getter "getBody". The event is not read
            // on this path.
            putSystemUserProperty("body", "", String.class, "getBody");
            payLoadClass = String.class;
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Records only group and key. OpaqueEvent is the only case that sets a payload class here.
     */
    private void handleIAbstractEvent() {
        IAbstractEvent iae = (IAbstractEvent)event;
        putSystemProperty("EventGroupId", iae.getEventGroupId(), String.class);
        putSystemProperty("EventKey", iae.getEventKey(), String.class);

        if (iae instanceof OpaqueEvent) {
            OpaqueEvent oe = (OpaqueEvent)event;
            payLoadClass = oe.getPayloadClass();
        }
    }

    /**
     * Any construction failure becomes null plus a debug log line, and the log line shows the
     * datagram's own EventSource bytes.
     */
    private FabricAddress parseEventSource(byte[] eventSource) {
        try {
            return new FabricAddress(eventSource);
        } catch (Exception exception) {
            Trace.logDebug(this, "Can not parse EventSource" + Arrays.toString(event.getEventSource()) + ".");
            return null;
        }
    }

    /**
     * The getter name is "get" plus the property name, so "Timestamp" gives "getTimestamp".
     */
    private void putSystemProperty(String propName, Object propValue, Class<?> type) {
        systemProps.put(propName, new Property(propName, propValue, type, "get"  + propName));
    }

    /**
     * The PropertyType argument is not stored. The Property keeps a null type and a null getter
     * name.
     */
    private void putUserProperty(String propName, Object propValue, PropertyType propertyType) {
        userProps.put(propName, new Property(propName, propValue));
    }

    /**
     * Writes into systemProps with the same default getter rule as putSystemProperty.
     */
    private void putSystemUserProperty(String propName, Object propValue, Class<?> type) {
        systemProps.put(propName, new Property(propName, propValue, type, "get" + propName));
    }

    private void putSystemUserProperty(String propName, Object propValue, Class<?> type, String getterName) {
        systemProps.put(propName, new Property(propName, propValue, type, getterName));
    }

    /**
     * An annotation with an existing name replaces the earlier one.
     */
    private void putAnnotatedProperty(String propName, String sdrPath, boolean isValid)
    {
        annotatedProps.put(propName, new Annotation(propName, sdrPath, isValid));
    }


    /**
     * Falls back to "Object", the simple name of Object.class, when TypeFactory cannot resolve the
     * type in the current lookup context.
     */
    public static String resolveTypeName(Class<?> type) {
        String result = TypeFactory.resolveTypeName(type, TypeFactory.getCurrentSemanticTypeLookupContext());
        return (result != null) ? result : Object.class.getSimpleName();
    }

    /**
     * One named value, with an optional declared Java type and the name of the accessor that
     * produced it.
     */
    public static class Property {
        private String name = "";
        private Object value = "";
        private Class<?> type;
        private String getterName;

        /**
         * Leaves type and getterName null, so getTypeName derives the type from the value when it
         * is first asked.
         */
        public Property(String name, Object value) {
           this(name, value, null, null); 
        }

        public Property(String name, Object value, Class<?> type, String getterName)
        {
            this.name = name;
            this.value = value;
            this.type = type;
            this.getterName = getterName;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        public Class<?> getType() {
            return type;
        }

        /**
         * When no type was given and the value is non-null, the value's class is stored in type on
         * this first call. The decimal(precision,scale) form is produced only inside that
         * derivation step. Every other path goes through resolveTypeName.
         */
        public String getTypeName() {
            if (this.type == null && this.value != null) {
                this.type = this.value.getClass();
                if (this.type == BigDecimal.class) {
                    return "decimal(" + EventPropertyValidator.getBigDecimalPrecision( this.value ) + 
                           "," + EventPropertyValidator.getBigDecimalScale( this.value ) + ")";
                }
            }

            return resolveTypeName(this.type);
        }

        public String getGetterName() {
            return getterName;
        }
    }

    /**
     * A snapshot of one annotated property: its name, SDR path and validity flag as reported by
     * the event when it was analysed.
     */
    public static class Annotation
    {
        private String name;
        private String sdrPath;
        private boolean isValid;

        public Annotation (String name, String sdrPath, boolean isValid)
        {
            this.name = name;
            this.sdrPath = sdrPath;
            this.isValid = isValid;
        }

        public String getName() {
            return name;
        }

        public String getSDRPath() {
            return sdrPath;
        }

        public boolean isValid() {
            return isValid;
        }
    }
}
