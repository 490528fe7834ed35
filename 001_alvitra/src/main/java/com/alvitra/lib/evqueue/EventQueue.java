/*
 * A FIFO of objects guarded by the queue's own monitor: producers add with enqueue or
 * enqueueWithPriority, and objects leave either through the blocking, timed or non-blocking
 * dequeue and drain calls or through an inner delivery worker that hands them to the
 * EventQueueListener. Adding an object calls notifyAll for waiting consumers and then, outside the
 * lock, wakes the worker. The worker, chosen by DeliveryMode, takes one object or the whole list
 * under the lock and calls the listener after releasing it. Depth limits are applied per
 * FlowControlMode at enqueue time, and close() makes blocked waiters throw
 * EventQueueInterruptException.
 */
package com.alvitra.lib.evqueue;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.Worker;
import com.alvitra.lib.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Note on thread synchronization: generally, every action on the event
 * queue is synchronized on event queue instance.
 */
public class EventQueue<T>
{
	////////////////////////////////////////////////////////////////////////
	// transient meta-data
	private transient String name;
	/**
	 * Target of the delivery worker; start() does nothing while it is null.
	 */
	private transient EventQueueListener<T> listener;
	/**
	 * Enqueue limit checked by processMaxDepth; setMaxDepth keeps it positive by ignoring zero or
	 * negative values.
	 */
	private int maxDepth = DEFAULT_MAX_DEPTH;
	/**
	 * Derived from maxDepth: setMaxDepth sets 80 percent, e.g. 1000 gives 800, and
	 * setWarningThreshold sets any fraction; this class only stores and returns it.
	 */
	private transient int warnDepth = DEFAULT_WARN_DEPTH;
	private FlowControlMode flowControlMode = DEFAULT_FLOW_CONTROL_MODE;
	private DeliveryMode deliveryMode = DEFAULT_DELIVERY_MODE;
	/**
	 * Pause passed to Utils.sleep by the worker between taking objects and delivering them.
	 */
	private long deliverySpinWait = DEFAULT_DELIVERY_SPIN_WAIT;

	/**
	 * Built by createDeliveryWorker from deliveryMode; stays null after the name-only constructor
	 * until setListener, hence the null checks before wakeUp and sleep.
	 */
	transient private DeliveryWorker deliveryWorker;
	/**
	 * Keyed by thread id, so each producer thread registers its own listener for NOTIFICATION flow
	 * control; ConcurrentHashMap allows put and get without the queue lock.
	 */
	private transient Map<Long, NotificationListener> notificationListeners = new ConcurrentHashMap<Long, NotificationListener>();

	// state
	private transient LinkedList<T> objects = new LinkedList<T>();

	/**
	 * Starts true, so a new queue accepts objects without open(); close() clears it, which fails
	 * later enqueues and interrupts blocked waiters.
	 */
	private transient boolean isOpened = true;
	private transient boolean isStarted = false;
	/**
	 * Read by both workers before they take objects, so suspending stops new deliveries but not
	 * one already in progress.
	 */
	private transient boolean isSuspended = false;

	////////////////////////////////////////////////////////////////////////
	public static final int DEFAULT_MAX_DEPTH = 100000;
	public static final int DEFAULT_WARN_DEPTH = 80000;
	public static final FlowControlMode DEFAULT_FLOW_CONTROL_MODE = FlowControlMode.EXCEPTION;
	public static final DeliveryMode DEFAULT_DELIVERY_MODE = DeliveryMode.ASYNC_PACED;
	public static final long DEFAULT_DELIVERY_SPIN_WAIT = 1;

	////////////////////////////////////////////////////////////////////////
	// setup methods
	////////////////////////////////////////////////////////////////////////
	public EventQueue(String name)
	{
		// Leaves listener and worker unset; call setListener before start(), which otherwise does
		// nothing.
		this.name = name;
	}

	////////////////////////////////////////////////////////////////////////
	public EventQueue(String name, EventQueueListener<T> listener)
	{
		this(name, listener, DEFAULT_DELIVERY_MODE);
	}

