package com.alvitra.sdo.rowset;

/**
 * Handles exceptions occurred during data row array work. <br>
 */
public class RowArrayException extends MetaDataException {
	/**
	 * Constructor.
	 * 
	 * @param message
	 *            Error message.
	 */
	public RowArrayException(String message) {
		// Array errors are MetaDataExceptions, so a catch of MetaDataException also catches them.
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
	public RowArrayException(String message, Throwable exception) {
		super(message, exception);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param exception
	 *            Related exception.
	 */
	public RowArrayException(Throwable exception) {
		super(exception);
	}

	@Override
	public String toString() {
		// The prefix marks array errors in logs and distinguishes them from row errors.
		return "Row Array Exception: " + getMessage();
	}
}
