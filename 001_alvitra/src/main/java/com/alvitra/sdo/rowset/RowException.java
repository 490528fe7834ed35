package com.alvitra.sdo.rowset;

import com.alvitra.sdo.SDOException;

/**
 * Handles exceptions occurred during data row work. <br>
 */
public class RowException extends SDOException {
	/**
	 * Constructor.
	 * 
	 * @param message
	 *            Error message.
	 */
	public RowException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            Error message.
	 * @param exception
	 *            Related exception.
	 */
	public RowException(String message, Throwable exception) {
		super(message, exception);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param exception
	 *            Related exception.
	 */
	public RowException(Throwable exception) {
		super(exception);
	}

	@Override
	public String toString() {
		// The prefix marks row errors in logs and distinguishes them from array errors.
		return "Row Object Exception: " + getMessage();
	}
}
