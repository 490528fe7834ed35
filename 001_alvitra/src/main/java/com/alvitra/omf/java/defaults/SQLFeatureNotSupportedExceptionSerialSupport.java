package com.alvitra.omf.java.defaults;

import java.sql.SQLFeatureNotSupportedException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class SQLFeatureNotSupportedExceptionSerialSupport extends SQLNonTransientExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an SQLFeatureNotSupportedException back, built from the stored message.
		return new SQLFeatureNotSupportedException(message);
	}

}
