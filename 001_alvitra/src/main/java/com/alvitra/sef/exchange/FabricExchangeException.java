package com.alvitra.sef.exchange;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Exchange error event; init supplies the event id and the SEF prefix used in error codes.
 */
public class FabricExchangeException extends IAbstractExceptionEvent {
    public static final String EVENT_ID = "exception.sef.Exchange";

	/**
	 * Construct a FabricExchangeException event with error code and message as parameters.
	 *
	 * @param errCode Error code of the exception
	 * @param msg Message describing the exception
	 */
	public FabricExchangeException(int errCode, String msg) {
        super(errCode, msg);
	}

	/**
	 * Construct a FabricExchangeException event with error code and cause as parameters.
	 *
	 * @param errCode Error code of the exception
	 * @param cause Cause exception
	 */
	public FabricExchangeException(int errCode, Throwable cause) {
        super(errCode, cause);
	}

	/**
	 * Construct a FabricExchangeException event with error code, message and cause as
	 * parameters.
	 *
	 * @param errCode Error code of the exception
	 * @param msg Message describing the exception
	 * @param cause Cause exception
	 */
	public FabricExchangeException(int errCode, String msg, Throwable cause) {
        super(errCode, msg, cause);
	}

	/**
	 * Construct a FabricExchangeException event with error code, message and severity as
	 * parameters.
	 *
	 * @param errCode Error code of the exception
	 * @param msg Message describing the exception
	 * @param severity Severity of the exception
	 */
	public FabricExchangeException(int errCode, String msg, Severity severity) {
        super(errCode, msg, severity);
	}

	/**
	 * Construct a FabricExchangeException event with error code, cause and severity as
	 * parameters.
	 *
	 * @param errCode Error code of the exception
	 * @param cause Cause exception
	 * @param severity Severity of the exception
	 */
	public FabricExchangeException(int errCode, Throwable cause, Severity severity) {
        super(errCode, cause, severity);
	}

	/**
	 * Construct a FabricExchangeException event with error code, message, cause and severity
	 * as parameters.
	 *
	 * @param errCode Error code of the exception
	 * @param msg Message describing the exception
	 * @param cause Cause exception
	 * @param severity Severity of the exception
	 */
	public FabricExchangeException(int errCode, String msg, Throwable cause, Severity severity) {
        super(errCode, msg, cause, severity);
	}

	/**
     * No-argument constructor to allow subclassing.
     */
    protected FabricExchangeException() {
        super();
    }

    /**
     * Construct a FabricExchangeException event with message as parameter.
     *
     * @param msg Message describing the exception
     */
    protected FabricExchangeException(String msg) {
        super(msg);
    }

	/**
     * Initialize the object: set the event Id and the error prefix.
	 */
	@Override
    protected void init() {
        this.eventId = EVENT_ID;
        this.errPrefix = "SEF";
    }

	@Override
    protected String getPrefix() {
        return "Fabric Exchange Exception";
    }
}
