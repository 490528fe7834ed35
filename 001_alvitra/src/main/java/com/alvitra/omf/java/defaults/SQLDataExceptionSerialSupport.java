package com.alvitra.omf.java.defaults;

import java.sql.SQLDataException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class SQLDataExceptionSerialSupport extends SQLNonTransientExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an SQLDataException back, built from the stored message.
		return new SQLDataException(message);
	}

}
