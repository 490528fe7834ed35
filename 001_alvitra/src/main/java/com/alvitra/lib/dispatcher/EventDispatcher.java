package com.alvitra.lib.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.lib.filter.FilterMap;
import com.alvitra.lib.filter.FilterSingleMap;
import com.alvitra.lib.filter.FilterUtils;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.enums.ExceptionStrategy;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Event Dispatcher. Represents framework responsible for registering consumers,
 * filtering and delivering events. Can operate in two modes:
 * <UL>
 * <LI>Active, if started.</LI>
 * <LI>Suspended, if stopped.</LI>
 * </UL>
 */
public class EventDispatcher {

    /**
     * Dispatcher state.
     */
    protected boolean isStarted = false;
    /**
     * All consumers.
     */
    protected EventDispatcherFilterMap allConsumers = new EventDispatcherFilterMap();
    /**
     * Direct consumers.
     */
    protected Map<String, EventConsumerImpl> eventConsumers = new HashMap<>();
    /**
     * Asynchronous consumers.
     */
    protected Map<String, EventAsyncConsumerImpl> eventAsyncConsumers = new HashMap<>();
    /**
     * Request consumers.
     */
    protected Map<String, EventRequestConsumerImpl> eventRequestConsumers = new HashMap<>();
    /**
     * All event caches.
     */
    protected FilterSingleMap<EventCache> allEventCaches = new FilterSingleMap<>();
    /**
     * Event caches.
     */
    protected Map<String, EventCache> eventCaches = new HashMap<>();
    /**
     * Data constraint store.
     */
    protected DataConstraintStore dataConstraintStore = createDataConstraintStore();
    /**
     * Reply consumers.
     */
    protected Map<String, EventConsumerImpl> replyConsumers = new HashMap<>();
    /**
     * Reply suffix allocator.
     */
    protected LongNumberAllocatorSimple replySuffixAllocator = new LongNumberAllocatorSimple();
    /**
     * Protects access to consumer structures.
     */
    protected final Object consumersMutex = new Object();
    /**
     * Protects access to cache structures.
     */
    protected final Object cachesMutex = new Object();
    /**
     * Protects access to consumer and event processings.
     */
    protected final ReadWriteLock eventsLock = new ReentrantReadWriteLock();

    /**
     * Creates Event Dispatcher.
     */
    public EventDispatcher() {
        logDebug("Event Dispatcher created.");
    }

    /**
     * Returns an instance of <I>DataConstraintStore</I> class.
     * 
     * @return An instance of <I>DataConstraintStore</I> class.
     */
    protected DataConstraintStore createDataConstraintStore() {
        return new DataConstraintStore();
    }

    /**
     * Creates a direct consumer.
     * 
     * @param consumerName Name of consumer.
     * @param eventFilter Event filter.
     * @param eventSelector Event selector.
     * @param listener User-defined listener.
     * @return Consumer.
     * @throws EventDispatcherException If failure takes place.
     * @throws FilterFormatException If error of filter format occurs.
     * @throws SelectorFormatException If error of selector format occurs.
     */
    public EventConsumer createConsumer(String consumerName, String eventFilter,
                                        String eventSelector, EventListener listener)
    throws EventDispatcherException, FilterFormatException, SelectorFormatException {

        EventConsumerImpl consumer =
            new EventConsumerImpl(consumerName, eventFilter, eventSelector, listener);
        addDirectConsumer(consumer, false);

        return consumer;
    }

    /**
     * Creates an asynchronous consumer.
     * 
     * @param consumerName Name of consumer.
     * @param eventFilter Event filter.
     * @param eventSelector Event selector.
     * @param listener User-defined listener.
     * @return Consumer.
     * @throws EventDispatcherException If failure takes place.
     * @throws FilterFormatException If error of filter format occurs.
     * @throws SelectorFormatException If error of selector format occurs.
     */
    public EventAsyncConsumer createAsyncConsumer(String consumerName, String eventFilter,
                                                  String eventSelector, EventListener listener)
    throws EventDispatcherException, FilterFormatException, SelectorFormatException {

        EventAsyncConsumerImpl consumer =
            new EventAsyncConsumerImpl(consumerName, eventFilter, eventSelector, listener);
        addAsyncConsumer(consumer, false);

        return consumer;
    }

    /**
     * Creates a request consumer.
     * 
     * @param consumerName Name of consumer.
     * @param listener User-defined listener.
     * @return Consumer.
     * @throws EventDispatcherException If failure takes place.
     */
    public EventRequestConsumer createRequestConsumer(String consumerName,
                                                      RequestListener listener)
    throws EventDispatcherException {

        EventRequestConsumerImpl consumer =
            new EventRequestConsumerImpl(consumerName, listener);
        addRequestConsumer(consumer);

        return consumer;
    }

