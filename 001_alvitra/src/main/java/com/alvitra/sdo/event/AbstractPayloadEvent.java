/*
 * Checks a payload object's class before an event stores it. If the event reports a constrained
 * payload class, the payload must match it by name. Otherwise the check falls to the event's own
 * checkPayloadClass hook, which does nothing at this level. A mismatch throws an SDOException that
 * names both types.
 */
package com.alvitra.sdo.event;

import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.mf.admin.TypeFactory;

abstract
class AbstractPayloadEvent
  extends AbstractMutableEvent
  implements PayloadEventHelper
{


  protected AbstractPayloadEvent ()
  {
  }

  AbstractPayloadEvent (String eventId) throws SDOFormatException
  {
    super(eventId);
  }


  // Ensures that instance payload data
  // matches constrained type (if set)
  // or otherwise lets the event check the payload class.
  //
  static void checkPayloadType (PayloadEventHelper event, Object newData) throws SDOException
  {
    if ( event.getPayloadClass() != null )
    {
      Class dataClass = event.getPayloadClass();
      // newData must be non-null, since its getClass call runs before any comparison.
      if ( !event.matchesPayloadClass(dataClass, newData.getClass()) )
        throwInvalidPayloadType(dataClass, newData.getClass());
    }
    else
      event.checkPayloadClass(newData.getClass());
  }


  public void checkPayloadClass (Class payloadClass) throws SDOException
  { /* not used at this level */ }


  public boolean matchesPayloadClass (Class dataClass, Class newDataClass)
  {
    return doMatchesPayloadClass(dataClass, newDataClass);
  }


  static boolean doMatchesPayloadClass (Class dataClass, Class newDataClass)
  {
    // Compares fully qualified names, so equally named classes from different class loaders count
    // as matching.
    return newDataClass.getName().equals(dataClass.getName());
  }


  static void throwInvalidPayloadType (Class expectedClass, Class receivedClass) throws SDOException
  {
    String expectedType = null;
    String receivedType = null;
    if ( TypeFactory.hasContext() )
    {
      expectedType = TypeFactory.resolveSemanticType(expectedClass);
      receivedType = TypeFactory.resolveSemanticType(receivedClass);
    }
    // Each type name falls back to Class.getName when there is no TypeFactory context or when
    // resolution yields null.
    throw new SDOException(ErrorMessages.format(
                "Data object has wrong type: expected '%1$s' but received '%2$s'.",
                (expectedType != null ? expectedType : expectedClass.getName()),
                (receivedType != null ? receivedType : receivedClass.getName())
    ));
  }


}
