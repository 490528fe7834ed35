package com.alvitra.ds.lib.tar;

/**
 * A special marker exception that indicates that a TAR archive is malformed.
 */
public class TarMalformatException extends Exception
{
	/**
	 * Creates a new exception with the given message indicating why
	 * the TAR archive is malformed.
	 * 
	 * @param msg
	 *            The message explaining why the exception was thrown.
	 */
	public TarMalformatException(String msg)
	{
		// The message is the only detail carried; no cause is chained, so callers must put the
		// failing offset or field into the text.
		super(msg);
	}
}
