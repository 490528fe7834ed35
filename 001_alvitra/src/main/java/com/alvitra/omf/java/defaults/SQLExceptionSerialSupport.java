package com.alvitra.omf.java.defaults;

import java.sql.SQLException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class SQLExceptionSerialSupport extends ExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an SQLException back, built from the stored message.
		return new SQLException(message);
	}

}
