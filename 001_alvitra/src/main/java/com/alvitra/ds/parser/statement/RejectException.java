/*
 * Exception carrying a fixed reject message, flagged as logged when it is created.
 */
package com.alvitra.ds.parser.statement;

import com.alvitra.ds.DataspaceException;

public class RejectException extends DataspaceException {
	
	public RejectException() {
		super("Reject exception.");
		setLogged(true);
	}
}
