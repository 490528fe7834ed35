package com.alvitra.omf.java.defaults;

import java.sql.SQLSyntaxErrorException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class SQLSyntaxErrorExceptionSerialSupport extends SQLNonTransientExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an SQLSyntaxErrorException back, built from the stored message.
		return new SQLSyntaxErrorException(message);
	}

}
