/*
 * Lets mutable event subclasses, such as the payload, row, acknowledgement and audit events here,
 * change header fields, properties, annotations, protection and finality. Each public method
 * forwards its arguments unchanged to the same-named method of IAbstractDataEvent and rethrows
 * what that method throws. Any validation, access checks or finality rules therefore live in the
 * base class, not here. A subclass can still override one of these methods to narrow it;
 * AcknowledgementEvent does this for addAnnotation and throws instead. The class is abstract and
 * its constructors are protected, so instances exist only as subclasses.
 */
package com.alvitra.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.security.AccessControl;

import java.math.BigDecimal;

/**
 * Exposes the modification methods of the base event class as "public".
 * Classes requiring mutable event instances derive from here.
 *
 */
public
abstract class AbstractMutableEvent
  extends IAbstractDataEvent
{


  /**
   * Leaves identifier setup to the base class's no-argument constructor; subclass constructors
   * that take no id, such as those of AuditEvent and AcknowledgementEvent, start here.
   */
  protected AbstractMutableEvent ()
  {
  }


  /**
   * Any SDOFormatException the base class raises for the given id passes straight through, so a
   * subclass constructor that takes an id must declare or handle it too, as AbstractRowEvent and
   * AbstractPayloadEvent do.
   */
  protected AbstractMutableEvent (String eventId) throws SDOFormatException
  {
    super(eventId);
  }


  /**
   * Unlike the other setters, this one stays protected. Only subclasses and code in this package
   * can change the id after construction, and a format error from the base class reaches the
   * caller unchanged.
   */
  protected void setEventId (String id) throws SDOFormatException
  { super.setEventId(id); }


  /**
   * {@inheritDoc}
   */
  public void setEventKey (String key)
  { super.setEventKey(key); }


  /**
   * {@inheritDoc}
   */
  public void setEventGroupId (String groupId)
  { super.setEventGroupId(groupId); }


  /**
   * {@inheritDoc}
   */
  public void setCorrelationId (String correlationId)
  { super.setCorrelationId(correlationId); }


  /**
   * {@inheritDoc}
   */
  public void setCorrelationIdAsBytes (byte [] correlationId)
  { super.setCorrelationIdAsBytes(correlationId); }


  /**
   * {@inheritDoc}
   */
  public void setSecurityAssertionToken (String token)
  { super.setSecurityAssertionToken(token); }


  /**
   * {@inheritDoc}
   */
  public void setSecurityAssertionTokenAsBytes (byte [] token)
  { super.setSecurityAssertionTokenAsBytes(token); }


  /**
   * {@inheritDoc}
   */
  public void setReplyTo (String eventId) throws SDOFormatException
  { super.setReplyTo(eventId); }


  /**
   * {@inheritDoc}
   */
  public void resetReplyTo ()
  { super.resetReplyTo(); }


  /**
   * {@inheritDoc}
   */
  public void setForwardTo (String eventId) throws SecurityViolationException, SDOFormatException
  { super.setForwardTo(eventId); }


  /**
   * {@inheritDoc}
   */
  public void protect (String principalToProtect, byte [] credential, AccessControl permissions) throws SecurityViolationException, SDOException
  { super.protect(principalToProtect, credential, permissions); }


  /**
   * {@inheritDoc}
   */
  public void unprotect (String unprotectPrincipal, byte [] credential) throws SecurityViolationException, SDOException
  { super.unprotect(unprotectPrincipal, credential); }


  /**
   * {@inheritDoc}
   */
  public void setDurable (boolean isDurable)
  { super.setDurable(isDurable); }


  /**
   * {@inheritDoc}
   */
  public void setEventExpiration (long expiration)
  { super.setEventExpiration(expiration); }


  /**
   * {@inheritDoc}
   */
  public void setEventObjectProperty (String name, Object value) throws SDOException
  { super.setEventObjectProperty(name, value); }


  /**
   * {@inheritDoc}
   */
  public void setEventBooleanProperty (String name, boolean value) throws SDOException
  { super.setEventBooleanProperty(name, value); }


  /**
   * {@inheritDoc}
   */
  public void setEventByteProperty (String name, byte value) throws SDOException
  { super.setEventByteProperty(name, value); }


  /**
   * {@inheritDoc}
   */
  public void setEventShortProperty (String name, short value) throws SDOException
  { super.setEventShortProperty(name, value); }


  /**
   * {@inheritDoc}
   */
  public void setEventIntProperty (String name, int value) throws SDOException
  { super.setEventIntProperty(name, value); }


  /**
   * {@inheritDoc}
   */
  public void setEventLongProperty (String name, long value) throws SDOException
  { super.setEventLongProperty(name, value); }


  /**
   * {@inheritDoc}
   */
  public void setEventFloatProperty (String name, float value) throws SDOException
  { super.setEventFloatProperty(name, value); }


  /**
   * {@inheritDoc}
   */
  public void setEventDoubleProperty (String name, double value) throws SDOException
  { super.setEventDoubleProperty(name, value); }


  /**
   * {@inheritDoc}
   */
  public void setEventBigDecimalProperty (String name, BigDecimal value) throws SDOException
  { super.setEventBigDecimalProperty(name, value); }


  /**
   * {@inheritDoc}
   */
  public void setEventBigDecimalProperty (String name, int precision, int scale) throws SDOException
  { super.setEventBigDecimalProperty(name, precision, scale); }


  /**
   * {@inheritDoc}
   */
  public void setEventStringProperty (String name, String stringValue) throws SDOException
  { super.setEventStringProperty(name, stringValue); }


  /**
   * {@inheritDoc}
   */
  public void removeEventProperty (String name) throws SDOException
  { super.removeEventProperty(name); }


  /**
   * {@inheritDoc}
   */
  public void clearEventProperties ()
  { super.clearEventProperties(); }


  /**
   * {@inheritDoc}
   */
  public void addAnnotation (String propertyName, String sdrPath) throws SecurityViolationException, SDOException
  { super.addAnnotation(propertyName, sdrPath); }


  /**
   * {@inheritDoc}
   */
  public void removeAnnotation (String propertyName) throws SecurityViolationException, SDOException
  { super.removeAnnotation(propertyName); }


  /**
   * {@inheritDoc}
   */
  public void setFinal ()
  { super.setFinal(); }

}