    /**
     * Drops a direct consumer.
     */
    public void dropConsumer(String consumerName) {
        // This removal is not done under consumersMutex, unlike the registration it undoes.
        // Dropping a name that is not present does nothing.
        EventConsumerImpl consumer = eventConsumers.remove(consumerName);
        if (consumer != null) {
            removeConsumer(consumer);
        }
    }

    /**
     * Drops an asynchronous consumer.
     */
    public void dropAsyncConsumer(String consumerName) {
        EventAsyncConsumerImpl consumer = eventAsyncConsumers.remove(consumerName);
        if (consumer != null) {
            // The asynchronous consumer is stopped before it leaves the registry.
            consumer.stop();
            removeConsumer(consumer);
        }
    }

    /**
     * Drops a request consumer.
     */
    public void dropRequestConsumer(String consumerName) {
        // Request consumers are never put in allConsumers, so removing the name from this map is
        // all that is needed.
        eventRequestConsumers.remove(consumerName);
    }

    /**
     * Gets a direct consumer.
     * 
     * @param consumerName Name of consumer.
     * @return The consumer or <I>null</I> if not found.
     */
    public EventConsumer getConsumer(String consumerName) {
        return eventConsumers.get(consumerName);
    }

    /**
     * Gets an asynchronous consumer.
     * 
     * @param consumerName Name of consumer.
     * @return The consumer or <I>null</I> if not found.
     */
    public EventAsyncConsumer getAsyncConsumer(String consumerName) {
        return eventAsyncConsumers.get(consumerName);
    }

    /**
     * Gets a request consumer.
     * 
     * @param consumerName Name of consumer.
     * @return The consumer or <I>null</I> if not found.
     */
    public EventRequestConsumer getRequestConsumer(String consumerName) {
        return eventRequestConsumers.get(consumerName);
    }

    /**
     * Indicates exists or not a direct consumer.
     */
    public boolean existsConsumer(String consumerName) {
        return eventConsumers.containsKey(consumerName);
    }

    /**
     * Indicates exists or not an asynchronous consumer.
     */
    public boolean existsAsyncConsumer(String consumerName) {
        return eventAsyncConsumers.containsKey(consumerName);
    }

    /**
     * Indicates exists or not a request consumer.
     */
    public boolean existsRequestConsumer(String consumerName) {
        return eventRequestConsumers.containsKey(consumerName);
    }

    /**
     * Gets list of direct consumers.
     * 
     * @return List of direct consumers.
     */
    public List<EventConsumer> getConsumers() {
        synchronized (consumersMutex) {
            return new ArrayList(eventConsumers.values());
        }
    }

    /**
     * Gets list of asynchronous consumers.
     * 
     * @return List of asynchronous consumers.
     */
    public List<EventAsyncConsumer> getAsyncConsumers() {
        synchronized (consumersMutex) {
            return new ArrayList(eventAsyncConsumers.values());
        }
    }

    /**
     * Gets list of request consumers.
     * 
     * @return List of request consumers.
     */
    public List<EventRequestConsumer> getRequestConsumers() {
        synchronized (consumersMutex) {
            return new ArrayList(eventRequestConsumers.values());
        }
    }

    /**
     * Adds an event cache.
     * 
     * @param eventFilter Event filter.
     * @param maxSize Max size.
     * @param thresholdAction Cache threshold action.
     * @throws EventDispatcherException If failure takes place.
     * @throws FilterFormatException If error of filter format occurs.
     */
    public void addEventCache(String eventFilter, int maxSize, CacheThresholdAction thresholdAction)
    throws EventDispatcherException, FilterFormatException {

        addEventCache(createEventCache(new Filter(eventFilter), maxSize, thresholdAction, true));
    }

    /**
     * Creates an event cache.
     * 
     * @param eventFilter Event filter.
     * @param maxSize Max size.
     * @param thresholdAction Cache threshold action.
     * @throws EventDispatcherException If failure takes place.
     */
    protected static EventCache createEventCache(Filter eventFilter, int maxSize,
                                                 CacheThresholdAction thresholdAction,
                                                 boolean createQueue)
    throws EventDispatcherException {

        EventCache cache = null;

        // Only the two discard policies are supported. Any other action fails with an unchecked
        // exception, not an EventDispatcherException.
        switch (thresholdAction) {
            case LRE_DISCARD: cache = new LREDiscardEventCache(eventFilter, maxSize, createQueue);
                              break;
            case MRE_DISCARD: cache = new MREDiscardEventCache(eventFilter, maxSize, createQueue);
                              break;
            default: throw new RuntimeException("Invalid CacheThresholdAction!");
        }

        return cache;
    }

    protected static void initQueue(EventCache eventCache) {
        eventCache.initQueue();
    }

