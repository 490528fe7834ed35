package com.alvitra.sdo.event;

import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;

/**
 * Class <CODE>ObjectEvent</CODE> implements the Event Object with a
 * one <CODE>java.lang.Object</CODE> data member of any type.
 */
public class ObjectEvent extends DataEvent {

  //-------------------------------------------
  //  Constructors/Initializers
  //-------------------------------------------
  protected ObjectEvent() {
    // Call superclass
    super();
  }

  /**
   * The argument is passed through unchanged as the event ID.
   */
  protected ObjectEvent(String eventTypeId) throws SDOFormatException {
    // Call superclass
    super(eventTypeId);
  }

  /**
   * Get class of the payload object.
   */
  public Class getPayloadClass() {
    return Object.class;
  }

  /**
   * Check if the specified payload class matches the payload class of this
   * PayloadEvent.
   *
   * @param payloadClass The payload class to check against
   * @exception SDOException Thrown if the specified payload class is illegal for this type of PayloadEvent
   */
  public void checkPayloadClass(Class payloadClass) throws SDOException {
    // Any payload class is allowed
  }

  /**
   * Accepts every class, matching checkPayloadClass, which never rejects anything.
   */
  @Override
  public boolean matchesPayloadClass(Class dataClass, Class newDataClass) {
    // Any payload is allowed
    return true;
  }

}
