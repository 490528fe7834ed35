package com.alvitra.sef.enums;

/**
 * Enumeration to control overflow mode of the event queues of FC components.
 * <p />
 * This enumeration provides support for the
 * {@link FlowControlMode#convert() conversion} of flow control mode settings.
 * External representation of these values is based on the integer values
 * defined by the {@link #DROP}, {@link #EXCEPTION} and {@link #EVENT_CACHE}
 * enumeration constants.
 */
public enum FlowControlMode {
	/**
	 * Flow control mode that instructs the component to discard overflow events
	 * if the queue is fool.
	 * <p />
	 * Value for external representation of this mode is 0. This setting does
	 * not guarantee the delivery of the event but must be supported by all
	 * components.
	 */
	DROP,

	/**
	 * Flow control mode that instructs the component to throw runtime exception
	 * if overflows and discard the event.
	 * <p />
	 * Value for external representation of this mode is 1. This setting does
	 * not guarantee the delivery of the event but must be supported by all
	 * fabric components.
	 */
	EXCEPTION,

	/**
	 * Flow control mode that instructs the component to cache overflow events
	 * if not empty and backup out of queue events when emptied out.
	 * <p />
	 * Value for external representation of this mode is 2. This setting
	 * guarantees the delivery of the event but its effect is indeterminate.
	 * Only resource components support this mode of overflow control.
	 */
	EVENT_CACHE;
	
	/**
	 * Maps this setting one to one onto the event queue library's mode of the same name.
	 */
	public com.alvitra.lib.evqueue.FlowControlMode convert() {
		switch (this) {
			case DROP:
				return com.alvitra.lib.evqueue.FlowControlMode.DROP;
			case EXCEPTION:
				return com.alvitra.lib.evqueue.FlowControlMode.EXCEPTION;
			case EVENT_CACHE:
				return com.alvitra.lib.evqueue.FlowControlMode.EVENT_CACHE;
				
		}
		// Reached only if a constant is added here without a matching case.
		throw new RuntimeException("Invalid FlowControlMode!");
	}
	
	/**
	 * Inverse of convert(); a null mode fails with NullPointerException when the switch runs.
	 */
	public static FlowControlMode convert(com.alvitra.lib.evqueue.FlowControlMode mode) {
		switch (mode) {
			case DROP:
				return DROP;
			case EXCEPTION:
				return EXCEPTION;
			case EVENT_CACHE:
				return EVENT_CACHE;
				
		}
		// Reached only if the library mode has a constant with no counterpart here.
		throw new RuntimeException("Invalid FlowControlMode!");
	}
}