    /**
     * Removes an event cache.
     * 
     * @param eventFilter Event filter.
     * @throws FilterFormatException If error of filter format occurs.
     */
    public void removeEventCache(String eventFilter) throws FilterFormatException {
        removeEventCache(new Filter(eventFilter));
    }

    /**
     * Removes an event cache by filter.
     * 
     * @param eventFilter Event filter.
     */
    protected void removeEventCache(Filter eventFilter) {
        synchronized (cachesMutex) {
            // The cache is looked up by the filter's string form. Only a cache that was found is
            // cleared and removed from the filter map.
            EventCache eventCache = eventCaches.remove(eventFilter.toString());
            if (eventCache != null) {
                eventCache.clear();
                allEventCaches.remove(eventFilter);
            }
        }
    }

    /**
     * Gets an event cache by filter.
     * 
     * @param eventFilter Event filter.
     * @return An event cache. <I>null</I>, if cache is not found.
     * @throws FilterFormatException If error of filter format occurs.
     */
    public EventCache getEventCache(String eventFilter) throws FilterFormatException {
        synchronized (cachesMutex) {
            return allEventCaches.getByFilter(eventFilter);
        }
    }

    /**
     * Gets list of registered event caches.
     * 
     * @return List of event caches.
     */
    public List<EventCache> getEventCaches() {
        synchronized (cachesMutex) {
            return new ArrayList(eventCaches.values());
        }
    }

    /**
     * Raises an event.
     * 
     * @param event SDO representing event.
     * @throws EventDispatcherException If error of event dispatcher occurs.
     * @throws EventException If error kind of event processing occurs.
     */
    public void raiseEvent(ImmutableEventDatagram event)
    throws EventDispatcherException, EventException {

        checkState();
        // Many raisers can hold the read lock at once. Only the cached-event replay in
        // processCachedEvents takes the write lock, so a replay and a live delivery never overlap.
        eventsLock.readLock().lock();
        try {
            deliverEvent(event);
            // The event is cached only after it has been delivered, and only if it is durable. If
            // a listener aborts delivery with an exception, the event is not cached at all.
            if (event.getDurable()) addEventToCaches(event);
        } finally {
            eventsLock.readLock().unlock();
        }
    }

    /**
     * Makes a request to a request consumer.
     * 
     * @param consumer Request consumer.
     * @param request Request event.
     * @param timeout Timeout to wait for the result.
     * @return An event representing the request result.
     * @throws EventDispatcherException If error of event dispatcher occurs.
     * @throws RequestException If error of request handling occurs.
     */
    public ImmutableEventDatagram raiseRequest(EventRequestConsumer consumer,
                                               ImmutableEventDatagram request,
                                               long timeout)
    throws EventDispatcherException, RequestException {

        checkState();
        if (consumer instanceof EventRequestConsumerImpl &&
            eventRequestConsumers.containsKey(consumer.getName())) {
            return ((EventRequestConsumerImpl) consumer).processRequest(request, timeout);
        } else {
            throw new EventDispatcherException("Request consumer not found.");
        }
    }

    /**
     * Raise a request. Only the <I>AUCTION</I> strategy for request distribution is supported.
     * The single reply is returned.
     * 
     * @param request Request event.
     * @param distributionStrategy Request distribution strategy.
     * @param matchStrategy Strategy of matching between the request and the reply.
     * @param timeout Timeout to wait for reply.
     * @return Reply event.
     * @throws EventDispatcherException If error of event dispatcher occurs.
     * @throws EventException If error kind of event processing occurs.
     */
    public ImmutableEventDatagram raiseRequest(EventDatagram request,
                                               RequestDistributionStrategy distributionStrategy,
                                               ReplyMatchStrategy matchStrategy,
                                               long timeout)
    throws EventDispatcherException, EventException {

        checkState();
        // A reply consumer must be registered before the request is delivered. Otherwise a reply
        // sent synchronously from inside a request listener would arrive before anyone is
        // listening and be lost.
        ReplyConsumer replyConsumer = createReplyConsumer(request, matchStrategy);
        addReplyConsumer(replyConsumer);
        try {
            raiseRequest(request, distributionStrategy);
            // A timeout of zero or less becomes 0, which for Object.wait means waiting with no
            // time limit. A notify that fires before this wait starts is not lost, because doWait
            // checks replyEvent first.
            replyConsumer.doWait((timeout > 0) ? timeout : 0);
        } catch (InterruptedException error) {
            removeReplyConsumer(replyConsumer);
            throw new EventDispatcherException("Waiting of reply interrupted.");
        } catch (EventDispatcherException error) {
            removeReplyConsumer(replyConsumer);
            throw error;
        }
        // A null replyEvent after the wait is reported as a timeout. This also covers a spurious
        // wakeup, because doWait does not loop.
        removeReplyConsumer(replyConsumer);

        // Reading replyEvent here outside the monitor is acceptable only because doWait is
        // synchronized, and the write made under doNotify happens before that monitor is released.
        if (replyConsumer.replyEvent == null)
            throw new EventDispatcherException("Reply timeout expired.");
        else return replyConsumer.replyEvent;
    }

