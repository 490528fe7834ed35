package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sef.FabricEventSinkException;
import com.alvitra.sef.FabricEventSourceException;

/**
 * Recipient implementation, which is able to verify recepient through security token.
 */
public class CertifiedRecipient extends Recipient
{
  // Security token set on offered events and checked on acknowledgements.
  protected String token = null;


  //-------------------------------------------------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------------------------------------------------

  /**
   * Initialize the Recipient object.
   *
   * @param dataspace        Recipient dataspace.
   * @param name             recipient name.
   * @param token            security token.
   * @param subscriptionRule rule the recipient is subscribed.
   * @param eventId          event id of the recipient.
   * @param isEnabled        <tt>true</tt> if subscription is enabled, <tt>false</tt> - otherwise.
   */
  public CertifiedRecipient(AbstractDataspace dataspace,
                            String name,
                            String token,
                            String subscriptionRule,
                            String eventId,
                            boolean isEnabled)
  {
    super(dataspace,
          name,
          subscriptionRule,
          eventId,
          isEnabled);
    this.token            = token;
  }

  /**
   * {@inheritDoc}
   */
  protected void prepareEventForOffer(EventDatagram event) throws FabricEventSinkException,
                                                                  FabricEventSourceException,
                                                                  SDOException
  {
    super.prepareEventForOffer(event);
    // Set after the base preparation so the event carries this recipient's token when offered.
    event.setSecurityAssertionToken(token);
  }

  /**
   * {@inheritDoc}
   *
   * Check if ACK recepient is the recepient match recepient token. If not ignore ACK.
   */
  protected void processAck(RConsumer consumer,ProcessQueueEventWrapper wrapper, AcknowledgementEvent ack) throws SDOException, SecurityViolationException
  {
    consumer.log(wrapper,
                   "Recipient '" + name + "': " +
                   "acknowledgement with '" + ack.getAction().name() + "' ack action received for.",
                   Trace.Level.DEBUG);

    // Compares the token from the acknowledgement against this recipient's token. A mismatch is
    // logged and the acknowledgement is dropped, so the base handling never sees it. A null token
    // on the acknowledgement throws here.
    if(!(ack.getSecurityAssertionToken().equals(token)))
    {
      consumer.log(wrapper,
                     "Recipient '" + name + "': Received acknowledgement from illegal recipient.",
                    Trace.Level.ERROR);
      return;
    }
    super.processAck(consumer,wrapper,ack);
  }

  /**
   * Get security token for the recipient.
   * @return recipient token.
   */
  public String getToken()
  {
    return token;
  }
}
