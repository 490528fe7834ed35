package com.alvitra.sdo.jms;

import com.alvitra.Trace;
import com.alvitra.omf.SerializerSupportException;
import com.alvitra.omf.serializer.SerializerFactory;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.IAbstractDatagramFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.MessageDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Factory for the Alvitra JMS message SDO prototypes: Message, TextMessage, BytesMessage,
 * MapMessage, ObjectMessage and StreamMessage.
 */
public class JMSMessageFactory extends IAbstractDatagramFactory
{
    /**
     * This singleton is lazily created and has no synchronisation, so concurrent first calls to
     * getInstance may each build an instance.
     */
    private static JMSMessageFactory instance = null;

    /**
     * Create a default DatagramFactory.
     */
    protected JMSMessageFactory()
    {
        // The name and category are handed to the base factory, which is expected to call
        // addDatagramEntries while it is being built.
        super("JMSMessageFactory", "event");

        Trace.logInfo(this, "Instantiated JMS Message factory.");
    }

    /**
     * Add in the entries.
     */
    protected void addDatagramEntries()
    {
        // The prototypes registered here must stay in step with createEvent, getSupportedTypes and
        // listDefaultPrototypes, which name the same six types.
        addDatagramEntry(new Message(),
                        "JMS Message type.");

        addDatagramEntry(new TextMessage(),
                        "JMS Text Message type.");
        addDatagramEntry(new BytesMessage(),
                        "JMS Bytes Message type.");
        addDatagramEntry(new MapMessage(),
                        "JMS Map Message type.");
        addDatagramEntry(new ObjectMessage(),
                        "JMS Object Message type.");
        addDatagramEntry(new StreamMessage(),
                        "JMS Stream Message type.");
    }

    /**
     * Sets up field defaults for XSerializer based serializers.
     *
     * @param serializerFactory The serializer factory to set up the values for.
     * @param serializeWith Name of the serializer being initialized.
     * @throws SerializerSupportException If support cannot be provided for serialization based upon the settings.
     */
    public void initSerializer(SerializerFactory serializerFactory,
                               String serializeWith) throws SerializerSupportException
    {
        // Field defaults apply only to XML serializers; any other factory is left unchanged.
        if(serializerFactory instanceof XSerializerFactory)
        {
            // The cast assumes an XSerializerFactory returns an XSerializer for serializeWith.
            XSerializer serializer = (XSerializer)serializerFactory.lookupSerializer(serializeWith);

            // The byte[] fields default to empty arrays and the String fields default to "", so
            // the serializer has a value to use when the field is not set.
            serializer.getDefaultsProvider().setFieldDefault("eventSource", byte[].class,
                                        IAbstractDataEvent.class, new byte[0]);
            serializer.getDefaultsProvider().setFieldStringDefault("eventId", String.class,
                                        IAbstractDataEvent.class, "");
            serializer.getDefaultsProvider().setFieldStringDefault("eventKey", String.class,
                                        IAbstractDataEvent.class, "");
            serializer.getDefaultsProvider().setFieldStringDefault("eventGroupId", String.class,
                                        IAbstractDataEvent.class, "");
            serializer.getDefaultsProvider().setFieldDefault("correlationId", byte[].class,
                                        IAbstractDataEvent.class, new byte[0]);
            serializer.getDefaultsProvider().setFieldStringDefault("eventReplyTo", String.class,
                                        IAbstractDataEvent.class, "");
            serializer.getDefaultsProvider().setFieldStringDefault("principal", String.class,
                                        IAbstractDataEvent.class, "");
            serializer.getDefaultsProvider().setFieldStringDefault("eventForwardTo", String.class,
                                        IAbstractDataEvent.class, "");
            serializer.getDefaultsProvider().setFieldDefault("credential", byte[].class,
                                        IAbstractDataEvent.class, new byte[0]);
        }
    }

    /**
     * Sole Message Factory instance creator.
     *
     * @return JMSMessageFactory instance.
     */
    public static JMSMessageFactory getInstance()
    {
        // Checked without a lock, see the instance field.
        if(JMSMessageFactory.instance == null)
        {
            JMSMessageFactory.instance = new JMSMessageFactory();
        }
        return JMSMessageFactory.instance;
    }

    /**
     * All six create methods currently return null whatever the source.
     */
    public javax.jms.Message createMessage(EventDatagram source)
        throws DatagramFactoryException
    {
        return null;
    }

    public javax.jms.TextMessage createTextMessage(EventDatagram source)
        throws DatagramFactoryException
    {
        return null;
    }

    public javax.jms.BytesMessage createBytesMessage(EventDatagram source)
        throws DatagramFactoryException
    {
        return null;
    }

    public javax.jms.MapMessage createMapMessage(EventDatagram source)
        throws DatagramFactoryException
    {
        return null;
    }

    public javax.jms.ObjectMessage createObjectMessage(EventDatagram source)
        throws DatagramFactoryException
    {
        return null;
    }

