package com.alvitra.sdo.event;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.utils.Utils;

import java.util.Arrays;
import java.util.Date;

/**
 * Acknowledgement events are returned to a client who requested an acknowledgement.
 *
 */
public
final class AcknowledgementEvent
  extends AbstractMutableEvent
  implements EventDatagram
{


  /**
   * Zero means no timestamp was set. The getter then returns the epoch Date rather than null.
   */
  private long correlationEventTimeStamp = 0;
  private long correlationEventExpiration = 0;
  private byte [] correlationEventSource = null;
  private String correlationEventId = null;

  /**
   * This defaults to ACKNOWLEDGE until setAction overrides it.
   */
  private AcknowledgeAction onAcknowledgeAction = AcknowledgeAction.ACKNOWLEDGE;
  private String recipientId = null;
  private Object data;


  protected AcknowledgementEvent ()
  {
  }


  protected AcknowledgementEvent (String eventId) throws SDOFormatException
  {
    super(eventId);
  }


  /** Sets the data of this acknowledgement.
   * 
   */
  public void setData (final Object data) throws SecurityViolationException
  {
    // Every setter checks state first and write access second. A finalised or protected event
    // rejects the change before any field is touched.
    assertState();
    assertWriteAccess();
    this.data = data;
    // Replacing the data resets the data counter that the base class keeps for the payload.
    resetDataCounter();
  }


  public Object getData () throws SecurityViolationException, SDOException
  {
    assertReadAccess();
    // Returned data goes through the base class clone step, which may replace the stored data with
    // a copy via doCloneReturnData.
    cloneReturnData();
    return this.data;
  }

  public String getDataType () throws SecurityViolationException, SDOException
  {
    assertReadAccess();
    return data != null ? TypeFactory.resolveSemanticType(data.getClass()) : null;
  }


  /**
   * Sets the time stamp from the event that caused this acknowledgement.
   * 
   */
  public void setCorrelationEventTimeStamp (Date timeStamp) throws SecurityViolationException
  {
    assertState();
    assertWriteAccess();
    // A null timeStamp throws NullPointerException. Only the millisecond value is stored, so later
    // changes to the caller's Date have no effect.
    this.correlationEventTimeStamp = timeStamp.getTime();
  }


  /**
   * Gets the time stamp from the event that caused this acknowledgement.
   * 
   */
  public Date getCorrelationEventTimeStamp () throws SecurityViolationException
  {
    assertReadAccess();
    return new Date(correlationEventTimeStamp);
  }

  /**
   * Sets event source from the event that caused this acknowledgement.
   * 
   */
  protected void setCorrelationEventSource (byte [] eventSource) throws SecurityViolationException
  {
    assertState();
    assertWriteAccess();
    // The array is stored as given, with no copy. The getter, by contrast, returns a clone.
    this.correlationEventSource = eventSource;
  }


  /**
   * Gets event source from the event that caused this acknowledgement.
   * 
   */
  public byte[] getCorrelationEventSource () throws SecurityViolationException
  {
    assertReadAccess();
    // A clone is returned so callers cannot change the stored source bytes.
    return correlationEventSource != null ? correlationEventSource.clone() : null;
  }


  /**
   * Sets the event id from the event that caused this acknowledgement.
   * 
   */
  public void setCorrelationEventId (String eventId) throws SecurityViolationException
  {
    assertState();
    assertWriteAccess();
    this.correlationEventId = eventId;
  }


  /**
   * Gets the event id from the event that caused this acknowledgement.
   * 
   */
  public String getCorrelationEventId () throws SecurityViolationException
  {
    assertReadAccess();
    return this.correlationEventId;
  }


  /**
   * Sets the event expiration from the event that caused this acknowledgement.
   * @param expiration the cause event expiration
   * @throws SecurityViolationException if write access is denied
   * 
   */
  public void setCorrelationEventExpiration (long expiration) throws SecurityViolationException
  {
    assertState();
    assertWriteAccess();
    this.correlationEventExpiration = expiration;
  }


  /**
   * Gets the event expiration from the event that caused this acknowledgement.
   * @throws SecurityViolationException if read access is denied
   * 
   */
  public long getCorrelationEventExpiration () throws SecurityViolationException
  {
    assertReadAccess();
    return this.correlationEventExpiration;
  }

  /**
   * Sets the action to take for this acknowledgement.
   * 
   */
  public void setAction (AcknowledgeAction action) throws SecurityViolationException
  {
    assertState();
    assertWriteAccess();
    this.onAcknowledgeAction = action;
  }


  /**
   * Gets the action set for this acknowledgement.
   *
   */
  public AcknowledgeAction getAction () throws SecurityViolationException, SDOException
  {
    assertReadAccess();
    return this.onAcknowledgeAction;
  }


  /**
   * RecipientID indicates where an acknowledgement
   * should be sent.
   * 
   */
  public void setRecipientID (String recipientId) throws SecurityViolationException
  {
    assertState();
    assertWriteAccess();
    this.recipientId = recipientId;
  }


  public String getRecipientID () throws SecurityViolationException
  {
    assertReadAccess();
    return this.recipientId;
  }


  protected void doCloneReturnData () throws SDOException
  {
    // This depends on SDOUtils.clone, so the effect on non-cloneable data is decided there.
    data = SDOUtils.clone(data);
  }


  protected Object getAcknowledgementData () throws SecurityViolationException, SDOException
  {
    // The acknowledgement data is read through getData, so the read-access check and the clone
    // step both apply.
    return getData();
  }


  // Annotations are not supported on acknowledgements.
  @Override
  public void addAnnotation (String propertyName, String sdrPath) throws SecurityViolationException, SDOException
  { throw new SDOException("AcknowledgementEvent does not support annotation."); }


  public boolean equals (Object obj)
  {
    // Equality needs the base fields and every local field to match. Source bytes are compared by
    // content, and data is compared through SDOUtils.equals.
    return this == obj || (obj instanceof AcknowledgementEvent && super.equals(obj)
                && correlationEventTimeStamp == ((AcknowledgementEvent)obj).correlationEventTimeStamp
                && correlationEventExpiration == ((AcknowledgementEvent)obj).correlationEventExpiration
                && Arrays.equals(correlationEventSource, ((AcknowledgementEvent)obj).correlationEventSource)
                && Utils.equalsNullSafe(correlationEventId, ((AcknowledgementEvent)obj).correlationEventId)
                && Utils.equalsNullSafe(onAcknowledgeAction, ((AcknowledgementEvent)obj).onAcknowledgeAction)
                && Utils.equalsNullSafe(recipientId, ((AcknowledgementEvent)obj).recipientId)
                && SDOUtils.equals(data, ((AcknowledgementEvent)obj).data));
  }


}