	////////////////////////////////////////////////////////////////////////
	public EventQueue(String name, EventQueueListener<T> listener, DeliveryMode deliveryMode)
	{
		this.name = name;
		this.listener = listener;
		this.deliveryMode = deliveryMode;
		// The worker is created here but only runs after start().
		createDeliveryWorker();
	}

	////////////////////////////////////////////////////////////////////////
	public String getName()
	{
		return name;
	}
	////////////////////////////////////////////////////////////////////////
	public EventQueueListener getListener()
	{
		return listener;
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized void setListener(EventQueueListener<T> listener) throws IllegalQueueStateException
	{
		// Throws IllegalQueueStateException while started, so a running worker never sees its
		// listener swapped; the worker is built only when none exists yet.
		checkStopped();
		this.listener = listener;

		if (deliveryWorker == null)
		{
			createDeliveryWorker();
		}
	}

	////////////////////////////////////////////////////////////////////////
	public NotificationListener getNotificationListener()
	{
		// Returns the listener registered by the calling thread, or null if it registered none.
		return notificationListeners.get(Thread.currentThread().getId());
	}

	////////////////////////////////////////////////////////////////////////
	public void setNotificationListener(NotificationListener notificationListener)
	{
		notificationListeners.put(Thread.currentThread().getId(), notificationListener);
	}

	////////////////////////////////////////////////////////////////////////
	public int getMaxDepth()
	{
		return maxDepth;
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized void setMaxDepth(int maxDepth)
	{
		// Non-positive values are ignored; the warning threshold is reset to 80 percent with
		// truncation, e.g. 999 gives 799.
		if (maxDepth > 0)
		{
			this.maxDepth = maxDepth;
			this.warnDepth = (int) (maxDepth * 0.8);
		}
	}

	////////////////////////////////////////////////////////////////////////
	public int getWarningThreshold()
	{
		return warnDepth;
	}

	////////////////////////////////////////////////////////////////////////
	public void setWarningThreshold(double maxDepthPercent)
	{
		// Takes a fraction, not a percentage: 0.9 with maxDepth 1000 gives 900. A later
		// setMaxDepth overwrites it.
		this.warnDepth = (int) (maxDepth * maxDepthPercent);
	}

	////////////////////////////////////////////////////////////////////////
	public FlowControlMode getFlowControlMode()
	{
		return flowControlMode;
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized void setFlowControlMode(FlowControlMode flowControlMode)
	{
		this.flowControlMode = flowControlMode;
	}

	////////////////////////////////////////////////////////////////////////
	public DeliveryMode getDeliveryMode()
	{
		return deliveryMode;
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized void setDeliveryMode(DeliveryMode deliveryMode) throws IllegalQueueStateException
	{
		// Requires the queue stopped, then always replaces the worker with one for the new mode.
		checkStopped();
		this.deliveryMode = deliveryMode;
		createDeliveryWorker();
	}

	////////////////////////////////////////////////////////////////////////
	public long getDeliverySpinWait()
	{
		return deliverySpinWait;
	}

	////////////////////////////////////////////////////////////////////////
	public void setDeliverySpinWait(long deliverySpinWait)
	{
		this.deliverySpinWait = deliverySpinWait;
	}


	////////////////////////////////////////////////////////////////////////
	// queue control methods (open, close, start, stop)
	////////////////////////////////////////////////////////////////////////
	public boolean isOpened()
	{
		return isOpened;
	}

	////////////////////////////////////////////////////////////////////////
	public void open()
	{
		synchronized (this)
		{
			if (!isOpened)
			{
				isOpened = true;
			}
		}

		Trace.logDebug(this, "Queue '" + name + "' opened.");
	}

	////////////////////////////////////////////////////////////////////////
	public void close()
	{
		synchronized (this)
		{
			if (isOpened)
			{
				isOpened = false;
				// Wakes every thread blocked in doWaitAndCheck; each then fails checkInterrupted
				// and throws. Queued objects are kept.
				notifyAll();
			}
		}

		Trace.logDebug(this, "Queue '" + name + "' closed.");
	}

	////////////////////////////////////////////////////////////////////////
	public boolean isStarted()
	{
		return isStarted;
	}

	////////////////////////////////////////////////////////////////////////
	// start-stop
	public void start()
	{
		synchronized (this)
		{
			// Does nothing without a listener or when already started; the debug line is logged
			// either way.
			if (!isStarted && listener != null)
			{
				deliveryWorker.start();
				isStarted = true;
			}
		}

		Trace.logDebug(this, "Queue '" + name + "' started.");
	}

	////////////////////////////////////////////////////////////////////////
	public void stop()
	{
		doStop();
		Trace.logDebug(this, "Queue '" + name + "' stopped.");
	}

	////////////////////////////////////////////////////////////////////////
	public void stopDelayed(long timeout)
	{
		// A positive timeout marks the worker for delayed stop and waits for it; zero or less
		// stops at once.
		if (timeout > 0)
		{
			synchronized (this)
			{
				if (isStarted)
				{
					deliveryWorker.stopDelayed();
					isStarted = false;
					isSuspended = false;

					// The delivery thread itself skips the wait, since it would be waiting for its
					// own stop.
					if (Thread.currentThread().getId() != deliveryWorker.getThread().getId())
					{
						try
						{
							long endTime = System.currentTimeMillis() + timeout;
							long waitTime = Math.min(timeout, 1000);

							// wait releases the queue lock so the worker can keep taking objects;
							// DeliveryWorker.doStop clears delayedStop and calls notifyAll to end
							// this loop. Each wait is capped at 1000 ms so the deadline is
							// rechecked, e.g. timeout 5000 waits in slices of up to 1000 ms for
							// about 5000 ms at most.
							while (deliveryWorker.delayedStop && deliveryWorker.getThread().isRunning() && System.currentTimeMillis() < endTime)
							{
								wait(waitTime);
							}
						}
						catch (InterruptedException exception)
						{
						}

						// If the worker thread is still running after the wait ends, by timeout or
						// interruption, it is stopped outright.
						if (deliveryWorker.getThread().isRunning())
						{
							deliveryWorker.stop();
						}
					}
				}
			}
		}
		else
		{
			doStop();
		}

		Trace.logDebug(this, "Queue '" + name + "' stopped.");
	}

	///////////////////////////////////////////////////////////////////////
	private void doStop()
	{
		synchronized (this)
		{
			if (isStarted)
			{
				deliveryWorker.stop();
				isStarted = false;
				isSuspended = false;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	public boolean isSuspended()
	{
		return isSuspended;
	}

	////////////////////////////////////////////////////////////////////////
	// suspend-resume
	public void suspend()
	{
		// Only the flag change is locked; the worker's sleep() is called outside the lock.
		// Enqueues are still accepted while suspended.
		synchronized (this)
		{
			if (isSuspended)
			{
				return;
			}

			isSuspended = true;
		}

		if (deliveryWorker != null)
		{
			deliveryWorker.sleep();
		}
	}

	////////////////////////////////////////////////////////////////////////
	public void resume()
	{
		synchronized (this)
		{
			if (!isSuspended)
			{
				return;
			}

			isSuspended = false;
		}

		if (deliveryWorker != null)
		{
			deliveryWorker.wakeUp();
		}
	}

	////////////////////////////////////////////////////////////////////////
	public long getDeliveryThreadId()
	{
		// -1 means there is no worker or no thread yet.
		return deliveryWorker != null && deliveryWorker.getThread() != null ? deliveryWorker.getThread().getId() : -1;
	}

	////////////////////////////////////////////////////////////////////////
	// enqueue-dequeue methods
	////////////////////////////////////////////////////////////////////////
	/**
	 * This is overloaded method for thread waiting. There is a helper private
	 * synchronized method for each signature that should be used inside
	 * synchronized wait loop.
	 */

	// without timeout
	public void enqueue(T object) throws EventQueueException
	{
		synchronized (this)
		{
			checkOpened();

			// False only in DROP mode at full depth, where the object is discarded without an
			// error; in NOTIFICATION mode this call may block until space frees.
			if (!processMaxDepth())
			{
				return;
			}

			objects.addLast(object);
			// Wakes callers blocked in dequeue or drain; the worker is woken separately after the
			// lock is released.
			notifyAll();
		}

		if (deliveryWorker != null)
		{
			deliveryWorker.wakeUp();
		}
	}

	////////////////////////////////////////////////////////////////////////
	public void enqueueWithPriority(T object) throws EventQueueException
	{
		synchronized (this)
		{
			checkOpened();

			if (!processMaxDepth())
			{
				return;
			}

			// Goes to the head, so priority objects are served newest first:
			// enqueueWithPriority(A) then enqueueWithPriority(B) yields B before A.
			objects.addFirst(object);
			notifyAll();
		}

		if (deliveryWorker != null)
		{
			deliveryWorker.wakeUp();
		}
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized T dequeue() throws EventQueueInterruptException
	{
		// Blocks without timeout until an object arrives or the queue is closed.
		doWait();
		return objects.removeFirst();
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized T dequeue(Matcher<T> matcher) throws EventQueueInterruptException
	{
		// Removes and returns the first match in FIFO order; objects that do not match stay
		// queued, and the call keeps waiting until one matches.
		return doWait(matcher);
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized List<T> dequeueList(int objectsNumber) throws EventQueueInterruptException
	{
		// Waits until at least objectsNumber objects are queued, then removes exactly that many
		// from the head; 0 returns an empty list at once.
		doWait(objectsNumber);

		return IntStream.range(0, objectsNumber).
		mapToObj(i -> objects.removeFirst()).
		collect(Collectors.toCollection(LinkedList<T>::new));
	}

	////////////////////////////////////////////////////////////////////////
// limited time waiting methods
	public synchronized T dequeue(long waitTime) throws EventQueueInterruptException
	{
		doWait(waitTime);
		// null means the wait ended with the queue still empty.
		return objects.isEmpty() ? null : objects.removeFirst();
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized T dequeue(Matcher<T> matcher, long waitTime) throws EventQueueInterruptException
	{
		return doWait(matcher, waitTime);
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized List<T> dequeueList(int objectsNumber, long waitTime) throws EventQueueInterruptException
	{
		doWait(objectsNumber, waitTime);

		// Returns null rather than a partial list when fewer than objectsNumber are queued.
		if (objects.size() < objectsNumber)
		{
			return null;
		}

		return IntStream.range(0, objectsNumber).
		mapToObj(i -> objects.removeFirst()).
		collect(Collectors.toCollection(LinkedList<T>::new));
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized T dequeueNoWait()
	{
		return objects.isEmpty() ? null : objects.removeFirst();
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized T dequeueNoWait(Matcher<T> matcher)
	{
		// null when no queued object matches; nothing is removed then.
		return getObject(matcher);
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized List<T> drain() throws EventQueueInterruptException
	{
		// Blocks until at least one object is queued, then empties the queue into a new list in
		// FIFO order.
		doWait();

		List<T> result = new LinkedList<T>();
		result.addAll(objects);
		objects.clear();
		return result;
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized List<T> drain(long waitTime) throws EventQueueInterruptException
	{
		doWait(waitTime);

		// A timeout yields null, not an empty list.
		if (objects.isEmpty())
		{
			return null;
		}

		List<T> result = new LinkedList<T>();
		result.addAll(objects);
		objects.clear();
		return result;
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized void drainTo(EventQueue<T> otherQueue) throws EventQueueException
	{
		// All-or-nothing: with the other queue at maxDepth 100 and size 90 there is room for 10,
		// so 11 objects throw EventQueueException and nothing moves. Objects are appended in order
		// directly to the other queue's list.
		check(objects.size() <= (otherQueue.getMaxDepth() - otherQueue.size()), "not enough space in other queue.");
		otherQueue.objects.addAll(objects);
		objects.clear();
	}

	////////////////////////////////////////////////////////////////////////
	// misc methods
	////////////////////////////////////////////////////////////////////////
	public synchronized T peek() throws EventQueueException
	{
		// Returns the head without removing it; null when empty.
		return objects.isEmpty() ? null : objects.getFirst();
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized int size()
	{
		// -1 only if the list reference is null.
		return objects != null ? objects.size() : -1;
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized boolean isEmpty()
	{
		return objects.isEmpty();
	}

	////////////////////////////////////////////////////////////////////////
	public synchronized void clear()
	{
		objects.clear();
		// Wakes producers blocked in NOTIFICATION mode waiting for space, along with other
		// waiters.
		notifyAll();

		Trace.logDebug(this, "Queue '" + name + "' cleared.");
	}

	////////////////////////////////////////////////////////////////////////
	// helper methods for synchronized wait loops
	////////////////////////////////////////////////////////////////////////
	private synchronized void doWait() throws EventQueueInterruptException
	{
		// The loop rechecks after every wake-up, since notifyAll also wakes threads whose
		// condition still does not hold.
		while (objects.isEmpty())
		{
			doWaitAndCheck(0);
		}
	}

	////////////////////////////////////////////////////////////////////////
	private synchronized T doWait(Matcher<T> matcher) throws EventQueueInterruptException
	{
		T result;

		// getObject in the condition removes the match as a side effect, so the object is already
		// taken when the loop exits.
		while (objects.isEmpty() || (result = getObject(matcher)) == null)
		{
			doWaitAndCheck(0);
		}

		return result;
	}

	////////////////////////////////////////////////////////////////////////
	private synchronized void doWait(int objectsNumber) throws EventQueueInterruptException
	{
		while (objects.size() < objectsNumber)
		{
			doWaitAndCheck(0);
		}
	}

	////////////////////////////////////////////////////////////////////////
	private synchronized void doWait(long timeout) throws EventQueueInterruptException
	{
		long endTime = System.currentTimeMillis() + timeout;

		// With timeout 0, endTime equals the start time and the loop never runs, so wait(0), which
		// would block with no limit, is not reached and the call returns at once.
		while (objects.isEmpty() && System.currentTimeMillis() < endTime)
		{
			doWaitAndCheck(timeout);
		}
	}

	////////////////////////////////////////////////////////////////////////
	private synchronized T doWait(Matcher<T> matcher, long timeout) throws EventQueueInterruptException
	{
		long endTime = System.currentTimeMillis() + timeout;
		// Stays null if the deadline passes without a match.
		T result = null;

		while ((objects.isEmpty() || (result = getObject(matcher)) == null) && System.currentTimeMillis() < endTime)
		{
			doWaitAndCheck(timeout);
		}

		return result;
	}

	////////////////////////////////////////////////////////////////////////
	private synchronized void doWait(int objectsNumber, long timeout) throws EventQueueInterruptException
	{
		long endTime = System.currentTimeMillis() + timeout;

		if (objects.size() < objectsNumber && System.currentTimeMillis() < endTime)
		{
			doWaitAndCheck(timeout);
		}
	}

	////////////////////////////////////////////////////////////////////////
	private void doWaitAndCheck(long timeout) throws EventQueueInterruptException
	{
		try
		{
			// wait(0) waits with no time limit; wait releases the lock, so callers must hold it.
			wait(timeout);
			// A close() during the wait surfaces here as EventQueueInterruptException.
			checkInterrupted();
		}
		catch (InterruptedException exception)
		{
			// Thread interruption is turned into the same EventQueueInterruptException.
			throwInterruptException(exception);
		}
	}

	////////////////////////////////////////////////////////////////////////
	// workers
	////////////////////////////////////////////////////////////////////////
	private abstract class DeliveryWorker extends Worker
	{
		/**
		 * Volatile because the worker thread reads it in canWork without the queue lock; set by
		 * stopDelayed, cleared in doStop.
		 */
		private volatile boolean delayedStop = false;

		public DeliveryWorker()
		{
			super("EXCH:EventQueue.DeliveryWorker", "Delivers events received by async consumer '" + name + "'.");
		}

		//////////////////////////////////////////////////////////////////////////////
		@Override
		protected boolean canWork()
		{
			// While a delayed stop is pending, work is reported possible only while objects
			// remain.
			return super.canWork() && (!delayedStop || !objects.isEmpty());
		}

		//////////////////////////////////////////////////////////////////////////////
		@Override
		protected boolean hasTasks()
		{
			return !isSuspended && !objects.isEmpty();
		}

		//////////////////////////////////////////////////////////////////////////////
		@Override
		protected void doExecute()
		{
			// Each pass takes objects under the lock, sleeps deliverySpinWait, then calls the
			// listener; objects arriving during the sleep wait for the next pass. Ends when the
			// queue is stopped, suspended or empty.
			while (isStarted() && getDeliveredObjects())
			{
				Utils.sleep(deliverySpinWait);
				processObjects();
			}
		}

		/**
		 * Calls the listener with what getDeliveredObjects took, outside the queue lock, so
		 * producers are not blocked by listener work.
		 */
		protected abstract void processObjects();

		/**
		 * Takes objects under the queue lock; returns false when suspended or empty.
		 */
		protected abstract boolean getDeliveredObjects();

		//////////////////////////////////////////////////////////////////////////////
		@Override
		protected void doStop()
		{
			super.doStop();

			// Clearing delayedStop with notifyAll ends the wait loop in EventQueue.stopDelayed.
			synchronized (EventQueue.this)
			{
				if (delayedStop)
				{
					delayedStop = false;
					EventQueue.this.notifyAll();
				}
			}
		}

		//////////////////////////////////////////////////////////////////////////////
		protected void stopDelayed()
		{
			delayedStop = true;
			doNotify();
		}
	}
	///////////////////////////////////////////////////////////////////////////
	private class AsyncDeliveryWorker extends DeliveryWorker
	{
		/**
		 * Handed from getDeliveredObjects to processObjects on the worker thread, one object per
		 * pass.
		 */
		private T deliveredObject = null;

		//////////////////////////////////////////////////////////////////////////////
		@Override
		protected void processObjects()
		{
			listener.onObject(deliveredObject);
		}

		//////////////////////////////////////////////////////////////////////////////
		@Override
		protected boolean getDeliveredObjects()
		{
			synchronized (EventQueue.this)
			{
				if (isSuspended || objects.isEmpty())
				{
					return false;
				}

				deliveredObject = objects.removeFirst();
				return true;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	private class AsyncPacedDeliveryWorker extends DeliveryWorker
	{
		/**
		 * Whole-queue batch taken in one pass.
		 */
		private List<T> deliveredObjects;

		//////////////////////////////////////////////////////////////////////////////
		@Override
		protected void processObjects()
		{
			for (T object : deliveredObjects)
			{
				listener.onObject(object);
			}
		}

		//////////////////////////////////////////////////////////////////////////////
		@Override
		protected boolean getDeliveredObjects()
		{
			synchronized (EventQueue.this)
			{
				if (isSuspended || objects.isEmpty())
				{
					return false;
				}

				// Copies every queued object and installs a fresh list, so three queued objects
				// reach the listener as one batch of three in order while producers fill the new
				// list.
				deliveredObjects = new ArrayList<>(objects);
				objects = new LinkedList<>();
				return true;
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////
	private void createDeliveryWorker()
	{
		// Any mode other than ASYNC_PACED, that is ASYNC, gets the one-object-per-pass worker.
		deliveryWorker = deliveryMode == DeliveryMode.ASYNC_PACED ? new AsyncPacedDeliveryWorker() : new AsyncDeliveryWorker();
	}

	////////////////////////////////////////////////////////////////////////
	// helper methods
	////////////////////////////////////////////////////////////////////////
	private boolean processMaxDepth() throws EventQueueException
	{
		if (maxDepth > 0)
		{
			// Runs with the queue lock held by enqueue.
			switch (flowControlMode)
			{
				case EXCEPTION:
					// With maxDepth 100, size 100 throws; at size 99 the object is accepted,
					// reaching 100.
					check(objects.size() < maxDepth, "max depth was reached.");
					return true;

				// No limit: the object is always accepted.
				case EVENT_CACHE:
					return true;

				case DROP:
					// false makes enqueue drop the object silently.
					return objects.size() < maxDepth;

				case NOTIFICATION:
					// Without a listener registered by this thread, NOTIFICATION behaves like
					// EXCEPTION.
					if (notificationListeners.get(Thread.currentThread().getId()) == null)
					{
						check(objects.size() < maxDepth, "max depth was reached.");
					}
					else
					{
						if (objects.size() >= maxDepth)
						{
							// Signals OVERFLOW, then waits on the queue monitor, releasing the
							// lock, until depth falls below maxDepth; a close() during the wait
							// throws EventQueueInterruptException. UNDERFLOW follows once space is
							// available.
							notificationListeners.get(Thread.currentThread().getId()).onNotification(NotificationType.DEPTH_THRESHOLD_OVERFLOW);

							while (objects.size() < maxDepth)
							{
								doWaitAndCheck(0);
							}

							notificationListeners.get(Thread.currentThread().getId()).onNotification(NotificationType.DEPTH_THRESHOLD_UNDERFLOW);
						}
					}

					return true;

				default:
					// All four FlowControlMode values have cases above, so this is reached only
					// for a constant without a case.
					throw new RuntimeException("Invalid FlowControlMode!");
			}
		}

		return true;
	}

	////////////////////////////////////////////////////////////////////////
	private T getObject(Matcher<T> matcher)
	{
		// Scans in FIFO order and removes the first match through the iterator; the caller must
		// hold the queue lock.
		Iterator<T> iterator = objects.iterator();

		while (iterator.hasNext())
		{
			T object = iterator.next();

			if (matcher.matches(object))
			{
				iterator.remove();
				return object;
			}
		}

		return null;
	}

	////////////////////////////////////////////////////////////////////////
	// checkups
	////////////////////////////////////////////////////////////////////////
	private void checkStarted() throws IllegalQueueStateException
	{
		if (!isStarted)
		{
			throw new IllegalQueueStateException("Queue '" + name + "' is not started.");
		}
	}

	////////////////////////////////////////////////////////////////////////
	private void checkStopped() throws IllegalQueueStateException
	{
		if (isStarted)
		{
			throw new IllegalQueueStateException("Queue '" + name + "' is not stopped.");
		}
	}

	////////////////////////////////////////////////////////////////////////
	private void checkOpened() throws IllegalQueueStateException
	{
		if (!isOpened)
		{
			throw new IllegalQueueStateException("Queue '" + name + "' is not opened.");
		}
	}

	////////////////////////////////////////////////////////////////////////
	private void checkClosed() throws IllegalQueueStateException
	{
		if (isOpened)
		{
			throw new IllegalQueueStateException("Queue '" + name + "' is opened.");
		}
	}

	////////////////////////////////////////////////////////////////////////
	private void checkInterrupted() throws EventQueueInterruptException
	{
		// Tests only the opened flag: it reports a closed queue, not a thread interrupt.
		if (!isOpened)
		{
			throw new EventQueueInterruptException("Queue '" + name + "' is closed.");
		}
	}

	////////////////////////////////////////////////////////////////////////
	private void check(boolean condition, String message) throws EventQueueException
	{
		if (!condition)
		{
			throwException(message);
		}
	}

	////////////////////////////////////////////////////////////////////////
	private void throwException(String message) throws EventQueueException
	{
		throw new EventQueueException("Queue '" + name + "': " + message);
	}

	////////////////////////////////////////////////////////////////////////
	private void throwException(String message, Throwable cause) throws EventQueueException
	{
		throw new EventQueueException("Queue '" + name + "': " + message, cause);
	}

	////////////////////////////////////////////////////////////////////////
	private void throwInterruptException(Throwable cause) throws EventQueueInterruptException
	{
		// Names the current thread in the message.
		throw new EventQueueInterruptException("Thread '" + Thread.currentThread() + "' interrupted.");
	}

	////////////////////////////////////////////////////////////////////////

}
