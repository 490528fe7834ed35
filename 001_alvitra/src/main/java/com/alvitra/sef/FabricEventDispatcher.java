package com.alvitra.sef;

import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.enums.ExceptionStrategy;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.RequestConsumerReference;

import java.util.List;
import java.util.Set;

/**
 * The EventDispatcher defines an interface for managing Event Consumers and
 * Event Producers. An EventDispatcher may have an active and/or passive 
 * role within a Component. An implementation of an EventDispatcher may manage a 
 * collection of Event Consumer and Providers or simple manage the production 
 * and propagation of Events. 
 * 
 */
public interface FabricEventDispatcher {
	
	// ---------------------------------------------------
	// EVENT PRODUCER Operations
	// ---------------------------------------------------
	
	/**
	 * Raises an Advisory AdvisoryEvent with a given producer scope.
	 * 
	 * @param event
	 * @param producerScope
	 */
	public void raiseAdvisory( AdvisoryEventDatagram event, EventScope producerScope )
			throws FabricEventSourceException, FabricUnboundEventException, FabricEventException;
	
	/**
	 * Raises an EventDatagram with the given timeout and producer scope. Throws an exception
	 * if received though an Event Sink of the producing Component or no EventProducer
	 * exists for the Event ID.
	 * 
	 * @param event
	 * @param producerScope
	 * @param timeout
	 */
	public void raiseEvent( ImmutableEventDatagram event, EventScope producerScope, long timeout )
			throws FabricEventSourceException, FabricUnboundEventException, FabricEventException;

	/**
	 * Raises an EventDatagram to a specified request consumer and returns its reply.
	 * 
	 * @param consumer
	 * @param event
	 * @param timeout
	 */
	public ImmutableEventDatagram raiseRequest( RequestConsumerReference consumer, 
			ImmutableEventDatagram event, long timeout )
					throws FabricEventSourceException, FabricUnboundEventException, FabricRequestException;

	/**
	 * Raises an InfoEvent with the given producer scope and request consumer strategy. Throws an 
	 * exception if received though an Event Sink of the producing Component or no EventProducer
	 * exists for the Event ID.
	 * 
	 * @param event
	 * @param producerScope
	 * @param timeout
	 * @param requestStrategy
	 * @param replyStrategy
	 */
	public AcknowledgementEvent raiseRequest( EventDatagram event, EventScope producerScope, 
			RequestDistributionStrategy requestStrategy, ReplyMatchStrategy replyStrategy, long timeout )
					throws FabricEventSourceException, FabricUnboundEventException, FabricEventException;

	/**
	 * Raises an exception event with the given producer scope.
	 * @param event 
	 * @param producerScope
	 * @throws FabricEventSourceException
	 * @throws FabricUnboundEventException
	 * @throws FabricEventException
	 */
	public void raiseException( ExceptionEventDatagram event, EventScope producerScope )
			throws FabricEventSourceException, FabricUnboundEventException, FabricEventException;

	/**
	 * Raises an Acknowledgment event to the EventDispatcher for routing to its 
	 * destination Sink.
	 * 
	 * @param event
	 * @param producerScope
	 * @param timeout
	 */
	public void raiseAcknowledgement( AcknowledgementEvent event, 
			EventScope producerScope, long timeout )
					throws FabricEventSourceException, FabricUnboundEventException, FabricEventException;
	
	/**
	 * Acknowledges a particular EventDatagram that was received by this EventDispatcher's owning 
	 * Component for an Event ID. Creation of an acknowledgement will be based upon the type of 
	 * event to acknowledge.
	 *  
	 * @param event
	 * @param isPositive
	 * @param action
	 * @param message
	 * @param producerScope
	 * @param timeout
	 */
	public void acknowledgeEvent(EventDatagram event, boolean isPositive, AcknowledgeAction action, 
			String message, EventScope producerScope, long timeout)
					throws FabricEventSourceException, FabricUnboundEventException, FabricEventException;

