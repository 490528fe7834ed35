package com.alvitra.sef;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sef.moderator.EventConsumerReference;

/**
 * Thrown to indicate a problem related to a Stream Consumers buffer. This exception
 * can occur when the progressive buffered of a Consumer has reached a full state, through
 * the onEvent() method, and the 'exception' flow control mode has been specified as the behavior 
 * for this particular Consumer.
 * 
 */
public class FabricEventStreamException extends IAbstractExceptionEvent {
	
	public static final String EVENT_ID = "exception.sef.EventStream";
	
	/**
	 * These fields are set only by the queue-full constructor. With any other constructor the
	 * getters return null.
	 */
	private EventConsumerReference consumer;
	private ImmutableEventDatagram event;
	
	public FabricEventStreamException(int errorCode, String message) {
		super(errorCode, message);
	}

	public FabricEventStreamException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public FabricEventStreamException(int errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public FabricEventStreamException(int errorCode, String message, Severity severity) {
		super(errorCode, message, severity);
	}

	public FabricEventStreamException(int errorCode, Throwable cause,Severity severity) {
		super(errorCode, cause, severity);
	}

	public FabricEventStreamException(int errorCode, String message, Throwable cause,Severity severity) {
		super(errorCode, message, cause,severity);
	}
	
	/**
	 * Builds the queue-full case, carrying the consumer whose queue was full and the event that
	 * could not be queued.
	 */
	public FabricEventStreamException( EventConsumerReference consumer, ImmutableEventDatagram event ) {
		super("Event queue is full.");
		this.consumer 	= consumer;
		this.event		= event;
	}

	protected FabricEventStreamException() {
		super();
	}

	protected FabricEventStreamException(String message) {
		super(message);
	}
	
	public EventConsumerReference getConsumer() {
		return consumer;
	}
	
	public ImmutableEventDatagram getEvent() {
		return event;
	}

	/**
	 * Fixes the error code at 6037. Any error code passed to a constructor may be overwritten,
	 * depending on when the superclass calls init().
	 */
	@Override
	protected void init() {
		this.eventId 	= EVENT_ID;
		this.errPrefix	= "SEF";
		this.errorCode	= 6037;
	}

	protected String getPrefix() {
		return "Fabric Event Stream Exception";
	}
	
}
