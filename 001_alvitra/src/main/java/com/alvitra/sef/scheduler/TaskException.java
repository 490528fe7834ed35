package com.alvitra.sef.scheduler;

import com.alvitra.sef.FabricException;

/**
 * The exception provided by a task component (<tt>Task</tt> or <tt>ActionTask</tt> object).
 * It can be thrown to indicate a task failure.
 */
public class TaskException extends FabricException {
	/**
	 * Stays 0 when a constructor without an error code is used; callers treat 0 as "no code".
	 */
	private int errorCode = 0;

	/**
	 * Constructs a task exception without an error code.
	 * @param message A detail message of this exception.
	 */
	public TaskException(String message) {
		super(message);
	}

	/**
	 * Constructs a task exception with an error code.
	 * @param errorCode The error code value.
	 * @param message The detail message of this exception.
	 */
	public TaskException(int errorCode, String message) {
		// Delegates to the message constructor so the prefix and cause handling of the base class
		// stay in one place, then records the code.
		this(message);
		this.errorCode = errorCode;
	}

	/**
	 * Constructs a task exception with detail message and cause.
	 * @param message The detail message of this exception.
	 * @param exception The cause of this exception.
	 */
	public TaskException(String message, Throwable exception) {
		super(message, exception);
	}

	/**
	 * Constructs an exception with error code, detail message and cause.
	 * @param errorCode The error code value.
	 * @param message The detail message of this exception.
	 * @param exception The cause of this exception.
	 */
	public TaskException(int errorCode, String message, Throwable exception) {
		super(message, exception);
		this.errorCode = errorCode;
	}

	/**
	 * Constructs an exception with cause.
	 * @param exception The cause of this exception.
	 */
	public TaskException(Throwable exception) {
		// Reuses the cause's message, so a cause without a message gives a null detail message; a
		// null cause throws a NullPointerException here.
		super(exception.getMessage(), exception);
	}

	/**
	 * Constructs an exception with error code and cause.
	 * @param errorCode The error code value.
	 * @param exception The cause of this exception.
	 */
	public TaskException(int errorCode, Throwable exception) {
		// Same message handling as the cause-only constructor, plus the error code.
		super(exception.getMessage(), exception);
		this.errorCode = errorCode;
	}

	/**
	 * Returns an error code of this exception.
	 */
	public int getErrorCode() {
		return errorCode;
	}

    /**
     * Label used by the base exception class when rendering this exception.
     */
    @Override
    protected String getPrefix() {
        return "Task Exception";
    }
}
