/*
 * A wrapper with event id e.sys.sl.SetInterruptRequest that carries an operation timeout. Its flag
 * says whether the underlying request is interrupted when that timeout expires; the no-argument
 * constructor leaves the flag false.
 */
package com.alvitra.sef.dispatcher;

final class SLSetInterruptRequest extends AbstractSLWrapper {

	static final String EVENT_ID = "e.sys.sl.SetInterruptRequest";

	private boolean isInterruptUnderlyingRequestOnTimeout;

	SLSetInterruptRequest() {
		super();
	}

	SLSetInterruptRequest(boolean isInterruptUnderlyingRequestOnTimeout, long operationTimeout) {
		super(operationTimeout);
		this.isInterruptUnderlyingRequestOnTimeout = isInterruptUnderlyingRequestOnTimeout;
	}

	public boolean isInterruptUnderlyingRequestOnTimeout() {
		return isInterruptUnderlyingRequestOnTimeout;
	}
}
