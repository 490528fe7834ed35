package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Class storing acknowledgements.
 */
public class AcknowledgementList
{
  //recipients' list
  protected String[]         recipientNames = null;
  //recipients' states
  protected DeliveryState[]  states         = null;


  //-------------------------------------------------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------------------------------------------------

  /**
   * Constructor.
   * Initial delivery state will be "NOT_INTERESTED".
   *
   * @param recipients recipients.
   */
  public AcknowledgementList(List<Recipient> recipients)
  {
    this(recipients,DeliveryState.NOT_INTERESTED);
  }

  /**
   * Constructor.
   * Initial delivery state will be initialDeliveryState.
   *
   * @param recipients           recipients
   * @param initialDeliveryState initial delivery state.
   */
  public AcknowledgementList(List<Recipient> recipients,DeliveryState initialDeliveryState)
  {
    // Names and states are parallel arrays with the same index and length, fixed at construction.
    // A recipient added later is never tracked.
    int recipientsCount   = recipients.size();
    this.recipientNames   = new String[recipientsCount];
    this.states           = new DeliveryState[recipientsCount];

    for(int i=0;i<recipientsCount;i++)
    {
      Recipient recipient = recipients.get(i);
      this.recipientNames[i] = recipient.name;
      // Disabled recipients always start as NOT_INTERESTED, whatever initial state is asked for.
      if(recipient.isEnabled())
      {
        this.states[i]      = initialDeliveryState;
      }
      else
      {
        this.states[i] = DeliveryState.NOT_INTERESTED;
      }
    }
  }

  /**
   * Update delivery state.
   *
   * @param recipientName recipient name who has confirmed.
   * @param ackStatus     delivery state confirmed
   */
  public synchronized void updateReceipt(String recipientName,DeliveryState ackStatus)
  {
    int count = recipientNames.length;

    for(int i=0;i<count;i++)
    {
      // Only the first entry with a matching name is updated. An unknown name is ignored with no
      // error.
      if(recipientNames[i].equals(recipientName))
      {
        states[i] = ackStatus;
        break;
      }
    }
  }

  /**
   * Get delivery state for particular recipient.
   * @param recipientToken identifier for recipient to be checked.
   * @return NOT_INTERESTED - if recipient is not in the recipients list,
   * otherwise the delivery state currently stored for the recipient.
   */
  public synchronized DeliveryState getReceipt(String recipientToken)
  {
    int count = recipientNames.length;
    for(int i=0;i<count;i++)
    {
      // A stored null name would throw here. A null token returns NOT_INTERESTED, the same as an
      // unknown recipient.
      if(recipientNames[i].equals(recipientToken))
      {
        return states[i];
      }
    }
    //didn't find recipient.
    return DeliveryState.NOT_INTERESTED;
  }

  public synchronized List<String> getRecipientNames()
  {
    // Returns a new list each call, so changing it does not affect this object.
    List<String> names = new ArrayList<String>();
    for(String recipientName : recipientNames)
    {
      names.add(recipientName);
    }
    return names;
  }
}