    /**
     * Creates a domain constraint.
     */
    public DomainConstraint createDomainConstraint(String name, String description,
                                                   Set<Object> values)
    throws EventDispatcherException {

        return dataConstraintStore.createDomain(name, description, values);
    }

    /**
     * Drops a domain constraint.
     */
    public void dropDomainConstraint(String name) {
        dataConstraintStore.dropDomain(name);
    }

    /**
     * Gets a domain constraint.
     */
    public DomainConstraint getDomainConstraint(String name) {
        return dataConstraintStore.getDomain(name);
    }

    /**
     * Gets list of domain constraints.
     */
    public List<DomainConstraint> getDomainConstraints() {
        return dataConstraintStore.getDomains();
    }

    /**
     * Creates a range constraint.
     */
    public RangeConstraint createRangeConstraint(String name, String description,
                                                 Object minValue, Object maxValue)
    throws EventDispatcherException {

        return dataConstraintStore.createRange(name, description, minValue, maxValue);
    }

    /**
     * Drops a range constraint.
     */
    public void dropRangeConstraint(String name) {
        dataConstraintStore.dropRange(name);
    }

    /**
     * Gets a range constraint.
     */
    public RangeConstraint getRangeConstraint(String name) {
        return dataConstraintStore.getRange(name);
    }

    /**
     * Gets list of range constraints.
     */
    public List<RangeConstraint> getRangeConstraints() {
        return dataConstraintStore.getRanges();
    }

    /**
     * Starts dispatcher.
     */
    public void start() {
        synchronized (consumersMutex) {
            // start and stop are idempotent: asynchronous consumers are started or stopped only
            // when the state actually changes.
            if (!isStarted) {
                eventAsyncConsumers.values().forEach(consumer -> consumer.start());
                isStarted = true;
            }
        }
        logDebug("Event Dispatcher started.");
    }

    /**
     * Stops dispatcher.
     */
    public void stop() {
        synchronized (consumersMutex) {
            if (isStarted) {
                // The flag is cleared before the asynchronous consumers are stopped, so checkState
                // rejects new raises while shutdown is underway.
                isStarted = false;
                eventAsyncConsumers.values().forEach(consumer -> consumer.stop());
            }
        }
        logDebug("Event Dispatcher stopped.");
    }

    /**
     * Removes all dispatcher registrations and structures. Available in stopped state only!
     */
    public void clear() throws EventDispatcherException {
        synchronized (consumersMutex) {
            // Clearing is allowed only while stopped, so no delivery can see partly emptied
            // registries. The reply suffix allocator is reset as well, so suffix numbers can
            // repeat after a clear.
            if (!isStarted) {
                allConsumers.clear();
                eventConsumers.clear();
                eventAsyncConsumers.clear();
                eventRequestConsumers.clear();
                allEventCaches.clear();
                eventCaches.clear();
                replyConsumers.clear();
                replySuffixAllocator.clear();
            }
            else throw new EventDispatcherException(
                "Illegal attempt to clear the non-stopped dispatcher.");
        }
        logDebug("Event Dispatcher cleared.");
    }

    /**
     * Resets dispatcher.
     */
    public void reset() throws EventDispatcherException {
        synchronized (consumersMutex) {
            // stop, clear and start each take consumersMutex again, which works because the lock
            // is reentrant. Holding it across all three keeps other registrations from slipping in
            // between them.
            stop();
            clear();
            start();
        }
    }

    /**
     * Adds a direct consumer.
     * 
     * @param consumer Consumer.
     * @param isSystem TRUE - system consumer, FALSE - user consumer.
     * @throws EventDispatcherException If failure takes place.
     */
    protected void addDirectConsumer(EventConsumerImpl consumer, boolean isSystem)
    throws EventDispatcherException {

        synchronized (consumersMutex) {
            checkUniqueness(consumer.getName());
            putDirectConsumer(consumer);
        }

        // The cache replay runs outside consumersMutex, because replay takes the events write lock
        // and calls listener code. The consumer is already registered here but not yet ready, so
        // live events are skipped until the replay finishes.
        processCachedEvents(consumer);
    }

    /**
     * Adds an asynchronous consumer.
     * 
     * @param consumer Consumer.
     * @param isSystem TRUE - system consumer, FALSE - user consumer.
     * @throws EventDispatcherException If failure takes place.
     */
    protected void addAsyncConsumer(EventAsyncConsumerImpl consumer, boolean isSystem)
    throws EventDispatcherException {

        synchronized (consumersMutex) {
            checkUniqueness(consumer.getName());
            putAsyncConsumer(consumer);
        }

        processCachedEvents(consumer);
    }

