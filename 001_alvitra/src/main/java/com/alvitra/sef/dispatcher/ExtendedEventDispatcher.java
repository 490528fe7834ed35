/*
 * Extends the base event dispatcher in three ways. Consumers are routed to direct, async or
 * request registration by their runtime type. Events whose id starts with a reserved prefix go
 * through a processor that also requires a consumer filter beginning with that prefix. Reply
 * consumers accept only acknowledgement events, and one variant also matches by correlation id. On
 * registration, non-system direct and async consumers go through processCachedEvents, while system
 * ones go straight to setReady. A rejected non-acknowledgement reply is handed to
 * raiseLocalException, which is empty here.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.dispatcher.EventAsyncConsumerImpl;
import com.alvitra.lib.dispatcher.EventConsumerImpl;
import com.alvitra.lib.dispatcher.EventDispatcher;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.lib.dispatcher.EventListener;
import com.alvitra.lib.dispatcher.EventRequestConsumerImpl;
import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.lib.filter.FilterUtils;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>Responsible for delivering events to consumers.
 *
 */
class ExtendedEventDispatcher extends EventDispatcher {

    /**
     * Order matters because getReservedPrefix returns the first entry that matches. "e.sys.reply."
     * is listed before "e.sys.", so an id like "e.sys.reply.ack" resolves to the longer prefix.
     * "e.replication" has no trailing dot, so it also matches ids such as "e.replicationState".
     */
    static final List<String> RESERVED_EVENT_ID_PREFIXES = new ArrayList<>();
    static final List<String> RESERVED_EVENT_FILTER_PREFIXES = new ArrayList<>();
    /**
     * A cheap first test in getReservedPrefix: ids not starting with this sign skip the scan of
     * the prefix list entirely.
     */
    private static final String RESERVED_PREFIX_SIGN = "e.";
    // Reserved event id prefixes; the filter prefixes are the same except "e.chunk.".
    static {
    	RESERVED_EVENT_ID_PREFIXES.add("e.action.");
    	RESERVED_EVENT_ID_PREFIXES.add("e.chunk.");
    	RESERVED_EVENT_ID_PREFIXES.add("e.link.");
    	RESERVED_EVENT_ID_PREFIXES.add("e.prototype.");
    	RESERVED_EVENT_ID_PREFIXES.add("e.replication");
    	RESERVED_EVENT_ID_PREFIXES.add("e.reply.");
    	RESERVED_EVENT_ID_PREFIXES.add("e.sys.reply.");
    	RESERVED_EVENT_ID_PREFIXES.add("e.sys.");
    	
    	RESERVED_EVENT_FILTER_PREFIXES.addAll(RESERVED_EVENT_ID_PREFIXES);
    	RESERVED_EVENT_FILTER_PREFIXES.remove("e.chunk.");
    }


	/**
	 * Left empty, so the FabricUnboundEventException that checkReplyEventType builds for a
	 * non-acknowledgement reply goes nowhere, and only the false result has any effect.
	 */
	protected void raiseLocalException(ExceptionEventDatagram event) throws FabricEventSourceException, EventException {
    	// Ничего не делаем.
	}

    
	protected void addConsumer(NamedObject consumer, boolean isSystem) {
		// Асинхронный потребитель проверяется первым, т.к. он тоже может быть EventConsumerImpl.
		if (consumer instanceof EventAsyncConsumerImpl) {
			addAsyncConsumer((EventAsyncConsumerImpl) consumer, isSystem);
		} else if (consumer instanceof EventConsumerImpl) {
			addDirectConsumer((EventConsumerImpl) consumer, isSystem);
		} else {
			// Anything that is neither async nor direct is cast to a request consumer; any other
			// type fails here with ClassCastException.
			addRequestConsumer((EventRequestConsumerImpl) consumer);
		}
	}

	@Override
	protected void addDirectConsumer(EventConsumerImpl consumer, boolean isSystem) {
		// The consumer is stored first. Non-system consumers then go through processCachedEvents,
		// while system consumers are marked ready without it.
		putDirectConsumer(consumer);
		if (!isSystem) {
			processCachedEvents(consumer);
		} else {
			setReady(consumer);
		}
	}

