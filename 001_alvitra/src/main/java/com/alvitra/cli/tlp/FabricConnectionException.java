/*
 * Exception event for fabric connection failures, built on IAbstractExceptionEvent. Each public
 * constructor forwards an error code plus a chosen mix of description, wrapped cause and severity
 * unchanged to the superclass. init supplies the event id and the "CLI" error prefix, and
 * getPrefix supplies the label text.
 */
package com.alvitra.cli.tlp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/** Fabric connection exception event impl. */
public class FabricConnectionException extends IAbstractExceptionEvent {

	/**
	 * Copied into eventId by init, so every instance carries this id.
	 */
	public static final String EVENT_ID  =  "exception.sef.Connection";
	
	public FabricConnectionException(int exCode, String description) {
		super(exCode, description);
	}

	public FabricConnectionException(int exCode, Throwable enclosed) {
		super(exCode, enclosed);
	}

	public FabricConnectionException(int exCode, String description, Throwable enclosed) {
		super(exCode, description, enclosed);
	}

	public FabricConnectionException(int exCode, String description, Severity severity) {
		super(exCode, description, severity);
	}

	public FabricConnectionException(int exCode, Throwable enclosed, Severity severity) {
		super(exCode, enclosed, severity);
	}

	public FabricConnectionException(int exCode, String description, Throwable enclosed, Severity severity) {
		super(exCode, description, enclosed, severity);
	}

	/**
	 * Protected so that only subclasses or same-package code can build an empty instance.
	 */
	protected FabricConnectionException() {
		super();
	}

	/**
	 * Rebuilds the event from its string form by handing the whole string to the superclass.
	 */
	protected FabricConnectionException(String dataString) {
		super(dataString);
	}

	@Override
	protected void init() {
		eventId = FabricConnectionException.EVENT_ID;
		errPrefix = "CLI";
	}

	@Override
	protected String getPrefix() {
		return "Fabric Connection Exception";
	}
}
