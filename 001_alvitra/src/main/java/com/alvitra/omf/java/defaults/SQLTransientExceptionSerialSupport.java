package com.alvitra.omf.java.defaults;

import java.sql.SQLTransientException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class SQLTransientExceptionSerialSupport extends SQLExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an SQLTransientException back, built from the stored message.
		return new SQLTransientException(message);
	}

}
