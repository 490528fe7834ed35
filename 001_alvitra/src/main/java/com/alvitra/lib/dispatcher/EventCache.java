package com.alvitra.lib.dispatcher;

import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.enums.CacheThresholdAction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for event caches implementations.
 * 
 * Event cache is an object which is used for local storing 
 * (caching) of certain number of events matched the event filter.
 * 
 * Cache implements the mechanisms of storing of matching events 
 * and reacting on queue threshold conditions.
 * 
 */
public abstract class EventCache extends CloneableDataObject {
	
//================================================================================
//	Constants
//================================================================================

	/** Default max size */
	public static final int DEFAULT_MAX_SIZE = 1000;
	
//================================================================================
//	Fields
//================================================================================
	
	/** Event filter */
	Filter filter;
	/** Event filter string */
	String eventFilter;
	/** Max size */
	int maxSize = DEFAULT_MAX_SIZE;
	/** Events queue */
	transient LinkedList events;
	
//================================================================================
//	Constructors
//================================================================================
	
	/**
	 * Creates new event cache.
	 * 
	 * @param eventFilter  - event filter
	 * @param maxSize      - cache max size
	 * @param createQueue  - indicator shows whether events queue should be created
	 * 
	 * @throws EventDispatcherException
	 */
	EventCache(Filter eventFilter, int maxSize, boolean createQueue) throws EventDispatcherException {
		// Rejects zero and negative sizes before any field is set.
		checkMaxSize(maxSize);
		this.filter = eventFilter;
		// The filter string is kept because the filter object itself is not serialized;
		// readResolve rebuilds the filter from it. A null filter throws here.
		this.eventFilter = filter.toString();
		this.maxSize = maxSize;
		// When no queue is requested, events stays null until initQueue runs, and getSize,
		// getEvents and clear would fail until then.
		if (createQueue) {
			this.events = new LinkedList();
		}
	}

	/**
	 * Initializes events queue.
	 */
	protected void initQueue() {
		events = new LinkedList();
	}
	
//================================================================================
//	EventCache interface methods
//================================================================================

	/**
	 * Gets event filter.
	 */
	public Filter getEventFilter() {
		return filter;
	}
	
	/**
	 * Gets max size.
	 */
	public int getMaxSize() {
		return maxSize;
	}
	
	/**
	 * Sets max size.
	 * 
	 * @param maxSize - new max size
	 * 
	 * @throws EventDispatcherException
	 */
	public synchronized void setMaxSize(int maxSize) throws EventDispatcherException {
		checkMaxSize(maxSize);
		if (this.maxSize != maxSize) {
			this.maxSize = maxSize;
			if (events != null && maxSize < events.size()) {
				removeRedundantEvents(events.size() - maxSize);
			}
		}
	}
	
	/**
	 * Checks validity of the specified max size.
	 * 
	 * @param maxSize - max size to be checked
	 * 
	 * @throws EventDispatcherException
	 */
	private static void checkMaxSize(int maxSize) throws EventDispatcherException {
		if (maxSize <= 0) {
			throw new EventDispatcherException("Max size must be positive.");
		}
	}

	/**
	 * Gets cache threshold action policy.
	 * 
	 * @return cache threshold action policy as it's defined in <tt>CacheThresholdAction</tt>
	 * 
	 * @see com.alvitra.sdo.enums.CacheThresholdAction
	 */
	public abstract CacheThresholdAction getThresholdAction();
	
	/**
	 * Adds event.
	 * 
	 * @param event - event to be added
	 */
	abstract void addEvent(Object event);
	
	/**
	 * Gets current number of events.
	 */
	public int getSize() {
		return events.size();
	}
	
	/**
	 * Gets events.
	 */
	public synchronized List getEvents() {
		// Returns a copy, so callers can iterate it without holding the lock.
		return new ArrayList(events);
	}
	
	/**
	 * Clears cached events.
	 */
	public synchronized void clear() {
		events.clear();
	}

	/**
	 * Removes redundant events.
	 * 
	 * @param redundantEventsNumber - number of redundant events
	 */
	abstract void removeRedundantEvents(int redundantEventsNumber);
	
//================================================================================
//	Serialization implementation
//================================================================================

	private Object writeReplace() {
		EventCache clone = (EventCache)clone();
		clone.filter = null;
		return clone;
	}
	
	/**
	 * Rebuilds the filter from its string. The restored cache starts with an empty queue, since
	 * events are transient.
	 */
	private Object readResolve() throws FilterFormatException {
		filter = new Filter(eventFilter);
		events = new LinkedList();
		return this;
	}
}