    /**
     * Adds a request consumer.
     * 
     * @param consumer Consumer.
     * @throws EventDispatcherException If failure takes place.
     */
    protected void addRequestConsumer(EventRequestConsumerImpl consumer)
    throws EventDispatcherException {
        synchronized (consumersMutex) {
            checkUniqueness(consumer.getName());
            putRequestConsumer(consumer);
        }
    }

    /**
     * Names are unique across the direct, asynchronous and request maps together. Callers hold
     * consumersMutex so the check and the put that follows happen as one step.
     */
    protected void checkUniqueness(String consumerName) throws EventDispatcherException {
        if (eventConsumers.containsKey(consumerName) ||
            eventAsyncConsumers.containsKey(consumerName) ||
            eventRequestConsumers.containsKey(consumerName)) {
            throw new EventDispatcherException("Consumer '" + consumerName + "' already exists.");
        }
    }

    /**
     * Puts a direct consumer to registry.
     * 
     * @param consumer Consumer.
     */
    protected void putDirectConsumer(EventConsumerImpl consumer) {
        synchronized (consumersMutex) {
            allConsumers.putConsumer(consumer);
            eventConsumers.put(consumer.getName(), consumer);
        }
    }

    /**
     * Puts an asynchronous consumer to registry.
     * 
     * @param consumer Consumer.
     */
    protected void putAsyncConsumer(EventAsyncConsumerImpl consumer) {
        synchronized (consumersMutex) {
            allConsumers.putConsumer(consumer);
            eventAsyncConsumers.put(consumer.getName(), consumer);
        }
    }

    /**
     * Puts a request consumer to registry.
     * 
     * @param consumer Consumer.
     */
    protected void putRequestConsumer(EventRequestConsumerImpl consumer) {
        synchronized (consumersMutex) {
            eventRequestConsumers.put(consumer.getName(), consumer);
        }
    }

    protected void processCachedEvents(EventConsumerImpl consumer) {
        processCachedEvents(consumer, getCachedEvents(consumer.eventFilter));
    }

    protected void processCachedEvents(EventConsumerImpl consumer,
                                       List<ImmutableEventDatagram> cachedEvents) {

        if (cachedEvents != null && !cachedEvents.isEmpty()) {
            // The write lock waits for any raiseEvent calls in progress, since those hold the read
            // lock, and holds off new ones until the replay ends. The consumer therefore sees its
            // cached events before it sees any new live event.
            eventsLock.writeLock().lock();
            try {
                for (ImmutableEventDatagram event : cachedEvents) {
                    try {
                        consumer.processEvent(event);
                    } catch (Throwable error) {
                        logExceptionNonBroadcast(error);
                        logErrorNonBroadcast(
                            "Processing cached event [" +
                            event.getEventId() + "] failed.");
                    }
                }
            } finally {
                eventsLock.writeLock().unlock();
            }
        }
        // setReady is called even when there are no cached events or when replaying some of them
        // failed. If it were skipped, the consumer would never match an event, because
        // EventProcessor.matches requires isReady.
        setReady(consumer);
    }

    protected void setReady(EventConsumerImpl consumer) {
        consumer.setReady();
    }

    /**
     * Adds an event cache.
     * 
     * @param cache Event cache.
     * @throws EventDispatcherException If failure takes place.
     */
    protected void addEventCache(EventCache cache) throws EventDispatcherException {
        synchronized (cachesMutex) {
            // Duplicates are detected by the filter string key of eventCaches. allEventCaches is
            // keyed by the parsed filter and is kept in step by doAddEventCache.
            if (eventCaches.containsKey(cache.eventFilter))
                throw new EventDispatcherException(
                    "Event cache '" + cache.eventFilter + "' already exists.");
            doAddEventCache(cache);
        }
    }

    /**
     * Adds an event cache.
     * 
     * @param cache Event cache.
     */
    protected void doAddEventCache(EventCache cache) {
        synchronized (cachesMutex) {
            allEventCaches.put(cache.filter, cache);
            eventCaches.put(cache.eventFilter, cache);
        }
    }

    /**
     * Collects cached events matching hierarchical filter.
     * 
     * @param filter Hierarchical filter.
     * @param result List receiving the matching events.
     */
    protected void getCachedEvents(CompositeFilter filter, List<ImmutableEventDatagram> result) {
        synchronized (cachesMutex) {
            List<ImmutableEventDatagram> cachedEvents;
            Map.Entry<String, EventCache> cacheEntry;
            for (Iterator<Map.Entry<String, EventCache>> it = eventCaches.entrySet().iterator();
                 it.hasNext();) {
                cacheEntry = it.next();
                // Every cache is scanned, and each event id is matched against the consumer's
                // filter. If several caches match, an event held in more than one of them is
                // returned once for each cache.
                cachedEvents = cacheEntry.getValue().events;

                result.addAll(
                    cachedEvents.stream().filter(
                        event -> FilterUtils.matches(event.getEventId(), filter)
                    ).collect(Collectors.toList()));
            }
        }
    }

