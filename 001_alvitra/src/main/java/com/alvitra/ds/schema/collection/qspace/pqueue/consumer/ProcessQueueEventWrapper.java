package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

import com.alvitra.sdo.EventDatagram;

/**
 * Container for the message and locks.
 */
public class ProcessQueueEventWrapper
{
  //SDO to process.
  public EventDatagram event;
  //Acknowledgments if present.
  public AcknowledgementList receipts;
  //number of attempts
  public int attempts;

  public ProcessQueueEventWrapper(EventDatagram event)
  {
    this.event = event;
  }

  /**
   * Shallow copy: the event and the receipts list are shared with the source wrapper, not
   * duplicated.
   */
  public ProcessQueueEventWrapper(ProcessQueueEventWrapper pqem)
  {
    this.event        = pqem.event;
    this.receipts     = pqem.receipts;
    this.attempts     = pqem.attempts;
  }
}
