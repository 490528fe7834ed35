package com.alvitra.sdo;

import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;
import com.alvitra.sef.exchange.FabricAddress;

/**
* <code>FabricEventSourceFactory</code> is a convenience class for Fabric user applications 
* which implement their own Fabric Components. 
* It exposes <code>protected</code> or package level functions of the framework 
* so that it is easier to implement your own Fabric Components.
*/
public class FabricEventSourceFactory extends AbstractFabricContextFactory
{

	/**
	 * Coalesce an event with the address of the given component.
	 * @param event the event to coalesce
	 * @param component the source component
	 * @return event
	 */
	protected static ImmutableEventDatagram coalesce(ImmutableEventDatagram event, FabricComponent component) throws FabricEventSourceException
	{
		// The component must be non-null, because its address is read before any type check.
		return coalesce(event, component.getFabricAddress());
	}

	/**
	 * Annotate and coalesce an event with a Fabric Address.
	 * @param event the event to coalesce
	 * @param componentAddress the source address
	 * @return event 
	 */
	protected static ImmutableEventDatagram coalesce(
			ImmutableEventDatagram event, 
			FabricAddress componentAddress
		) throws FabricEventSourceException
	{
		try {
			// Only data events are annotated before coalescing. Plain events and exception events
			// are only coalesced.
			if (event instanceof IAbstractDataEvent) {
				((IAbstractDataEvent) event).annotate();
				((IAbstractDataEvent) event).coalesce(componentAddress);
				return event;
			}

			else if (event instanceof IAbstractEvent) {
				((IAbstractEvent)event).coalesce(componentAddress);
				return event;
			}

			else if (event instanceof IAbstractExceptionEvent) {
				((IAbstractExceptionEvent)event).coalesce(componentAddress);
				return event;
			}
		}

		catch (SDORuntimeException se) {
			// An SDORuntimeException, for example from coalescing an event that is already
			// coalesced, keeps its own message under code 5010.
			throw new FabricEventSourceException(5010, se.getMessage());
		}

		catch (Exception exception) {
			// Any other failure is wrapped with code 5011, and the original exception is kept as
			// the cause.
			throw new FabricEventSourceException(5011,
					"Annotation of event [" +  event.getEventId() + "] failed.", exception);
		}

		// This is reached only when no type matched, because every matching branch returns or
		// throws above.
		throw new FabricEventSourceException(5009,
				ErrorMessages.format("Unsupported datagram '%1$s'.", event.getClass().getName()));
	}

	/**
	 * Check if an event has already been coalesced.
	 * @param event
	 * @return boolean <code>true</code> if event has already been coalesced 
	 */
	protected static boolean isCoalesced(ImmutableEventDatagram event) throws FabricEventSourceException
	{
		// An event that is none of the three known types raises an exception instead of returning
		// false.
		if (event instanceof IAbstractDataEvent) {
			return ((IAbstractDataEvent) event).isCoalesced();
		}

		else if (event instanceof IAbstractEvent) {
			return ((IAbstractEvent) event).isCoalesced();
		}

		else if (event instanceof IAbstractExceptionEvent) {
			return ((IAbstractExceptionEvent) event).isCoalesced();
		}

		throw new FabricEventSourceException(5009,
				ErrorMessages.format("Unsupported datagram '%1$s'.", event.getClass().getName()));
	}

	/**
	 * Sets the source event data for the acknowledgement.
	 * Only data events and plain events are supported.
	 */
	protected static void setSourceData(ImmutableEventDatagram sourceEvent, AcknowledgementEvent ackEvent)
			throws SecurityViolationException, SDOException, FabricEventSourceException
	{
		// Exception events are not accepted here, so an acknowledgement cannot carry data from
		// one.
		if (sourceEvent instanceof IAbstractDataEvent) {
			ackEvent.setData(((IAbstractDataEvent)sourceEvent).getAcknowledgementData());
		}

		else if (sourceEvent instanceof IAbstractEvent) {
			ackEvent.setData(((IAbstractEvent)sourceEvent).getDataForAcknowledgement());
		}

		else {
			throw new FabricEventSourceException(5009,
					ErrorMessages.format("Unsupported datagram '%1$s'.", sourceEvent.getClass().getName()));
		}
	}

	/**
	 * Get the annotation manager for the current context.
	 * @return AnnotationManager 
	 */
	protected static AnnotationManager getAnnotationManager()
	{
		return getContext().getAnnotationManager();
	}

	/**
	 * Set the event Id of the event.
	 * @param event the event
	 * @param eventId the event id
	 * @throws SDOFormatException if <code>eventId</code> is invalid 
	 */
	protected static void setEventId(ImmutableEventDatagram event, String eventId) throws SDOFormatException, FabricEventSourceException
	{
		// The event must not be coalesced yet, and the id is validated by the event's own setter.
		if (event instanceof IAbstractDataEvent) {
			((IAbstractDataEvent)event).setEventId(eventId);
		}

		else if (event instanceof IAbstractEvent) {
			((IAbstractEvent)event).setEventId(eventId);
		}

		else if (event instanceof IAbstractExceptionEvent) {
			((IAbstractExceptionEvent)event).setEventId(eventId);
		}

		else {
			throw new FabricEventSourceException(5009,
					ErrorMessages.format("Unsupported datagram '%1$s'.", event.getClass().getName()));
		}
	}
	
	/**
	 * Resolve annotations before data transmission.  Only applies to <code>IAbstractDataEvent</code>.
	 * @param event the event to resolve annotations in.
	 */
	protected static void resolveAnnotations(ImmutableEventDatagram event)
	{
		// Other event types are ignored without an error, unlike in the other methods of this
		// class.
		if (event instanceof IAbstractDataEvent) {
			((IAbstractDataEvent)event).resolveAnnotations();
		}
	}
}
