package com.alvitra.sdo.event;

import com.alvitra.Trace;
import com.alvitra.omf.SerializerSupportException;
import com.alvitra.omf.serializer.SerializerFactory;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.IAbstractDatagramFactory;
import com.alvitra.sdo.IAbstractEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.utils.SDOUtils;

/**
 * The factory is a singleton for the platform and should be requested
 * using the static getInstance() method. This factory supports Opaque Event
 * as built-in type.
 */
public class OpaqueDatagramFactory extends IAbstractDatagramFactory {

  //==============================================
  // Static fields
  //==============================================
  /**
   * Reference to a singleton instance of OpaqueDatagramFactory
   */
  private static OpaqueDatagramFactory instance = null;

  //==============================================
  // Constructors/Initializers
  //==============================================
  /**
   * Constructor
   */
  protected OpaqueDatagramFactory() {
    // Call superclass
    super("OpaqueDatagramFactory", "opaque");
    // Logs once per construction, which getInstance normally limits to a single time.
    Trace.logDebug(this, "Instantiated Opaque Datagram factory.");
  }

  @Override
  protected void addDatagramEntries() {
    // Registers a prototype OpaqueEvent. It is the only datagram type this factory provides.
    addDatagramEntry(new OpaqueEvent(), "Opaque data event object.");
  }

  @Override
  public void initSerializer(SerializerFactory sf, String typeId) throws SerializerSupportException {
    // Only XML serializers get these defaults. Other serializer factories are left unchanged.
    if (sf instanceof XSerializerFactory) {
      XSerializer s = (XSerializer)sf.lookupSerializer(typeId);
      // Provides empty defaults for the byte array and string fields of IAbstractEvent when the
      // XML omits them.
      s.getDefaultsProvider().setFieldDefault("eventSource", byte[].class, IAbstractEvent.class, new byte[0]);
      s.getDefaultsProvider().setFieldStringDefault("eventId", String.class, IAbstractEvent.class, "");
      s.getDefaultsProvider().setFieldStringDefault("eventKey", String.class, IAbstractEvent.class, "");
      s.getDefaultsProvider().setFieldStringDefault("eventGroupId", String.class, IAbstractEvent.class, "");
    }
  }

  //-------------------------------------------
  //  Interface to get the instance
  //-------------------------------------------
  /**
   * Returns instance of the <CODE>OpaqueDatagramFactory</CODE> for the calling process. The instance is
   * stored in the static data member of the class of life of the full process (solid object).
   * It is instantiated only once.
   *
   * @return instance of the factory
   */
  public static OpaqueDatagramFactory getInstance() {
    // Check if the reference to the instance is null
    if (instance == null) {
      // This is lazy creation without synchronization, so concurrent first calls can each build an
      // instance.
      instance = new OpaqueDatagramFactory();
    }
    return instance;
  }
  
  //==============================================
  // Covariant override methods
  //==============================================
  @Override
  public OpaqueDatagram createEvent(Prototype proto) throws DatagramFactoryException {
    // The cast holds because this factory registers only OpaqueEvent. The overrides that follow
    // rely on the same fact.
    return (OpaqueDatagram) super.createEvent(proto);
  }

  @Override
  public OpaqueDatagram createEvent(String semanticTypeName) throws DatagramFactoryException {
    return (OpaqueDatagram) super.createEvent(semanticTypeName);
  }

  @Override
  public OpaqueDatagram cloneEvent(ImmutableEventDatagram dgram) throws DatagramFactoryException {
    return (OpaqueDatagram) super.cloneEvent(dgram);
  }

  @Override
  public OpaqueDatagram newEventInstance(SemanticType semanticType) throws DatagramFactoryException {
    return (OpaqueDatagram) super.newEventInstance(semanticType);
  }
  
  @Override
  public OpaqueDatagram newEventInstance(String semanticTypeName) throws DatagramFactoryException {
    return (OpaqueDatagram) super.newEventInstance(semanticTypeName);
  }
  
  @Override
  public OpaqueDatagram newEventInstanceFrom(String eventId) throws DatagramFactoryException {
    return (OpaqueDatagram) super.newEventInstanceFrom(eventId);
  }
  
  @Override
  public OpaqueDatagram newEventInstanceFrom(ImmutableEventDatagram event) throws DatagramFactoryException {
    return (OpaqueDatagram) super.newEventInstanceFrom(event);
  }
  
  @Override
  protected void loadRegisteredPrototypes() throws DatagramFactoryException, SDOException {
    super.loadRegisteredPrototypes();
  }

  @Override
  protected void addSupportedTypes() throws DatagramFactoryException {
    super.addSupportedTypes();
  }

  @Override
  protected void resetData(ImmutableEventDatagram event) {
    // Other event types are ignored. Clearing data leaves dataClass as it was, and getPayloadClass
    // still returns it.
    if (event instanceof OpaqueEvent) {
      ((OpaqueEvent)event).data = null;
    }
  }

  @Override
  protected void resetData(ImmutableEventDatagram event, SemanticType dataType) throws Exception {
    // Replaces the payload with a new object built for dataType. This goes through setData, so the
    // state and type checks apply.
    if (event instanceof OpaqueEvent) {
      ((OpaqueEvent)event).setData(SDOUtils.createDataObject(dataType));
    }
  }

}