    protected List<ImmutableEventDatagram> getCachedEvents(CompositeFilter filter) {
        List<ImmutableEventDatagram> result = new ArrayList<>();
        getCachedEvents(filter, result);
        return result;
    }

    /**
     * Removes a consumer from all-consumers registry.
     * 
     * @param consumer Consumer.
     */
    protected void removeConsumer(EventConsumerImpl consumer) {
        synchronized (consumersMutex) {
            allConsumers.removeConsumer(consumer);
        }
    }

    /**
     * Delivers event to the consumers of the dispatcher.
     * 
     * @throws EventException If failure takes place.
     */
    protected void deliverEvent(ImmutableEventDatagram event) throws EventException {
        doDeliverEvent(event, getConsumers(event));
    }

    /**
     * Gets consumers matching the event.
     * 
     * @param event Event.
     */
    protected Collection<EventConsumerImpl> getConsumers(ImmutableEventDatagram event) {
        synchronized (consumersMutex) {
            return allConsumers.get(event.getEventId());
        }
    }

    /**
     * Delivers event to consumers.
     * 
     * @param event Event.
     * @param consumers Consumers.
     * @throws EventException If failure takes place.
     */
    protected void doDeliverEvent(ImmutableEventDatagram event,
                                  Collection<EventConsumerImpl> consumers)
    throws EventException {

        // A null consumer collection means no consumer matched, so nothing is delivered.
        if (consumers != null) doDeliverEvent(event, consumers, createEventProcessor());
    }

    /**
     * Delivers event to consumers using event processor.
     */
    protected void doDeliverEvent(ImmutableEventDatagram event,
                                  Collection<EventConsumerImpl> consumers,
                                  EventProcessor processor)
    throws EventException {

        // Consumers are delivered in two passes: asynchronous consumers first, then direct ones. A
        // direct listener that throws under ABORT then ends delivery only for the direct consumers
        // after it, while every asynchronous consumer has already been handed the event.
        List<EventConsumerImpl> directConsumers = new ArrayList<>();

        // process asynchronous consumers
        for (EventConsumerImpl consumer : consumers) {
            if (consumer instanceof EventAsyncConsumerImpl) {
                processor.process(consumer, event);
            } else {
                directConsumers.add(consumer);
            }
        }

        // process synchronous consumers
        for (EventConsumerImpl consumer : directConsumers) {
            processor.process(consumer, event);
        }
    }

    /**
     * This single processor instance is shared by every delivery. The exception strategy it caches
     * therefore persists across events and threads once the first failure has set it.
     */
    private final EventProcessor DEFAULT_EVENT_PROCESSOR = new EventProcessor();

    /**
     * Returns event processor to deliver an event.
     */
    protected EventProcessor createEventProcessor() {
        return DEFAULT_EVENT_PROCESSOR;
    }

    public class EventProcessor {
        protected ExceptionStrategy exceptionStrategy = null;

        protected EventProcessor() { }

        protected void process(EventConsumerImpl consumer, ImmutableEventDatagram event)
        throws EventException {
            try {
                // Each consumer receives its own clone of the event, so one listener's changes are
                // not seen by other consumers or by the caches that receive the event after
                // delivery. A consumer that is not yet ready is skipped, so it does not get live
                // events while its cached events are still being replayed.
                if (matches(consumer, event)) consumer.processEvent(event.clone());
            } catch (EventException error) {
                // The strategy is looked up once per processor and then kept in the field, so
                // every later failure that processor handles uses the same strategy.
                if (exceptionStrategy == null) exceptionStrategy = getExceptionStrategy(event);
                // The default processor always returns ABORT, so the first listener's
                // EventException ends the delivery loop and reaches the caller of raiseEvent.
                // Under CHAIN and IGNORE the error is only logged and delivery goes on.
                switch (exceptionStrategy) {
                    case ABORT: throw error;
                    case CHAIN:
                    case IGNORE: logException(error);
                                 logError("Exception was thrown by synchronous listener. " +
                                          "It will not be thrown further (ExceptionStrategy.IGNORE).");
                                 break;
                }
            } catch (EventDispatcherException eventDispatchError) {
                // Dispatcher errors raised inside a listener are never passed to the caller. They
                // go to processException, which does nothing unless a subclass overrides it.
                processException(eventDispatchError, event);
            } catch (Throwable error) {
                logException(error);
                logError("Delivery of event [" + event.getEventId() + "] failed.");
            }
        }