    public javax.jms.StreamMessage createStreamMessage(EventDatagram source)
        throws DatagramFactoryException
    {
        return null;
    }




    /**
     * Delegated convenience method to get the prototype for the requested entry.
     *
     * @see com.alvitra.sdo.IAbstractDatagramFactory#createEvent
     */
    public final MessageDatagram createEvent(String protoName) throws DatagramFactoryException
    {
        // The names must match listDefaultPrototypes exactly and are case-sensitive. A null
        // protoName throws NullPointerException.
        if(protoName.equals("Message"))
        {
            return new Message();
        }
        if(protoName.equals("TextMessage"))
        {
            return new TextMessage();
        }
        if(protoName.equals("BytesMessage"))
        {
            return new BytesMessage();
        }
        if(protoName.equals("MapMessage"))
        {
            return new MapMessage();
        }
        if(protoName.equals("ObjectMessage"))
        {
            return new ObjectMessage();
        }
        if(protoName.equals("StreamMessage"))
        {
            return new StreamMessage();
        }
        // An unknown name returns null rather than throwing.
        return null;
    }

    /**
     * Delegated convenience method to return a datagram clone of the Message.
     *
     *  @see com.alvitra.sdo.IAbstractDatagramFactory#cloneEvent
     */
    public MessageDatagram cloneEvent(ImmutableEventDatagram original) throws DatagramFactoryException
    {
        // The cast assumes the base factory clones the original's concrete type.
        return (MessageDatagram) super.cloneEvent(original);
    }

    /**
     * Make and empty Message with an empty datagram.
     *
     * @see com.alvitra.sdo.IAbstractDatagramFactory#newEventInstance
     */
    public Message newEventInstance(SemanticType st) throws DatagramFactoryException
    {
        // The cast to Message assumes the base factory creates events from this factory's
        // prototypes, all of which extend Message.
        return (Message) super.newEventInstance(st);
    }

    /**
     * Make and empty Message from String specified type, with an empty datagram.
     *
     * @see com.alvitra.sdo.IAbstractDatagramFactory#newEventInstance
     */
    public Message newEventInstance(String stName) throws DatagramFactoryException
    {
        // Same cast assumption as the SemanticType overload.
        return (Message) super.newEventInstance(stName);
    }

    /**
     * Convenience method on top of the base classes newEventInstanceFrom().
     *
     * @see com.alvitra.sdo.IAbstractDatagramFactory#newEventInstanceFrom
     */
    public Message newEventInstanceFrom(ImmutableEventDatagram original)
        throws DatagramFactoryException
    {
        // The cast requires the resulting event to be a Message subclass.
        return (Message) super.newEventInstanceFrom(original);
    }

    /**
     * Delegated convenience method to return a MessageDatagram datagram from a String.
     *
     * @see com.alvitra.sdo.IAbstractDatagramFactory#newEventInstanceFrom
     */
    public Message newEventInstanceFrom(String from)
            throws DatagramFactoryException
    {
        // The string is parsed by the base factory; the cast requires a Message subclass.
        return (Message) super.newEventInstanceFrom(from);
    }

    /**
     * Gets the semantic types that can be managed by this DatagramFactory.
     *
     * @see com.alvitra.sdo.IAbstractDatagramFactory#getSupportedTypes
     * @return List of supported Message SDO SemanticTypes.
     */
    public List<SemanticType> getSupportedTypes()
    {
        // A new list is built on each call, so callers may modify the result.
        Vector<SemanticType> result = new Vector<SemanticType>();

        addSemanticType(Message.class,
                "JMS Message type.", result);
        addSemanticType(TextMessage.class,
                "JMS Text Message type.", result);
        addSemanticType(BytesMessage.class,
                "JMS Bytes Message type.", result);
        addSemanticType(MapMessage.class,
                "JMS Map Message type.", result);
        addSemanticType(ObjectMessage.class,
                "JMS Object Message type.", result);
        addSemanticType(StreamMessage.class,
                "JMS Stream Message type.", result);
        return result;
    }

    protected void loadRegisteredPrototypes()
            throws DatagramFactoryException, SDOException
    {
        super.loadRegisteredPrototypes();
    }

    protected void addSupportedTypes()
            throws DatagramFactoryException
    {
        super.addSupportedTypes();
    }

    /**
     * Return a list of all the available prototypes.
     *
     * @return a sorted string vector of all the default prototype names.
     */
    public Vector<String> listDefaultPrototypes()
    {
        // The returned list is sorted by name, so its order differs from the order entries are
        // registered in.
        Vector<String> defaults = new Vector<String>();

        defaults.add("Message");

        defaults.add("TextMessage");
        defaults.add("BytesMessage");
        defaults.add("MapMessage");
        defaults.add("ObjectMessage");
        defaults.add("StreamMessage");

        Collections.sort(defaults);

        return defaults;
    }
}
