/*
 * Delivers events raised inside an exchange, or received from the network, to matching consumers,
 * then stores durable ones in caches tagged with a scope so consumers added later can replay them.
 * Delivery builds a processor that runs the exchange's address or scope check before the inherited
 * matching, and takes its exception strategy from the component at the given address. Delivery and
 * caching run under the read side of eventsLock, cache access is synchronized on cachesMutex, and
 * the consumer maps on consumersMutex. Failures that carry a consumer reference are turned into
 * stream exception events and raised through the exchange.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.DataConstraintStore;
import com.alvitra.lib.dispatcher.EventAsyncConsumerImpl;
import com.alvitra.lib.dispatcher.EventCache;
import com.alvitra.lib.dispatcher.EventConsumerImpl;
import com.alvitra.lib.dispatcher.EventDispatcher;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.filter.FilterUtils;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.enums.ExceptionStrategy;
import com.alvitra.sef.FabricEventStreamException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Exchange Event Dispatcher.
 */
class ExchangeEventDispatcher extends ExtendedEventDispatcher {

	private final AbstractExchange exchange;
	
	ExchangeEventDispatcher(AbstractExchange exchange) {
		this.exchange = exchange;
	}
	
	@Override
	protected DataConstraintStore createDataConstraintStore() {
		return null;
	}

	//------------------------------------------
	//			 Consumers Management
	//------------------------------------------

	void addConsumer(NamedObject ref, List<ImmutableEventDatagram> cachedEvents) {
		// Async consumers are tested first; any other ref is cast to EventConsumerImpl, so a
		// NamedObject of neither type fails here with ClassCastException.
		if (ref instanceof EventAsyncConsumerImpl) {
			addAsyncConsumer((EventAsyncConsumerImpl)ref, cachedEvents);
		} else {
			addDirectConsumer((EventConsumerImpl)ref, cachedEvents);
		}
	}

	private void addDirectConsumer(EventConsumerImpl ref, List<ImmutableEventDatagram> cachedEvents) {
		// The consumer is registered before replay, and the replay goes through the overridden
		// processCachedEvents below, which first appends GLOBAL-visible cached events to the list
		// passed in.
		putDirectConsumer(ref);
		processCachedEvents(ref, cachedEvents);
	}

	private void addAsyncConsumer(EventAsyncConsumerImpl ref, List<ImmutableEventDatagram> cachedEvents) {
		putAsyncConsumer(ref);
		processCachedEvents(ref, cachedEvents);
	}

	void restoreConsumers() {
		// Holding consumersMutex makes the four maps get re-keyed as one step relative to other
		// code that takes the same mutex.
		synchronized(consumersMutex) {
			restoreConsumers(eventConsumers);
			restoreConsumers(eventAsyncConsumers);
			restoreConsumers(eventRequestConsumers);
			restoreConsumers(replyConsumers);
		}
	}

	/**
	 * Rebuilds the map keyed by each consumer's current getName(), so entries whose names changed
	 * since insertion become reachable under the new name; if two consumers now share a name, the
	 * later one in iteration order replaces the earlier.
	 */
	static private <T extends NamedObject> void restoreConsumers(Map<String, T> consumers) {
		if (!consumers.isEmpty()) {
			List<T> newConsumers = new ArrayList<>(consumers.values());
			consumers.clear();

			for (T consumer : newConsumers) {
				consumers.put(consumer.getName(), consumer);
			}
		}
	}

	//------------------------------------------
	//				Event raising for Exchange
	//------------------------------------------

	void raiseEvent(ImmutableEventDatagram event, FabricAddress componentAddress, EventScope eventScope) throws EventException {
		// Delivery and caching both happen under one read-lock hold, so no holder of the write
		// lock can run between them.
		eventsLock.readLock().lock();
		try {
			deliverEvent(event, componentAddress);

			// Only durable events are cached, and only after delivery has returned without
			// throwing.
			if (event.getDurable()) {
				addEventToCaches(event, eventScope);
			}
		} finally {
			eventsLock.readLock().unlock();
		}
	}

	protected void deliverEvent(ImmutableEventDatagram event, FabricAddress componentAddress) throws EventException {
		// A null collection means there is nothing to deliver and the event is neither processed
		// nor rejected.
		Collection<EventConsumerImpl> consumers = getConsumers(event);
		if (consumers != null) {
			// Both processors add the same address check; the prefixed one also carries the
			// reserved prefix into the inherited prefix handling.
			String reservedPrefix = getReservedPrefix(event);
			if (reservedPrefix == null) {
				doDeliverEvent(event,consumers, new ExchangeEventProcessor(componentAddress));
			} else {
				doDeliverEvent(event, consumers, new ExchangeEventProcessorWithPrefix(reservedPrefix, componentAddress));
			}
		}
	}

	protected class ExchangeEventProcessor extends EventProcessor {
		private FabricAddress componentAddress;

		protected ExchangeEventProcessor(FabricAddress componentAddress) {
			this.componentAddress = componentAddress;
		}

