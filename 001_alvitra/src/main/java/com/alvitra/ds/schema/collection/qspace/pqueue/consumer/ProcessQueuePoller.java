package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.schema.collection.qspace.QueueState;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueCollection;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;

public class ProcessQueuePoller implements Runnable
{
  private FabricThread<?> thread = null;

  private ProcessQueueCollection queue =null;
  protected AbstractDataspace dataspace = null;

  protected Session session = null;

  protected volatile boolean isRunning = false;

  protected RegisteredConsumersPool registeredConsumersPool = null;

  private Object queueStateChangeMutex = new Object();


  //-------------------------------------------------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------------------------------------------------

  /**
   * Constructor.
   * Create the polling thread and actual RegisteredConsumerPool depending on the poller
   * configuration.
   * @param queue parent queue instance.
   * @param dataspace dataspace instance.
   */
  public ProcessQueuePoller(ProcessQueueCollection queue, AbstractDataspace dataspace)
  {
    this.queue = queue;
    this.dataspace = dataspace;
    thread = FabricThreadManager.getInstance().createThread("DSYS:ProcessQueuePoller:" + queue.getName(),
                                                      "Polls messages from the process queue and offers them to registered consumers.",
                                                      this);

    //parallelDegree == 1 -> Single implementation.
    if(queue.getPollerConfiguration().parallelDegree == 1)
    {
      registeredConsumersPool = new RegisteredConsumerPoolSingleThreadImpl(this, dataspace);
    }
    else //Multithreaded pool
    {
      registeredConsumersPool = new RegisteredConsumersPoolImpl(this, dataspace);

    }
  }

  /**
   * Start poller.
   */
  public void start()
  {
    log(null, "Starting queue polling thread...", Trace.Level.INFO);
    // Set before the thread starts so the run loop does not exit at once.
    isRunning = true;
    thread.start();
  }

  /**
   * Stop poller.
   * Should set running to false and wait for thread finishes.
   */
  public void stop()
  {
    log(null, "Finishing queue polling thread...", Trace.Level.DEBUG);
    // Cleared before stopping so the loop ends after its current pass. The join waits at most 1 s
    // and may return while the thread is still finishing.
    isRunning = false;
    thread.stop();
    //Wait for thread will finish polling the message.
    thread.join(1000);
  }

  /**
   * Check if poller is running.
   * @return running state.
   */
  public boolean isRunning()
  {
    return isRunning;
  }

  /**
   * Get parent queue instance.
   * @return parent queue instance.
   */
  public ProcessQueueCollection getQueue()
  {
    return queue;
  }

  /**
   * Get dataspace instance.
   * @return dataspace instance.
   */
  public AbstractDataspace getDataspace()
  {
    return dataspace;
  }

  //-------------------------------------------------------------------------------------------------------------------
  // Thread functionality.
  //-------------------------------------------------------------------------------------------------------------------

  /**
   * Thread running.
   * Steps:
   * <b>Initialization.</b>
   * Open session. If the session could not be opened, suspend the queue.
   *
   * <b>Polling and message processing.</b>
   * Check if queue still running and has enabled recipients, wait otherwise.
   * Poll the message.
   * Message found - hand it to the registered consumers pool.
   *
   * On interruption finish polling, on any other error log it and continue.
   * When finished stop the consumers pool and close the session.
   */
  public void run()
  {
    log(null, "Process queue polling thread started.", Trace.Level.INFO);

    session = dataspace.createSession();
    // Without a session nothing can be polled. The queue is suspended and the thread ends before
    // the pool is started, so the pool is never stopped on this path.
    if(session == null || session.isClosed())
    {
      log(null, "Unable to open session to parent QSPACE. Suspending...", Trace.Level.ERROR);
      queue.suspend(null);
      return;
    }

    registeredConsumersPool.start();

    //repeated execution
    while(isRunning)
    {
      try
      {
        if(isQueueRunning() && queue.existEnabledRecipients())
        {
          log(null, "Polling for the new message.", Trace.Level.DEBUG);
          //poll the message
          ProcessQueueEventWrapper wrapper = queue.getEventForPoller(session);
          //handle if found
          if(wrapper != null)
          {
            // Checked again after the poll because the state or recipients may change while
            // polling. If they did, the polled wrapper is not handed to the pool here.
            if (isQueueRunning() && queue.existEnabledRecipients())
            {
              log(wrapper, "New message polled, handling...", Trace.Level.DEBUG);
              registeredConsumersPool.handleEvent(session, wrapper);
              log(wrapper, "Message handled.", Trace.Level.DEBUG);
            }
          }
        }
        else
        {
          // Its return value is ignored, since the loop checks the queue state again anyway.
          waitForQueueIsRunning();
        }
      }
      catch(InterruptedException e)
      {
        // Interruption is the only exception that ends the loop. Every other Throwable is logged
        // and polling goes on.
        isRunning = false;
      }
      catch(Throwable e)
      {
        log(null, e.getMessage(), Trace.Level.ERROR);
      }
    }

    //looks like we're done here...
    registeredConsumersPool.stop(session);

    if(session != null)
    {
      if (!session.isClosed()) session.close();
    }
    log(null, "Process queue polling thread finished.", Trace.Level.INFO);
  }

