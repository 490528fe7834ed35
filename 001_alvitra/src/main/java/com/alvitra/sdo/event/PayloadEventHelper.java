package com.alvitra.sdo.event;

import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.SDOException;

/**
 * Helper interface to {@link PayloadEvent}. It has static helper
 * methods to implement some of {@link PayloadEvent} interface methods
 * common to general and Opaque payloads
 *
 */
interface PayloadEventHelper extends PayloadEvent {

  /**
   * Check if the given payload class is allowed for this event
   */
  void checkPayloadClass(Class payloadClass) throws SDOException;

  /**
   * Check if the specified payload class matches the payload class of this
   * PayloadEvent.
   *
   * @param dataClass The payload class of this event object
   * @param newDataClass The new payload class to check against
   * @return {@code True} if the specified payload class is allowed
   */
  boolean matchesPayloadClass(Class dataClass, Class newDataClass);

  /**
   * Check if the specified payload class matches the payload class of this
   * PayloadEvent.
   *
   * @param dataClass The payload class of this event object
   * @param newDataClass The new payload class to check against
   * @return {@code True} if the specified payload class is allowed
   */
  static boolean doMatchesPayloadClass(Class dataClass, Class newDataClass) {
    // Compares fully qualified names instead of Class identity. Both arguments must be non-null.
    return newDataClass.getName().equals(dataClass.getName());
  }
}