	/**
	 * Acknowledges a particular ExceptionEvent that was received by this EventDispatcher's owning 
	 * Component for an Event ID.
	 * 
	 * 
	 * @param event
	 * @param action
	 * @param message
	 * @param producerScope
	 * @param timeout
	 * @throws FabricEventSourceException
	 * @throws FabricUnboundEventException
	 * @throws FabricEventException
	 */
	public void acknowledgeException(ExceptionEventDatagram event, AcknowledgeAction action, String message,
			EventScope producerScope, long timeout)
					throws FabricEventSourceException, FabricUnboundEventException, FabricEventException;

	/**
	 * Sets an EventDg into the Acknowledgement mode and Forwards the EventDg.
	 * 
	 * @param event
	 * @param isPositive
	 * @param action
	 * @param message
	 * @param timeout
	 * @throws FabricEventSourceException
	 */
	public void acknowledgeAndForward(EventDatagram event, boolean isPositive, AcknowledgeAction action, 
			String message, long timeout)
					throws FabricEventSourceException;
	
	/**
	 * This version uses the given acknowledgement event rather than one computed from
	 * the incoming event.
	 * @param event
	 * @param ackevent
	 * @param isPositive
	 * @param action
	 * @param message
	 * @param timeout
	 */
	public void acknowledgeAndForward(EventDatagram event, AcknowledgementEvent ackevent, boolean isPositive, AcknowledgeAction action, 
			String message, long timeout)
					throws FabricEventSourceException;

	// ---------------------------------------------------
	// EVENT CONSUMER Operations
	// ---------------------------------------------------
	
	/**
	 * Creates an Event Consumer for the given Event ID and event filtering. All Event Consumer property
	 * listen directives and filters must be specified at creation time.
	 * 
	 * @param name
	 * @param listener
	 * @param eventId
	 * @param eventFilter
	 * @param scope
	 * @param isEnabled
	 */
	public EventConsumer createEventConsumer( String name, 
			FabricEventListener listener, String eventId, String eventFilter, 
			EventScope scope, boolean isEnabled )
					throws FabricEventDispatcherException;

	/**
	 * Removes the Event Consumer with the given name.
	 * 
	 * @param name
	 */
	public void dropEventConsumer( String name ) throws FabricEventDispatcherException;


	/**
	 * Creates an Event AsyncConsumer for the given Event ID and event filtering. All Event AsyncConsumer property
	 * listen directives and filters must be specified at creation time.
	 * 
	 * @param name
	 * @param listener
	 * @param eventId
	 * @param eventFilter
	 * @param scope
	 * @param enabled
	 */
	public EventAsyncConsumer createEventAsyncConsumer( 
			String name, FabricEventListener listener, 
			String eventId, String eventFilter, 
			EventScope scope, boolean enabled )
					throws FabricEventDispatcherException;

	/**
	 * Removes the Event AsyncConsumer with the given name.
	 * 
	 * @param name
	 */
	public void dropEventAsyncConsumer( String name ) throws FabricEventDispatcherException;

	/**
	 * Creates an Event RequestConsumer with the given consumer id, listener and scope.
	 * 
	 * @param consumerId
	 * @param listener
	 * @param scope
	 * @throws FabricEventDispatcherException
	 */
	public EventRequestConsumer createRequestConsumer( 
			String consumerId, FabricRequestListener listener, EventScope scope )
	throws FabricEventDispatcherException;

	/**
	 * Removes the RequestConsumer with the given consumerId.
	 * 
	 */
	public void dropRequestConsumer( String consumerId ) throws FabricEventDispatcherException;

	/**
	 * Removes the Consumer with the given name.
	 * 
	 * @param name
	 */
	public void dropConsumer( String name ) throws FabricEventDispatcherException;
	
	/**
	 * Looks up an event consumer by name.
	 */
	public EventConsumer getEventConsumer( String name );

	public EventAsyncConsumer getEventAsyncConsumer( String name );

