package com.alvitra.sdo;

import com.alvitra.sef.FabricEventSinkException;

/**
* <code>FabricEventSinkFactory</code> is a convenience class for Fabric user applications 
* which implement their own Fabric Components. 
* It exposes <code>protected</code> or package level functions of the framework 
* so that it is easier to implement your own Fabric Components.
*/
public class FabricEventSinkFactory
{

	/**
	 * Reset Event.
	 * This is used when the Event is reused.  Timestamp and event source are left intact.
	 * @param event the event to reset
	 */
	protected static void reset(ImmutableEventDatagram event) throws FabricEventSinkException
	{
		// This leaves the timestamp and source intact, so the next coalesce keeps them.
		reset(event, false);
	}
	
	/**
	 * Resets an event to be re-used.  If <code>full</code> is <code>true</code>
	 * then the event timestamp and event source are reset, otherwise these fields are left intact.
	 * @param event the event to reset
	 * @param full <code>true</code> to reset timestamp and eventSource
	 * @throws FabricEventSinkException if the datagram type is not supported
	 */
	protected static void reset(ImmutableEventDatagram event, boolean full) throws FabricEventSinkException
	{
		// The checks run in this order, so an event that is more than one of these types is reset
		// as the first type that matches.
		if (event instanceof IAbstractDataEvent) {
			((IAbstractDataEvent)event).reset(full);
		}

		else if (event instanceof IAbstractEvent) {
			((IAbstractEvent)event).reset(full);
		}

		else if (event instanceof IAbstractExceptionEvent) {
			((IAbstractExceptionEvent)event).reset(full);
		}

		else {
			// Datagram types outside the three known event classes cannot be reset and are
			// reported with code 5009.
			throw new FabricEventSinkException(5009,
					ErrorMessages.format("Unsupported datagram '%1$s'.", event.getClass().getName()));
		}
	}

	/**
	 * Reset Event.
	 * This is used when the Event is reused.  Timestamp and event source are left intact.
	 * @param event the event that should be <code>reset</code>
	 */
	protected static void reset(IAbstractEvent event)
	{
		((IAbstractEvent)event).reset(false);
	}
}
