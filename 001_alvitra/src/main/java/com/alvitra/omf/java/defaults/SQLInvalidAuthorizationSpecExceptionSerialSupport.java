package com.alvitra.omf.java.defaults;

import java.sql.SQLInvalidAuthorizationSpecException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class SQLInvalidAuthorizationSpecExceptionSerialSupport extends SQLNonTransientExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an SQLInvalidAuthorizationSpecException back, built from the stored message.
		return new SQLInvalidAuthorizationSpecException(message);
	}

}
