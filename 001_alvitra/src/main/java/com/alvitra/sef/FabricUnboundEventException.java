/*
 * Exception event raised when a component has no producer bound for a requested event id, or when
 * a received reply has an unexpected class. Each of the two public-facing constructors passes its
 * own error code (6039 or 6040) and a message built from its arguments to IAbstractExceptionEvent.
 * The init() override assigns the inherited eventId and errPrefix fields.
 */
package com.alvitra.sef;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;

public class FabricUnboundEventException extends IAbstractExceptionEvent {

	public static final String EVENT_ID = "exception.sef.UnboundEvent";
	
	private String componentName;
	private String unboundEventId;
	
	protected FabricUnboundEventException(String componentName, String unboundEventId) {
		super(6039, 
									"No producer bound for event [" + unboundEventId + "] in component '" + componentName + "'.");
		this.componentName = componentName;
		this.unboundEventId = unboundEventId;
	}
	
	/**
	 * Used for a reply of the wrong class: componentName stays null here, and the message names
	 * the reply's runtime class.
	 */
	protected FabricUnboundEventException(ImmutableEventDatagram reply) {
		super(6040, 
			"Received reply [" + reply.getEventId() + "] has wrong type: '" + 
			reply.getClass().getSimpleName() + "'.");
		this.unboundEventId = reply.getEventId();
	}
	
	public String getComponentName() {
		return componentName;
	}
	
	public String getUnboundEventId() {
		return unboundEventId;
	}
	
	// ---------- implementation
	
    protected FabricUnboundEventException() { super(); }
    protected FabricUnboundEventException(String message) { super(message); }

	@Override
	protected String getPrefix() {
		return "Fabric Unbound Event Exception";
	}

    @Override
	protected void init() {
    	eventId = EVENT_ID;
    	errPrefix = "SEF";
	}

}
