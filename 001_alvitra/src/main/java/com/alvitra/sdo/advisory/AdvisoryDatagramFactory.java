package com.alvitra.sdo.advisory;

import com.alvitra.Trace;
import com.alvitra.omf.SerializerSupportException;
import com.alvitra.omf.serializer.SerializerFactory;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.IAbstractDatagramFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;

/** ***********************************************************************************
 * Defines a factory from which advisory datagrams are created.
 *************************************************************************************/

public class AdvisoryDatagramFactory extends IAbstractDatagramFactory {

    /**
     * Lazily created by getInstance; the check-then-assign there is unsynchronized.
     */
    private static AdvisoryDatagramFactory instance = null;

    /** *******************************************************************************
     * Construct a factory.  Note that this class uses a singleton paradigm;
     * only one factory exists in a process.
     **********************************************************************************/
    protected AdvisoryDatagramFactory()
    {
        // Registers this factory under the name "AdvisoryDatagramFactory" with the "advisory" type
        // label.
        super( "AdvisoryDatagramFactory", "advisory" );
        Trace.logDebug( this, "Instantiated Advisory Datagram factory." );
    }


    /**
     * Add types supported by this factory.
     */
    protected void addDatagramEntries()
    {
        // Only the base AdvisoryEvent is registered here; subclasses are not added by this method.
        this.addDatagramEntry( new AdvisoryEvent(),
                "A base Advisory Datagram object type." );
    }

    /**
     * Init serializer
     *
     * @param factory
     * @param serializerName
     * @throws com.alvitra.omf.SerializerSupportException
     */
    public void initSerializer( SerializerFactory factory, String serializerName )
            throws SerializerSupportException
    {
        // Defaults are installed only for XML serializer factories; any other factory type is left
        // untouched.
        if (factory instanceof XSerializerFactory)
        {
            XSerializer xserializer = (XSerializer) factory.lookupSerializer(serializerName);

            // *** AdvisoryEvent fields
            xserializer.getDefaultsProvider().setFieldDefault(
                    "eventSource", byte[].class, AdvisoryEvent.class, new byte[0]);

            // Missing string fields deserialize to "" and missing byte-array fields to a
            // zero-length array, instead of null.
            xserializer.getDefaultsProvider().setFieldStringDefault(
                    "eventId", String.class, AdvisoryEvent.class, "");

            xserializer.getDefaultsProvider().setFieldStringDefault(
                    "eventKey", String.class, AdvisoryEvent.class, "");

            xserializer.getDefaultsProvider().setFieldStringDefault(
                    "eventGroupId", String.class, AdvisoryEvent.class, "");

            // A correlationId absent from XML becomes an empty array, so getCorrelationId then
            // returns "" rather than null.
            xserializer.getDefaultsProvider().setFieldDefault(
                    "correlationId", byte[].class, AdvisoryEvent.class, new byte[0]);
        }
    }

    /** *******************************************************************************
     * Return this instance of the factory.
     * @return an AdvisoryDatagramFactory instance
     **********************************************************************************/
    public static AdvisoryDatagramFactory getInstance()
    {
        // Not thread-safe: two threads arriving at once can each construct a factory.
        if (instance == null)
            instance = new AdvisoryDatagramFactory();

        return instance;
    }

    @Override
    public final AdvisoryEventDatagram createEvent(Prototype prototype) throws DatagramFactoryException {
        // The downcasts in these overrides hold only while every prototype this factory produces
        // implements AdvisoryEventDatagram.
        return (AdvisoryEventDatagram) super.createEvent(prototype);
    }

    @Override
    public AdvisoryEventDatagram createEvent(String prototypeId) throws DatagramFactoryException {
        return (AdvisoryEventDatagram) super.createEvent(prototypeId);
    }

    @Override
    public AdvisoryEventDatagram cloneEvent(ImmutableEventDatagram from) throws DatagramFactoryException {
        return (AdvisoryEventDatagram) super.cloneEvent(from);
    }

    @Override
    public AdvisoryEventDatagram newEventInstance(SemanticType semanticType) throws DatagramFactoryException {
        return (AdvisoryEventDatagram) super.newEventInstance(semanticType);
    }

    @Override
    public AdvisoryEventDatagram newEventInstance(String semanticTypeId) throws DatagramFactoryException {
        return (AdvisoryEventDatagram) super.newEventInstance(semanticTypeId);
    }

    @Override
    public AdvisoryEventDatagram newEventInstanceFrom(String eventId) throws DatagramFactoryException {
        return (AdvisoryEventDatagram) super.newEventInstanceFrom(eventId);
    }

    @Override
    public AdvisoryEventDatagram newEventInstanceFrom(ImmutableEventDatagram from) throws DatagramFactoryException {
        return (AdvisoryEventDatagram) super.newEventInstanceFrom(from);
    }

    /** *******************************************************************************
     * This factory is initialized with registered prototypes prior to
     * reading in datagram types.
     * @throws DatagramFactoryException   If an internal error occurs in the datagram factory
     * @throws SDOException               If an internal error occurs in the datagram factory
     **********************************************************************************/
    protected void loadRegisteredPrototypes()
            throws DatagramFactoryException, SDOException
    {
        // Delegates unchanged; prototypes are loaded before datagram types are read in.
        super.loadRegisteredPrototypes();
    }

    /**
     * Add types (i.e. automated empty datagram prototypes) supported by this factory.
     * @throws com.alvitra.sdo.mf.admin.DatagramFactoryException If the prototype cannot be added to the factory
     */
    protected void addSupportedTypes()
            throws DatagramFactoryException
    {
        super.addSupportedTypes();
    }

}