  /**
   * Check if queue is running.
   * @return true if queue is running.
   */
  private boolean isQueueRunning()
  {
    return queue.getQueueState(session) == QueueState.RUNNING;
  }

  /**
   * Wait if event is received about the queue state is changed.
   * @throws InterruptedException by thread
   * @return true if queue is running.
   */
  private boolean waitForQueueIsRunning() throws InterruptedException
  {
    log(null, "Waiting for queue is running.", Trace.Level.DEBUG);

    //check if queue already started
    if(isQueueRunning())
    {
      if(queue.existEnabledRecipients())
      {
        return true;
      }
    }

    //wait for queue is started
    synchronized(queueStateChangeMutex)
    {
      // Checked again under the mutex. A notify sent between the first check and this point would
      // otherwise be missed, and the thread would wait the full timeout.
      if(isQueueRunning())
      {
        if(queue.existEnabledRecipients())
        {
          return true;
        }
      }
      // Waits up to 60 s, so a missed notify only delays polling and does not hang it.
      queueStateChangeMutex.wait(60000); //wait for started.
      if(isQueueRunning())
      {
        if(queue.existEnabledRecipients())
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Notify the poller about the queue state is changed.
   * Wakes up the poller thread waiting for the queue to be running.
   */
  public void queueStateChanged()
  {
    synchronized(queueStateChangeMutex)
    {
      // A single notify is enough because only the poller thread waits on this mutex.
      queueStateChangeMutex.notify();
    }
  }

  //-------------------------------------------------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------------------------------------------------

  /**
   * Write the log message.
   * Write to the parent Dataspace instance.
   *
   * @param wrapper   container with the message.
   * @param message   to log.
   * @param level     of the message.
   */
  protected void log(ProcessQueueEventWrapper wrapper, String message, Trace.Level level)
  {
    if(!isLogEnabled(level))
    {
      return;
    }

    //Modify message text adding prefix of its log.
    message = getLogPrefix(wrapper) + message;
    switch(level)
    {
    case DEBUG:
        dataspace.logDebug(queue.getName(), message);
        break;
    case INFO:
        dataspace.logInfo(queue.getName(), message);
        break;
    // Any level other than DEBUG, including ERROR, is written through logInfo.
    default:
        dataspace.logInfo(queue.getName(), message);
        break;
    }
  }

  /**
   * Check if logging is allowed of given level.
   *
   * @param level - level of log message to check.
   *
   * @return Returns true if level given as input is allowed by log level set for dataspace.
   */
  protected boolean isLogEnabled(Trace.Level level)
  {
    if(dataspace.getLogger() != null)
    {
      return dataspace.getLogger().isLogEnabled(level);
    }
    else
    {
      // Falls back to the class-level trace setting when the dataspace has no logger.
      return Trace.isEnabled(dataspace.getClass(), level);
    }
  }

  /**
   * Get message to print to the log from the message container.
   * @param wrapper container.
   * @return log prefix.
   */
  private String getLogPrefix(ProcessQueueEventWrapper wrapper)
  {
    // The prefix carries the correlation id so log lines can be tied to one process. There is no
    // prefix when no wrapper is given.
    return wrapper != null ? " [Process Id '" + wrapper.event.getCorrelationId() + "']: " : "";
  }
}
