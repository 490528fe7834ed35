/*
 * Hands queue events one at a time from the poller to a fixed set of consumer threads through a
 * single-slot mailbox guarded by two locks. handleEvent fills the slot, and takeOngoingEvent,
 * called by the consumers, empties it. The put lock and its condition let a producer wait for an
 * empty slot, while the take lock and its condition let consumers wait for a full one. start must
 * run before any event can be consumed. stop returns any event still in the slot to ENQUEUED.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class implements a registered consumers pool.
 */
class RegisteredConsumersPoolImpl extends AbstractRegisteredConsumersPool {
  private List<FabricThread<?>> threads;

  private ProcessQueueEventWrapper ongoingEvent;
  private final ReentrantLock ongoingEventPutLock = new ReentrantLock();
  private final ReentrantLock ongoingEventTakeLock = new ReentrantLock();
  private final Condition ongoingEventNull = this.ongoingEventPutLock.newCondition();
  private final Condition ongoingEventNotNull = this.ongoingEventTakeLock.newCondition();

  RegisteredConsumersPoolImpl(ProcessQueuePoller poller, Logger logger) {
    super(poller);
    this.threads = new ArrayList<>();
    // One thread per parallelDegree. Names use a 0-based suffix while RConsumer ids start at 1, so
    // a degree of 3 gives names _0.._2 and ids 1..3.
    for (int i = 0; i < poller.getQueue().getPollerConfiguration().parallelDegree; i++) {
      threads.add(FabricThreadManager.getInstance().createThread("DSYS:ProcessQueueRegisteredConsumer:" + poller.getQueue().getName() + "_" + i, "Processes messages from queue and offers them to recipients.", new RConsumer(this, i + 1, logger)));
    }
  }

  @Override
  public void start() {
    this.poller.log(null, "Starting registered consumer threads...", Trace.Level.INFO);
    for (FabricThread<?> t : this.threads) {
      t.start();
    }
  }

  @Override
  public void stop(Session session) {
    this.poller.log(null, "Stopping registered consumer threads...", Trace.Level.INFO);
    for (FabricThread<?> t : this.threads) {
      t.stop();
    }
    for (FabricThread<?> t : this.threads) {
      t.join(1000);
    }

    // An event handed over but not yet consumed goes back to the queue
    if (this.ongoingEvent != null) {
        try {
            this.updateProcessState(session, this.ongoingEvent, ProcessState.ENQUEUED);
        } catch (Exception exc) {
            this.poller.log(this.ongoingEvent, exc.getMessage(), Trace.Level.ERROR);
        }
    }
  }

  @Override
  public void handleEvent(Session session, ProcessQueueEventWrapper event) {
    this.ongoingEventPutLock.lock();
    try {
      while (this.ongoingEvent != null) {
        try {
          this.ongoingEventNull.await();
        } catch (InterruptedException ie) {
          // An interrupted producer leaves without locking or storing the event.
          return;
        }
      }
      // The event is locked before it becomes visible in the slot, so a consumer never takes an
      // unlocked event.
      this.lockEvent(session, event);
      this.ongoingEvent = event;
    } finally {
      this.ongoingEventPutLock.unlock();
    }

    this.ongoingEventTakeLock.lock();
    try {
      this.ongoingEventNotNull.signal();
    } finally {
      this.ongoingEventTakeLock.unlock();
    }
  }

  @Override
  public ProcessQueueEventWrapper takeOngoingEvent() {
    this.ongoingEventTakeLock.lock();
    try {
      while (this.ongoingEvent == null) {
        try {
          this.ongoingEventNotNull.await();
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
      // The return value is read before the finally block clears the slot.
      return this.ongoingEvent;
    } finally {
      this.ongoingEvent = null;
      // The sleep happens while the take lock is held, so other consumers also wait out the offer
      // interval.
      this.sleepForOfferInterval();
      this.ongoingEventTakeLock.unlock();
      this.ongoingEventPutLock.lock();
      try {
        this.ongoingEventNull.signal();
      } finally {
        this.ongoingEventPutLock.unlock();
      }
    }
  }
}
