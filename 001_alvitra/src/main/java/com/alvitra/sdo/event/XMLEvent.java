package com.alvitra.sdo.event;

import com.alvitra.Trace;
import com.alvitra.lib.xml.XMLNode;
import com.alvitra.lib.xml.XMLNodeEventListener;
import com.alvitra.lib.xml.XMLNodeEventSource;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.EventAnnotation;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sef.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * XMLEvent is used to deliver or forward an XML document. It supports data
 * annotation through SDR descriptors applied to the xml content.
 */
public final class XMLEvent extends AbstractMutableEvent implements EventDatagram {

    /**
     * The data of this XMLEvent.
     */
    protected String xml;

    /**
     * The semantic constraint.
     */
    protected transient String semanticType = null, semanticClass = null;

    /**
     * The serializer used to validate and serialize xml objects.
     */
    protected transient XSerializer serializer = null;

    /**
     * XML Version Header Prefix.
     */
    private static final String XML_VERSION = "<?xml version=\"1.0\"?>\n";

    /**
     * A new empty event which may be populated with data and emitted.
     */
    protected XMLEvent() {
    }

    /**
     * A new empty event which may be populated with data and emitted.
     *
     * @param id an event id matching SDO nameing rules.
     */
    protected XMLEvent(String id) throws SDOFormatException {
        super(id);
    }

    /**
     * XMLEvent xml data, if applicable, must be of the specified semantic type.
     * If this method is invoked, setXML(Object) enforces the semantic
     * constraint. Requires write authorization in the parent collection.
     *
     * @param type The type of data to be set in this event.
     */
    public void setConstraint(SemanticType type) throws SDOException, SecurityViolationException {
        assertState();
        assertWriteAccess();
        if (type == null) {
            throw new SDOException("Null Semantic Type specified.");
        }
        if (semanticType != null) {
            throw new SDOException("Semantic Constraint already defined. Must be cleared first.");
        }
        semanticType = type.getTypeName();
        semanticClass = type.getClassName();
    }

    /**
     * Clears data constraints. Requires write authorization in the parent
     * collection.
     */
    public void clearConstraint() throws SecurityViolationException, SDOException {
        assertState();
        assertWriteAccess();
        semanticType = null;
        semanticClass = null;
    }

    /**
     * Returns true if semantic constraints have been defined.
     */
    public boolean hasConstraint() {
        return semanticType != null;
    }

    /**
     * Sets the xml content of this event. Requires write authorization in
     * the parent collection.
     *
     * @param data the object to be xml serialized and set as xml.
     */
    public void setXML(Object data) throws SecurityViolationException, SDOException, SerializerException {
        assertState();
        assertWriteAccess();
        if (data == null) {
            throw new SDOException("Object Mediation Error: data element is null.");
        }
        if (serializer == null) {
            throw new SDOException("Object Mediation Error: XSerializer is null.");
        }
        if (semanticType == null) {
            throw new SDOException("Semantic Constraint Error: Semantic Constraint is undefined.");
        }
        if (!data.getClass().getName().equals(semanticClass)) {
            throw new SDOException("Semantic Constraint Violation: Expected '" + semanticClass + "', received '" + data.getClass().getName() + "'.");
        }
        // do it... internalize the validated xml
        xml = serializer.serialize(semanticType, data);
    }

    /**
     * Sets the xml content of this event. Requires write authorization in
     * the parent collection.
     *
     * @param type The type of data to be set in this event.
     * @param data the object to be xml serialized and set as xml.
     */
    public void setXML(SemanticType type, Object data) throws SecurityViolationException, SDOException, SerializerException {
        clearConstraint(); // clear constraint if present
        setConstraint(type); // set for this operation only.
        setXML(data); // serialize incoming object to string
    }

