package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState;
import com.alvitra.ds.session.Session;

/**
 * Base pool holding the parent poller, no-op start and stop, and the offer-interval throttle
 * state.
 */
abstract class AbstractRegisteredConsumersPool implements RegisteredConsumersPool
{
  //parent
  protected ProcessQueuePoller poller = null;

  /**
   * Time in milliseconds of the last throttled offer; 0 means none yet.
   */
  private long lastEventTime = 0;


  //-------------------------------------------------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------------------------------------------------

  /**
   * Constructor.
   * @param poller parent queue poller.
   */
  AbstractRegisteredConsumersPool(ProcessQueuePoller poller)
  {
    this.poller = poller;
  }

  /**
   * {@inheritDoc}
   */
  public void start()
  {
  }

  /**
   * {@inheritDoc}
   *
   * @param session container session instance.
   */
  public void stop(Session session)
  {
  }

  //-------------------------------------------------------------------------------------------------------------------
  // Shared functions.
  //-------------------------------------------------------------------------------------------------------------------

  /**
   * Get parent poller instance.
   * @return parent poller instance.
   */
  public ProcessQueuePoller getPoller()
  {
    return poller;
  }

  /**
   * Lock the message to offer.
   * @param session container session instance.
   * @param message message to lock.
   */
  protected void lockEvent(Session session,ProcessQueueEventWrapper message)
  {
    // Locks the process for this offer and counts the attempt in one call to the queue.
    poller.getQueue().lockProcessForOfferAndIncreaseNumberOfAttempts(session, message);
  }

  /**
   * {@inheritDoc}
   */
  public ProcessQueueEventWrapper takeOngoingEvent()
  {
    return null;
  }

  /**
   * Update process current state.
   * @param session container session instance.
   * @param message message to update.
   * @throws Exception something went wrong.
   */
  public void updateProcessState(Session session,ProcessQueueEventWrapper message, ProcessState newProcessState) throws Exception
  {
    //update state
    if(!poller.getQueue().updateProcessState(session, message.event.getCorrelationId(), newProcessState))
    {
      // A false result from the queue becomes a checked failure, so callers cannot silently go on
      // with a stale state.
      throw new Exception("Failed to update process state to " + newProcessState + ".");
    }
  }

  /**
   * Sleep if needed so that consecutive offers are at least the configured offer interval apart.
   */
  protected void sleepForOfferInterval()
  {
    long offerInterval = poller.getQueue().getPollerConfiguration().offerInterval;

    // An interval of zero or less turns the throttle off completely.
    if(offerInterval > 0)
    {
      //if need and possible take time from the already consumed.
      if(lastEventTime > 0)
      {
        // Time already spent since the last offer counts toward the interval. With a 500 ms
        // interval and 200 ms elapsed, the sleep is 300 ms; if 600 ms elapsed, it is negative and
        // no sleep happens.
        long timeToSleep = offerInterval - (System.currentTimeMillis() - lastEventTime);
        if(timeToSleep > 0)
        {
          try
          {
            Thread.sleep(timeToSleep);
          }
          catch(InterruptedException e)
          {
            // Restores the interrupt flag so the polling loop can see it. Returning here leaves
            // lastEventTime unchanged, so the next call measures from the previous offer.
            Thread.currentThread().interrupt();
            return;
          }
        }
      }
      // Recorded only when an interval is configured. The first call after start never sleeps
      // because lastEventTime is still 0.
      lastEventTime = System.currentTimeMillis();
    }
  }
}