        protected boolean matches(EventConsumerImpl consumer, ImmutableEventDatagram event) {
            return consumer.isReady() && consumer.matches(event);
        }

        protected ExceptionStrategy getExceptionStrategy(ImmutableEventDatagram event) {
            return ExceptionStrategy.ABORT;
        }
    }

    /**
     * Handles dispatcher errors raised during delivery. Does nothing by default.
     */
    protected void processException(EventDispatcherException error, ImmutableEventDatagram event) {
    }

    /**
     * Adds event to caches.
     */
    protected void addEventToCaches(ImmutableEventDatagram event) {
        synchronized (cachesMutex) {
            // An event is added to every cache whose filter matches its id, under cachesMutex so
            // it cannot race with adding or removing a cache.
            List<EventCache> caches = allEventCaches.get(event.getEventId());
            if (caches != null) {
                for (EventCache cache : caches) cache.addEvent(event);
            }
        }
    }

    protected static List getCachedEvents(EventCache cache) {
        return cache.events;
    }

    protected static void addEventToCache(Object event, EventCache eventCache) {
        eventCache.addEvent(event);
    }

    /**
     * Creates reply consumer.
     */
    protected ReplyConsumer createReplyConsumer(EventDatagram request,
                                                ReplyMatchStrategy matchStrategy)
    throws EventDispatcherException {

        ReplyConsumer consumer = null;
        // An unknown match strategy fails with an unchecked exception before a suffix is allocated
        // or the request is changed.
        switch (matchStrategy) {
            case REPLY_TO:
                consumer = createReplyConsumerInstance(request);
                break;
            case REPLY_WITH_CORRELATION_ID:
                consumer = createReplyConsumerWithCorrelationIdInstance(request);
                break;
            default: throw new RuntimeException("Invalid EventMatchStrategy!");
        }
        return consumer;
    }

    /**
     * Returns reply consumer.
     */
    protected ReplyConsumer createReplyConsumerInstance(EventDatagram request)
    throws EventDispatcherException {
        return new ReplyConsumer(request);
    }

    /**
     * Returns reply consumer.
     */
    protected ReplyConsumer createReplyConsumerWithCorrelationIdInstance(EventDatagram request)
    throws EventDispatcherException {
        return new ReplyWithCorrelationIdConsumer(request);
    }

    /**
     * Represents consumer of replies.
     */
    public class ReplyConsumer
    implements NamedObject {

        /**
         * Consumer.
         */
        protected transient EventConsumerImpl underlyingConsumer;
        /**
         * Reply suffix.
         */
        protected transient String replySuffix;
        /**
         * Waiting event.
         */
        protected transient ImmutableEventDatagram replyEvent;

        protected ReplyConsumer(EventDatagram request) throws EventDispatcherException {
            // checkRequest runs before the suffix is allocated and before the request is changed.
            // If it rejects the request, no suffix number is taken and replyTo is left untouched.
            checkRequest(request);

            replySuffix =
                getReplySuffix(replySuffixAllocator.getNumber());

            try {
                // A replyTo value already on the request is kept. Only a missing one is set to
                // "e.reply." plus the allocated suffix; for example, suffix 7 gives "e.reply.7".
                // The underlying consumer then filters on whichever address the request ended up
                // with.
                request.setReplyTo(
                    (request.getReplyTo() != null) ? request.getReplyTo() :
                        "e.reply." + replySuffix
                );
            } catch (SDOFormatException error) {
                throw new EventDispatcherException(
                    "Creation of reply consumer failed.", error);
            }

            underlyingConsumer =
                createUnderlyingReplyConsumer(
                    "ReplyConsumer$" + replySuffix,
                    request.getReplyTo(),
                    new ReplyListener()
                );
        }

        public String getName() {
            return underlyingConsumer.getName();
        }

        public void setName(String name) {
            underlyingConsumer.setName(name);
        }

        public ImmutableEventDatagram getReplyEvent() {
            return replyEvent;
        }

        protected void checkRequest(EventDatagram request) throws EventDispatcherException { }

        /**
         * Only the first reply that passes checkReceivedEvent is kept. Later replies are ignored,
         * so notify wakes the waiter at most once.
         */
        protected synchronized void doNotify(ImmutableEventDatagram event) {
            if (replyEvent == null && checkReceivedEvent(event)) {
                replyEvent = event;
                notify();
            }
        }

        protected boolean checkReceivedEvent(ImmutableEventDatagram event) {
            return (event != null);
        }

        public synchronized void doWait(long timeout) throws InterruptedException {
            if (replyEvent == null) {
                wait(timeout);
            }
        }

        protected class ReplyListener implements EventListener {
            public void onEvent(ImmutableEventDatagram event) {
                doNotify(event);
            }
        }
    }

    protected class ReplyWithCorrelationIdConsumer extends ReplyConsumer {
        transient String correlationId;

