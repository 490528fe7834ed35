/*
 * Exception event for connection factory failures, built the same way as the connection exception
 * on IAbstractExceptionEvent. Each public constructor passes an error code with any of
 * description, cause and severity straight to the superclass. init sets this class's own event id
 * and the "CLI" prefix, and getPrefix returns the factory label.
 */
package com.alvitra.cli.tlp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/** Fabric connection factory exception event impl. */
public class FabricConnectionFactoryException extends IAbstractExceptionEvent {

	/**
	 * Differs from the connection exception id, so the two failure kinds carry different event
	 * ids.
	 */
	public static final String EVENT_ID  =  "exception.sef.ConnectionFactory";
	
	public FabricConnectionFactoryException(int exCode, String description) {
		super(exCode, description);
	}

	public FabricConnectionFactoryException(int exCode, Throwable enclosed) {
		super(exCode, enclosed);
	}

	public FabricConnectionFactoryException(int exCode, String description, Throwable enclosed) {
		super(exCode, description, enclosed);
	}

	public FabricConnectionFactoryException(int exCode, String description, Severity severity) {
		super(exCode, description, severity);
	}

	public FabricConnectionFactoryException(int exCode, Throwable enclosed, Severity severity) {
		super(exCode, enclosed, severity);
	}

	public FabricConnectionFactoryException(int exCode, String description, Throwable enclosed, Severity severity) {
		super(exCode, description, enclosed, severity);
	}

	protected FabricConnectionFactoryException() {
		super();
	}

	/**
	 * Restores an instance from its string form by passing the whole string to the superclass.
	 */
	protected FabricConnectionFactoryException(String dataString) {
		super(dataString);
	}

	@Override
	protected void init() {
		eventId = FabricConnectionFactoryException.EVENT_ID;
		errPrefix = "CLI";
	}

	@Override
	protected String getPrefix() {
		return "Fabric Connection Factory Exception";
	}
}
