package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractEvent;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.utils.SDOUtils;

/**
 * Class <CODE>OpaqueEvent</CODE> implements the Event Object with a
 * one serializable <CODE>Object</CODE> data member. It corresponds to a generic event datagram,
 * which allows unadvertised user-defined payload types.
 */
public final class OpaqueEvent extends IAbstractEvent
implements OpaqueDatagram, PayloadEvent, PayloadEventHelper {
  
  //-------------------------------------------
  //  Instance Variables
  //-------------------------------------------
  /**
   * The data object
   */
  protected Object data = null;

  /**
   * The data class
   */
  protected transient Class dataClass = null;

  //-------------------------------------------
  //  Constructors/Initializers
  //-------------------------------------------

  /**
   * Construct a new OpaqueEvent object.
   */
  protected OpaqueEvent() {
    super();
  }

  /**
   * Construct a new OpaqueEvent object with the given id.
   * @param eventId id of the event
   * @exception SDOFormatException throws SDOFormatException if invalid Event ID
   */
  protected OpaqueEvent(String eventId) throws SDOFormatException {
    super(eventId);
  }

  //-------------------------------------------
  //  PayloadEvent Interface Implementation
  //-------------------------------------------
  /**
   * Sets the data object. Throws SDOException if the element data object is
   * null. The data member is serializable Object.
   *
   * @param data Data to be set.
   * @exception SDOException Thrown if data object doesn't match the event type.
   */
  public synchronized void setData(Object data) throws SDOException {
    // Make the data element not null
    if (data == null) throw new SDOException("Data object is null.");
    // Assert state
    assertState();
    // Check payload type for correctness
    AbstractPayloadEvent.checkPayloadType(this, data);
    // Cache the new class
    if (dataClass != data.getClass()) {
      // The class is cached for getPayloadClass and is updated only when the payload's class
      // changes.
      dataClass = data.getClass();
    }
    // Set data
    this.data = data;
    // This runs only after the new payload has been stored.
    resetDataCounter();
  }

  /**
   * Opaque payloads have no class restriction, so every class is accepted.
   */
  public void checkPayloadClass(Class payloadClass) throws SDOException {
    // No data classes for an OpaquePayload
  }
  
  @Override
  public boolean matchesPayloadClass(Class dataClass, Class newDataClass) {
    // Classes match by name, so the same class loaded by different class loaders still counts as a
    // match.
    return PayloadEventHelper.doMatchesPayloadClass(dataClass, newDataClass);
  }

  /**
   * Get class of the payload object.
   */
  public Class getPayloadClass() {
    // Rebuilds the cache when dataClass was lost, since it is transient, but data is still
    // present.
    if (dataClass == null && data != null) dataClass = data.getClass();
    return dataClass;
  }

  /**
   * Gets the data object. The data object is serializable Object.
   *
   * @return The external representation of the data, or null if not set
   * @exception SDOException Declared for implementations of the interface.
   */
  public Object getData() throws SDOException {
    // Return data
    return data;
  }

  @Override
  protected Object getDataForAcknowledgement()
      throws SDOException {
    return getData();
  }

  @Override
  protected void doCloneData() throws SDOException {
    // Gives this event its own copy of the payload.
    data = SDOUtils.clone(data);
  }

  //-------------------------------------------
  //  Serializable Interface Implementation
  //-------------------------------------------
  /**
   * Restores the cached data class after deserialization. This is executed
   * automatically by JavaIO when OpaqueEvent is deserialized.
   *
   * @return An instance of the class
   */
  private Object readResolve() {
    if (data != null) {
      // dataClass is transient, so it is restored from the deserialized payload.
      dataClass = data.getClass();
    }
    return this;
  }

  @Override
  public boolean equals(Object other) {
    return (this == other) || ((other instanceof OpaqueEvent) &&
        super.equals(other) && SDOUtils.equals(data,((OpaqueEvent)other).data));
  }
}