		@Override
		protected boolean matches(EventConsumerImpl consumer, ImmutableEventDatagram event) {
			// The consumer must be an ExchangeEventConsumer; because of the short-circuit, the
			// inherited match is skipped whenever the address check fails.
			return ((ExchangeEventConsumer)consumer).isSuitable(componentAddress) &&
			        super.matches(consumer, event);
		}

		@Override
		protected ExceptionStrategy getExceptionStrategy(ImmutableEventDatagram event) {
		    // The strategy depends only on the raising component's address, not on the event
		    // itself.
		    return doGetExceptionStrategy(componentAddress);
		}
	}

	protected class ExchangeEventProcessorWithPrefix extends EventProcessorWithPrefix {
		private FabricAddress componentAddress;

		protected ExchangeEventProcessorWithPrefix(String reservedPrefix, FabricAddress componentAddress) {
			super(reservedPrefix);
			this.componentAddress = componentAddress;
		}

		@Override
		protected boolean matches(EventConsumerImpl consumer, ImmutableEventDatagram event) {
			return ((ExchangeEventConsumer)consumer).isSuitable(componentAddress) &&
			        super.matches(consumer, event);
		}

		@Override
		protected ExceptionStrategy getExceptionStrategy(ImmutableEventDatagram event) {
		    return doGetExceptionStrategy(componentAddress);
		}
	}

	//------------------------------------------
	//			  Network Event raising
	//------------------------------------------

	public void raiseNetworkEvent(ImmutableEventDatagram event, FabricAddress componentAddress) throws EventException {
		eventsLock.readLock().lock();
		try {
			deliverNetworkEvent(event, componentAddress);

			if (event.getDurable()) {
				addNetworkEventToCaches(event);
			}
		} finally {
			eventsLock.readLock().unlock();
		}
	}

	protected void deliverNetworkEvent(ImmutableEventDatagram event, FabricAddress componentAddress) throws EventException {
		Collection<EventConsumerImpl> consumers = getConsumers(event);
		if (consumers != null) {
			doDeliverEvent(event, consumers, new NetworkEventProcessor(componentAddress));
		}
	}

	protected class NetworkEventProcessor extends EventProcessor  {
		private FabricAddress componentAddress;

		protected NetworkEventProcessor(FabricAddress componentAddress) {
			this.componentAddress = componentAddress;
		}

		@Override
		protected boolean matches(EventConsumerImpl consumer, ImmutableEventDatagram event) {

			// GLOBAL consumers always pass the scope check, CLUSTER consumers pass only when
			// matchesCluster accepts the event, and consumers with any other scope never receive
			// network events.
			ExchangeConsumer exchangeConsumer = (ExchangeConsumer)consumer;
			return (
				exchangeConsumer.getEventScope() == EventScope.GLOBAL ||
				matchesCluster(exchangeConsumer, event)
			) && super.matches(consumer, event);
		}

		private boolean matchesCluster(ExchangeConsumer consumer, ImmutableEventDatagram event) {
			return consumer.getEventScope() == EventScope.CLUSTER &&
				consumer.matchesCluster(event);
		}

		@Override
		protected ExceptionStrategy getExceptionStrategy(ImmutableEventDatagram event) {
		    return doGetExceptionStrategy(componentAddress);
		}
	}

	//------------------------------------------
	//			  Exception processing
	//------------------------------------------

	ExceptionStrategy doGetExceptionStrategy(FabricAddress componentAddress) {
	    // A component that cannot be found at the address falls back to ABORT.
	    ComponentReference component = exchange.moderator.lookupComponent(componentAddress);
	    return component != null ? component.getExceptionStrategy() : ExceptionStrategy.ABORT;
	}

    @Override
	protected void processException(EventDispatcherException exception, ImmutableEventDatagram event) {
		// Only the exchange-specific exception carries the consumer reference needed to build a
		// stream exception for that consumer's component and scope; other exceptions are just
		// logged.
		if (exception instanceof ExchangeEventDispatcherException) {
			ExchangeEventDispatcherException excp = (ExchangeEventDispatcherException)exception;
			try {
				FabricEventStreamException ex = new FabricEventStreamException(
					excp.consumer, event
				);
				FabricEventSourceFactoryImpl.coalesce(ex, excp.consumer.getComponentAddress());
				exchange.raiseException(ex, excp.consumer.getEventScope(), excp.consumer.getComponentAddress(), true);
			} catch (Exception e) {
				logException(e);
				logError("Raising of exception event [exception.sef.EventStream] failed.");
			}
			logException(excp.getCause());
		} else {
			logException(exception);
		}
	}

	//------------------------------------------
	//				  Events cache
	//------------------------------------------

	static class CachedEvent {

		/**
		 * Tags where a cached event came from: OBSERVABLE from an observable-scope raise, GLOBAL
		 * from any other non-null scope, NETWORK from a network raise.
		 */
		enum Scope {OBSERVABLE, GLOBAL, NETWORK}

		ImmutableEventDatagram event;
		Scope scope;

		CachedEvent(ImmutableEventDatagram event, Scope scope) {
			this.event = event;
			this.scope = scope;
		}
	}

