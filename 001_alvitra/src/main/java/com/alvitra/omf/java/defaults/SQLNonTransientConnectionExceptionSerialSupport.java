package com.alvitra.omf.java.defaults;

import java.sql.SQLNonTransientConnectionException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class SQLNonTransientConnectionExceptionSerialSupport extends SQLNonTransientExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an SQLNonTransientConnectionException back, built from the stored message.
		return new SQLNonTransientConnectionException(message);
	}

}