        protected ReplyWithCorrelationIdConsumer(EventDatagram request)
        throws EventDispatcherException {
            super(request);
        }

        protected void checkRequest(EventDatagram request) throws EventDispatcherException {
            if (request.getCorrelationIdAsBytes() == null) {
                throw new EventDispatcherException("Creation of reply consumer failed: event field 'correlationId' is null.");
            }
            // The correlation id is captured here, during the super constructor, and before the
            // subclass field initializers run. That is why the field has no initializer: one would
            // overwrite this value.
            correlationId = request.getCorrelationId();
        }

        protected boolean checkReceivedEvent(ImmutableEventDatagram event) {
            // A reply is accepted only if it is a mutable EventDatagram whose correlation id
            // equals the request's. Replies with another id are dropped.
            return
                (event instanceof EventDatagram) &&
                correlationId.equals(((EventDatagram) event).getCorrelationId());
        }
    }

    protected String getReplySuffix(long replySuffixNumber) {
        return Long.toString(replySuffixNumber);
    }

    /**
     * Returns underlying consumer.
     */
    protected EventConsumerImpl createUnderlyingReplyConsumer(String consumerName,
                                                              String eventFilter,
                                                              EventListener listener)
    throws EventDispatcherException {

        try {
            return new EventConsumerImpl(consumerName, eventFilter, listener);
        } catch (FilterFormatException error) {
            throw new EventDispatcherException("Creation of underlying reply consumer failed.", error);
        }
    }

    /**
     * Adds reply consumer.
     */
    protected void addReplyConsumer(ReplyConsumer consumer) {
        synchronized (consumersMutex) {
            allConsumers.putReplyConsumer(consumer);
            replyConsumers.put(consumer.underlyingConsumer.getName(), consumer.underlyingConsumer);
            // Reply consumers are marked ready at once and skip cache replay, so a reply that
            // arrives immediately after the request is not filtered out. They are stored through
            // the simple put and not the regular consumer registration.
            consumer.underlyingConsumer.setReady();
        }
    }

    /**
     * Removes reply consumer.
     */
    protected void removeReplyConsumer(ReplyConsumer consumer) {
        synchronized (consumersMutex) {
            replyConsumers.remove(consumer.underlyingConsumer.getName());
            allConsumers.removeReplyConsumer(consumer);
        }
    }

    /**
     * Raise a request.
     * 
     * @param request Request event.
     * @param distributionStrategy Request distribution strategy.
     * @throws EventDispatcherException If error of event dispatcher occurs.
     * @throws EventException If error kind of event processing occurs.
     */
    protected void raiseRequest(EventDatagram request,
                                RequestDistributionStrategy distributionStrategy)
    throws EventDispatcherException, EventException {

        // Only AUCTION is supported, and it delivers the request like an ordinary event to every
        // matching consumer. Every other strategy is rejected before anything is delivered.
        switch (distributionStrategy) {
            case AUCTION:
                deliverEvent(request);
                break;
            default: throw new EventDispatcherException(
                "Request distribution strategy '" + distributionStrategy + "' is not supported.'"
            );
        }
    }

    protected void checkState() throws EventDispatcherException {
        if (!isStarted) throw new IllegalDispatcherStateException("Dispatcher is not started.");
    }

    /**
     * Filter map of consumers.
     */
    public static class EventDispatcherFilterMap extends FilterMap<EventConsumerImpl> {

        public void putConsumer(EventConsumerImpl consumer) {
            put(consumer.eventFilter, consumer);
        }

        public void removeConsumer(EventConsumerImpl consumer) {
            remove(consumer.eventFilter, consumer);
        }

        public void putReplyConsumer(ReplyConsumer consumer) {
            putSimple(consumer.underlyingConsumer.getEventFilter(),
                consumer.underlyingConsumer);
        }

        public void removeReplyConsumer(ReplyConsumer consumer) {
            removeSimple(consumer.underlyingConsumer.getEventFilter(),
                consumer.underlyingConsumer);
        }
    }

    protected void logError(String message) {
        Trace.logError(EventDispatcher.class, message);
    }

    protected void logInfo(String message) {
        Trace.logInfo(this, message);
    }

    protected void logDebug(String message) {
        Trace.logDebug(this, message);
    }

    protected void logException(Throwable error) {
        Trace.logException(this, error, true);
    }

    protected void logErrorNonBroadcast(String error) {
        // Local logging is skipped when broadcast is enabled for this class, so a cached-event
        // replay failure is not logged twice.
        if (!Trace.isBroadcastEnabled(getClass().getName())) {
            Trace.logError(this, error);
        }
    }

    protected void logExceptionNonBroadcast(Throwable error) {
        if (!Trace.isBroadcastEnabled(getClass().getName())) {
            Trace.logException(this, error, true);
        }
    }
}