	@Override
	protected void addAsyncConsumer(EventAsyncConsumerImpl consumer, boolean isSystem) {
		// Same order as addDirectConsumer, but into the async set.
		putAsyncConsumer(consumer);
		if (!isSystem) {
			processCachedEvents(consumer);
		} else {
			setReady(consumer);
		}
	}

	@Override
	protected void addRequestConsumer(EventRequestConsumerImpl consumer) {
		putRequestConsumer(consumer);
	}

	/**
	 * Mirrors addConsumer's type checks in the same order. The direct case calls the String
	 * overload of dropConsumer by name, not this method again.
	 */
	protected void dropConsumer(NamedObject consumer) {
		if (consumer instanceof EventAsyncConsumerImpl) {
			dropAsyncConsumer(consumer.getName());
		} else if (consumer instanceof EventConsumerImpl) {
			dropConsumer(consumer.getName());
		} else {
			dropRequestConsumer(consumer.getName());
		}
	}

	@Override
	public void dropAsyncConsumer(String consumerName) {
		// An unknown name gets null back from the map, so removeConsumer only runs for a consumer
		// that was actually registered.
		EventAsyncConsumerImpl removedConsumer = eventAsyncConsumers.remove(consumerName);
		if (removedConsumer != null) {
			removeConsumer(removedConsumer);
		}
	}

	@Override
	protected void removeEventCache(Filter eventFilter) {
		super.removeEventCache(eventFilter);
	}

	// События с зарезервированным префиксом обрабатываются процессором, учитывающим этот префикс.
	@Override
	protected void doDeliverEvent(ImmutableEventDatagram event, Collection<EventConsumerImpl> consumers) throws EventException {
		// A null consumer collection delivers nothing. Otherwise the prefix picks the processor:
		// "e.link.up" gets an EventProcessorWithPrefix for "e.link.", and "order.created" gets the
		// default one.
		if (consumers != null) {
	    	String reservedPrefix = getReservedPrefix(event);
			if (reservedPrefix == null) {
				doDeliverEvent(event, consumers, createEventProcessor());
			} else {
				doDeliverEvent(event, consumers, createEventProcessor(reservedPrefix));
			}
		}
	}

    protected static String getReservedPrefix(ImmutableEventDatagram event) {
    	// Example: "e.custom.x" passes the sign test but matches no entry, so it yields null and
    	// is delivered like an ordinary event.
    	if (event.getEventId().startsWith(RESERVED_PREFIX_SIGN)) {
    		return RESERVED_EVENT_ID_PREFIXES.stream()
    				.filter(prefix -> event.getEventId().startsWith(prefix))
    				.findFirst()
    				.orElse(null);
    	} else {
    		return null;
    	}
    }

    // Matches only consumers having a matching filter that starts with the reserved prefix.
    protected class EventProcessorWithPrefix extends EventDispatcher.EventProcessor {

        private String reservedPrefix;
    	
        protected EventProcessorWithPrefix(String reservedPrefix) {
        	this.reservedPrefix = reservedPrefix;
        }

        @Override
        protected boolean matches(EventConsumerImpl consumer, ImmutableEventDatagram event) {
            // Both checks must pass. The consumer needs at least one filter that matches the id
            // and whose text starts with the reserved prefix, and the base match must also
            // succeed. For "e.sys.ping", a filter written as "e.sys.ping" qualifies, but a filter
            // whose text starts otherwise does not, even if it matches the id. The cast assumes
            // every consumer here is an ExchangeConsumer.
            return matchesPrefix((ExchangeConsumer) consumer, event.getEventId(), reservedPrefix) && super.matches(consumer, event);
        }

        protected boolean matchesPrefix(ExchangeConsumer consumer, String eventId, String prefix) {
        	// An empty filter list yields false, so such a consumer never receives reserved-prefix
        	// events.
        	return consumer.getCompositeFilter().getFilters().stream()
        			.anyMatch(filter -> FilterUtils.matches(eventId, filter) && filter.toString().startsWith(prefix));
        }
    }

    protected EventProcessor createEventProcessor(String reservedPrefix) {
        return new EventProcessorWithPrefix(reservedPrefix);
    }

    
    protected void addReplyConsumer(ReplyConsumer consumer) {
        super.addReplyConsumer(consumer);
    }

	protected void removeReplyConsumer(ReplyConsumer consumer) {
        super.removeReplyConsumer(consumer);
    }

