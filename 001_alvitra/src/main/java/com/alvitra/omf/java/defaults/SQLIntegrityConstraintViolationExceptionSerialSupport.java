package com.alvitra.omf.java.defaults;

import java.sql.SQLIntegrityConstraintViolationException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class SQLIntegrityConstraintViolationExceptionSerialSupport extends SQLNonTransientExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an SQLIntegrityConstraintViolationException back, built from the stored message.
		return new SQLIntegrityConstraintViolationException(message);
	}

}