	public EventRequestConsumer getRequestConsumer( String name );

	/**
	 * Lists the names of event consumers. The get methods above can then look each one up.
	 */
	public List<String> listEventConsumers();

	public List<String> listEventAsyncConsumers();

	public List<String> listRequestConsumers();

	// ---------------------------------------------------
	// EVENT RECEIVER Operations
	// ---------------------------------------------------

	public EventReceiver createEventReceiver( String name, 
			String eventId, String eventFilter, EventScope scope, boolean enabled )
					throws FabricEventDispatcherException;

	/**
	 * Removes the receiver with the given name.
	 */
	public void dropEventReceiver( String name ) throws FabricEventDispatcherException;

	public EventReceiver getEventReceiver( String name );

	public List<String> listEventReceivers();

	// ---------------------------------------------------
	// EVENT CACHE Operations
	// ---------------------------------------------------

	public void addEventCache( String eventId, int cacheSize, CacheThresholdAction thresholdAction )
			throws FabricEventDispatcherException;

	/**
	 * Removes the cache for the event ID. Unlike addEventCache, it declares no checked exception.
	 */
	public void removeEventCache( String eventId );

	/**
	 * Returns the cache kept for the event ID.
	 */
	public EventCache getEventCache( String eventId );

	// ---------------------------------------------------
	// Internal Event Producer Operations
	// ---------------------------------------------------

	/**
	 * Binds the owning Component as an EventProducer for the given eventid. Once bound,
	 * an Event Producer can raise events for that event identifier. If the EventDispatcher 
	 * implementation support Event Caches, those will also be accessible via the bound 
	 * eventid. 
	 * 
	 * @param eventId
	 */
	public void bindProducerFor( String eventId )
			throws FabricEventDispatcherException;

			/**
			 * Removes the producer and any internal components from an EventDispatcher for a given eventId
			 * @param eventId
			 */
			public void unbindProducerFor( String eventId );

			/**
			 * Returns true if the Component is an EventProducer for the given event identifier.
			 * 
			 * @param eventId
			 */
			public boolean isBoundEventId( String eventId );

			/**
			 * Returns true if this EventDispatcher has bound EventIds. If false then this EventDispatcher
			 * cannot raise Events.
			 */
			public boolean hasBoundEventIds();

			/**
			 * List the event identifiers of this EventDispatchers bound producers.
			 */
			public List<String> listBoundEventIds();
			
			/**
			 * Gets the exception strategy
			 */
			public ExceptionStrategy getExceptionStrategy();
			
			/**
			 * Sets the exception strategy
			 * @param strategy
			 */
			public void setExceptionStrategy(ExceptionStrategy strategy);

	// ---------------------------------------------------
	// CONTENT BASED ROUTING Constraints
	// ---------------------------------------------------

	public DomainConstraint createDomainConstraint( String name, 
			String propertyName, Set<Object> domain )
	throws FabricEventDispatcherException;

	/**
	 * Removes the domain constraint with the given name.
	 */
	public void dropDomainConstraint( String name )
	throws FabricEventDispatcherException;

	public DomainConstraint getDomainConstraint( String name )
	throws FabricEventDispatcherException;

	/**
	 * Applies a domain constraint object, such as one from createDomainConstraint.
	 */
	public void setDomainConstraint( DomainConstraint constraint )
	throws FabricEventDispatcherException;

	/**
	 * Creates a named constraint that limits a property's values to the span between min and max.
	 */
	public RangeConstraint createRangeConstraint( String name, 
			String propertyName, Object min, Object max )
	throws FabricEventDispatcherException;

	public void dropRangeConstraint( String name )
	throws FabricEventDispatcherException;

	public RangeConstraint getRangeConstraint( String name )
	throws FabricEventDispatcherException;

	/**
	 * Applies a range constraint object, such as one from createRangeConstraint.
	 */
	public void setRangeConstraint( RangeConstraint constraint )
	throws FabricEventDispatcherException;


}
