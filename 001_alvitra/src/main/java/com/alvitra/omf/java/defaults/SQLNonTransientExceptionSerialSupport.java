package com.alvitra.omf.java.defaults;

import java.sql.SQLNonTransientException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class SQLNonTransientExceptionSerialSupport extends SQLExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an SQLNonTransientException back, built from the stored message.
		return new SQLNonTransientException(message);
	}

}