    @Override
    protected ReplyConsumer createReplyConsumer(EventDatagram request, ReplyMatchStrategy matchStrategy) throws EventDispatcherException {
    	// Narrows the base result to this class's ReplyConsumer. Both instance factories below
    	// return that type, since ReplyWithCorrelationIdConsumer is a subclass.
    	return (ReplyConsumer) super.createReplyConsumer(request, matchStrategy);
    }

	@Override
	protected EventDispatcher.ReplyConsumer createReplyConsumerInstance(EventDatagram request) throws EventDispatcherException {
		return new ReplyConsumer(request);
	}

	@Override
	protected EventDispatcher.ReplyConsumer createReplyConsumerWithCorrelationIdInstance(EventDatagram request) throws EventDispatcherException {
		return new ReplyWithCorrelationIdConsumer(request);
	}

	protected class ReplyConsumer extends EventDispatcher.ReplyConsumer {

		protected ReplyConsumer(EventDatagram request) throws EventDispatcherException {
			super(request);
		}
		
		protected ExchangeEventConsumerImpl getUnderlyingConsumer() {
			// The cast matches createUnderlyingReplyConsumer below, which builds an
			// ExchangeEventConsumerImpl.
			return (ExchangeEventConsumerImpl) underlyingConsumer;
		}

		@Override
		protected boolean checkReceivedEvent(ImmutableEventDatagram event) {
			// Short-circuit order: the type check, and the exception it raises, only run for
			// events the base check already accepted.
			return super.checkReceivedEvent(event) && checkReplyEventType(event);
		}
		
		// Ответ, не являющийся подтверждением, сообщается как непривязанное событие и отвергается.
		protected boolean checkReplyEventType(ImmutableEventDatagram event) {
			if (!(event instanceof AcknowledgementEvent)) {
				// Any failure while building or raising the exception is logged and swallowed, so
				// the reply is still rejected with false.
				try {
					ExtendedEventDispatcher.this.raiseLocalException(InternalUtils.createProtectedObject(FabricUnboundEventException.class, new Class[] {ImmutableEventDatagram.class}, event));
				} catch (Exception exception) {
					Trace.logException(this, exception, true);
				}
				return false;
			} else {
				return true;
			}
		}

	}
	
	// Сопоставляет ответы с запросом по идентификатору корреляции.
	protected class ReplyWithCorrelationIdConsumer extends ReplyConsumer {

		/**
		 * Filled in by checkRequest from the request and compared in checkReceivedEvent. It is
		 * transient, so Java serialization does not keep it.
		 */
		transient String correlationId;

		protected ReplyWithCorrelationIdConsumer(EventDatagram request) throws EventDispatcherException {
			super(request);
		}
		
		@Override
		protected void checkRequest(EventDatagram request) throws EventDispatcherException {
			// The byte form is tested for null, and then the string form is stored for later
			// comparison.
			if (request.getCorrelationIdAsBytes() == null) {
				throw new EventDispatcherException("Creation of reply consumer failed: event field 'correlationId' is null.");
			}
			// Запоминаем correlationId для использования ниже, в checkReceivedEvent.
			correlationId = request.getCorrelationId();
		}
		
		/**
		 * Replaces the inherited check rather than extending it: super.checkReceivedEvent is not
		 * called. Only the datagram type, the correlation id and checkReplyEventType decide, and a
		 * reply with a null correlation id fails the equals test.
		 */
		@Override
		protected boolean checkReceivedEvent(ImmutableEventDatagram event) {
			// Разница этого потребителя в проверке здесь идентификатора корреляции.
			return event instanceof EventDatagram
					&& correlationId.equals(((EventDatagram) event).getCorrelationId())
					&& checkReplyEventType(event);
		}
		
	}

    @Override
    protected EventConsumerImpl createUnderlyingReplyConsumer(String consumerName, String eventFilter, EventListener listener) throws EventDispatcherException {
        try {
            // A malformed filter surfaces as FilterFormatException and is wrapped, so callers see
            // only EventDispatcherException.
            return new ExchangeEventConsumerImpl(consumerName, eventFilter, listener);
        } catch (FilterFormatException exception) {
            throw new EventDispatcherException("Creation of underlying reply consumer failed.", exception);
        }
    }

}