    /**
     * Sets the string content of this event. If semantic constraints have been
     * specified, the xml string is deserialized to check conformance;
     * otherwise it is parsed to check well-formedness.
     *
     * Requires write authorization in the parent collection.
     *
     * @param xml The xml String to set in this event.
     */
    public void setXML(String xml) throws SecurityViolationException, SDOException, SerializerException {
        assertState();
        assertWriteAccess();
        if (hasConstraint()) {
            // deserialize to assess if conformance - then discard value.
            serializer.deserialize(semanticType, xml);
        } else {
            // parsing with XMLNodeEventSource does nothing more
            // than validate well-formedness in the specified xml stream.
            try {
                XMLNodeEventSource parser = new com.alvitra.lib.xml.XMLNodeEventSource();
                parser.initFromString(xml);
                parser.invoke();
            } catch (Exception parseError) {
                throw new SDOException("Incorrect xml specified: " + parseError);
            }
        }
        this.xml = xml; // assign to xml
    }

    /**
     * Returns the xml content of this event. Requires read authorization
     * in the parent collection.
     */
    public String getXML() throws SecurityViolationException {
        assertReadAccess();
        return xml;
    }

    /**
     * Returns the xml fragment content of this event, which is the serialized
     * xml document content less the &lt;?xml version...&gt; header. Requires
     * read authorization in the parent collection.
     */
    public String getXFragment() throws SecurityViolationException, SDOException {
        assertReadAccess();
        return xml.startsWith(XML_VERSION) ? xml.substring(XML_VERSION.length(), xml.length()) : xml;
    }

    /**
     * Returns the event's acknolwedgement data.
     */
    @Override
    protected Object getAcknowledgementData() throws SecurityViolationException {
        return getXML();
    }

    /**
     * Sets the XSerializer used to serialize and deserialize object data to and
     * from xml.
     *
     * @param ser the serializer to be used on this XMLEvent
     */
    protected void initSerializer(XSerializer ser) {
        serializer = ser;
    }

    /**
     * Applies template schema annotations to the target event object.
     */
    @Override
    protected void doAnnotate() throws SDOException {
        try {
            HashMap<String, EventAnnotation> map = getAnnotations();
            if (map != null) {
                XMLNodeEventSource parser = new com.alvitra.lib.xml.XMLNodeEventSource();
                parser.initFromString(xml);
                Iterator<EventAnnotation> itr = map.values().iterator();
                while (itr.hasNext()) {
                    // create and add listener for annotation
                    EventAnnotation a = itr.next();
                    parser.addEventListener(a.getSDRPath(), new AnnotationXMLListener(a.getPropertyName(), a.getSDRPath()));
                }
                parser.invoke();
            }
        } catch (Exception parseError) {
            throw new SDOException(parseError);
        }
    }

    /**
     * Inner helper class to set property and aliases annotated values.
     */
    class AnnotationXMLListener implements XMLNodeEventListener {

        private String propertyName, xmlPath;

        /**
         * Creates a new XMLAnnotationListener for a specified annotation.
         */
        public AnnotationXMLListener(String pName, String xPath) {
            propertyName = pName;
            xmlPath = xPath;
        }

        /**
         * Invoked on Annotation XML element invocation.
         *
         * @param data  The registered xml data node.
         *
         */
        @Override
        public void onData(XMLNode data) {
            // strip start and stop tag and report result.
            try {
                String xml = data.getXDoc();
                int start = xml.indexOf('>') + 1;
                int stop = xml.lastIndexOf('<');
                if (stop < 0) {
                    stop = xml.length();
                }
                setAnnotatedProperty(propertyName, xml.substring(start, stop));
            } catch (SDOException error) {
                Trace.logError(this, "Setting annotated property failed: " + error);
            }
        }

        /**
         * Returns the event id.
         *
         * @return The event id associated with annotation xml data events .
         */
        @Override
        public String getEventId() {
            return eventId;
        }

        @Override
        public String getXPath() {
            return xmlPath;
        }

    }

    /**
     * Gets the class of event body object for the specified SDR data path.
     *
     * @param sdrPath the SDR data path
     *
     * @return the class of event body object
     */
    @Override
    protected Class getPropertyClass(String sdrPath) {
        return String.class;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof XMLEvent
                && super.equals(other)
                && Utils.equalsNullSafe(xml, ((XMLEvent) other).xml);
    }
}
