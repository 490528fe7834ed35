package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

/**
 * Enum containing the message delivery status.
 */
public enum DeliveryState
{
  /**
   * Means acknowledgement not required to the message.
   */
  NOT_INTERESTED,
  /**
   * Means that offer request has sent.
   */
  SENT,
  /**
   * Means that acknowledged received.
   */
  ACKNOWLEDGED,
  /**
   * Means that acknowledgement was not received in expected interval.
   */
  UNACKNOWLEDGED,
  /**
   * Means that message was not delivered for different reason.
   */
  UNDELIVERED,
  /**
   * Means that expiration was requested during message delivery.
   */
  EXPIRATION_REQUESTED,
  /**
   * Means that suspend was requested during message delivery.
   */
  SUSPEND_REQUESTED,
  /**
   * Means that retry was requested during message delivery.
   */
  RETRY_REQUESTED
}