	protected void addEventToCaches(ImmutableEventDatagram event, EventScope scope) {
		if (scope != null) {
			synchronized (cachesMutex) {
				// Caches are looked up by event id, and each cache gets its own CachedEvent
				// wrapper.
				List<EventCache> caches = allEventCaches.get(event.getEventId());
				if (caches != null) {
					for (EventCache cache : caches) {
						// Any scope other than OBSERVABLE, such as CLUSTER, is stored as GLOBAL.
						addEventToCache( new CachedEvent(event, scope == EventScope.OBSERVABLE ?
							CachedEvent.Scope.OBSERVABLE : CachedEvent.Scope.GLOBAL), cache);
					}
				}
			}
		} else {
			// A null scope defers to the inherited single-argument version.
			addEventToCaches(event);
		}
	}

	protected void addNetworkEventToCaches(ImmutableEventDatagram event) {
		synchronized (cachesMutex) {
			List<EventCache> caches = allEventCaches.get(event.getEventId());
			if (caches != null) {
				for (EventCache cache : caches) {
					addEventToCache(new CachedEvent(event, CachedEvent.Scope.NETWORK), cache);
				}
			}
		}
	}

	protected static void addEventToCache(CachedEvent event, EventCache eventCache) {
		EventDispatcher.addEventToCache(event, eventCache);
	}
	
	@Override
	protected void processCachedEvents(EventConsumerImpl consumer) {
		// A replay started without a list selects every cached event visible at OBSERVABLE level
		// that passes the consumer's filter.
		super.processCachedEvents(consumer, getCachedEvents(((ExchangeConsumer)consumer).getCompositeFilter(),
																											CachedEvent.Scope.OBSERVABLE));
	}

	@Override
	protected void processCachedEvents(EventConsumerImpl consumer, List<ImmutableEventDatagram> cachedEvents) {
		// Appends matching GLOBAL-visible cached events to the caller's list in place, so the base
		// replay sees both the events passed in and those found here.
		getCachedEvents(((ExchangeConsumer)consumer).getCompositeFilter(), cachedEvents, CachedEvent.Scope.GLOBAL);
		super.processCachedEvents(consumer, cachedEvents);
	}

	List<ImmutableEventDatagram> getCachedEvents(CompositeFilter filter, CachedEvent.Scope scope) {
		List<ImmutableEventDatagram> result = new ArrayList<>();
		getCachedEvents(filter, result, scope);
		return result;
	}

	void getCachedEvents(CompositeFilter filter, List<ImmutableEventDatagram> result, CachedEvent.Scope scope) {
		// A null list is left as is and nothing is gathered.
		if (result != null) {
			synchronized (cachesMutex) {
				// Walks eventCaches rather than allEventCaches, keeping events that pass both the
				// scope check and the event-id filter.
				for (Map.Entry<String, EventCache> cacheEntry : eventCaches.entrySet()) {
					List<CachedEvent> cachedEvents = getCachedEvents(cacheEntry.getValue());
					result.addAll(cachedEvents.stream().filter(
						(event) -> matches(event, scope, filter)
					).map(
						(event) -> event.event
					).collect(Collectors.toList()));
				}
			}
		}
	}

	static List<ImmutableEventDatagram> getEvents(EventCache cache, CachedEvent.Scope scope) {
		// the cache holds CachedEvent wrappers
		List<CachedEvent> events = (List) cache.getEvents();
		// Filters by scope alone, with no event-id filter, unlike getCachedEvents.
		return events.stream().filter(
			(event) -> matchesScope(event, scope)
		).map(
			(event) -> event.event
		).collect(Collectors.toList());
	}

	private static boolean matches(CachedEvent cachedEvent, CachedEvent.Scope scope, CompositeFilter filter) {
		return matchesScope(cachedEvent, scope) &&
			FilterUtils.matches(cachedEvent.event.getEventId(), filter);
	}

	private static boolean matchesScope(CachedEvent cachedEvent, CachedEvent.Scope scope) {
		// An OBSERVABLE request sees everything except NETWORK entries, a GLOBAL request sees
		// everything, and a NETWORK request sees everything except OBSERVABLE entries; for
		// example, NETWORK against an OBSERVABLE entry gives false || false, so it is rejected.
		return scope == CachedEvent.Scope.OBSERVABLE ? cachedEvent.scope != CachedEvent.Scope.NETWORK :
		       scope == CachedEvent.Scope.GLOBAL || cachedEvent.scope != CachedEvent.Scope.OBSERVABLE;
	}

	protected static EventCache createEventCache(Filter eventFilter, int maxSize,
																							 CacheThresholdAction thresholdAction, boolean createQueue)
																																															throws EventDispatcherException {
		// These static wrappers expose the EventDispatcher statics under this class's name, and
		// addEventCache routes to doAddEventCache.
		return EventDispatcher.createEventCache(eventFilter, maxSize, thresholdAction, createQueue);
	}
	
	@Override
	protected void addEventCache(EventCache cache) {
		doAddEventCache(cache);
	}

	protected static void initQueue(EventCache eventCache) {
		EventDispatcher.initQueue(eventCache);
	}
}
